package com.selladex.dlc_manager.client.required

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.selladex.dlc_manager.core.DlcDcConfigIO
import com.selladex.dlc_manager.core.DlcDcFormatUtil
import com.selladex.dlc_manager.core.DlcPaths
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

/**
 * The required entries of `<dlcRoot>/required` (one `.dc` each, in any subfolder) and their
 * markers: the force and force-restart markers a modpack ships in `<dlcRoot>/markers`, and the
 * skip marker `<dlcRoot>/tmp/required_skip.dc`, which lists the entries the player skipped so the
 * prompt does not come back for them.
 */
object DlcRequiredRuntime {
    @Volatile
    private var prompted = false

    private fun requiredRoot(): Path = DlcPaths.dlcRoot().resolve("required")

    private fun skipFile(): Path = DlcPaths.dlcRoot().resolve("tmp").resolve("required_skip.dc")

    @JvmStatic
    fun loadAllEntries(): List<DlcRequiredEntry> {
        val root = requiredRoot()
        if (!Files.isDirectory(root)) return emptyList()
        return try {
            Files.walk(root).use { paths ->
                paths.filter { Files.isRegularFile(it) && DlcDcFormatUtil.isDcName(it.fileName.toString()) }.sorted().toList()
            }.mapNotNull { path -> DlcDcConfigIO.read(path)?.let { DlcRequiredEntry(path, it) } }
        } catch (_: IOException) {
            emptyList()
        }
    }

    /**
     * The entries the player has not removed.
     */
    @JvmStatic
    fun loadEntries(): List<DlcRequiredEntry> = loadAllEntries().filterNot { it.isUserRemoved }

    @JvmStatic
    fun buildIndex(entries: List<DlcRequiredEntry>?): Map<String, DlcRequiredEntry> {
        val index = LinkedHashMap<String, DlcRequiredEntry>()
        entries?.forEach { index.putIfAbsent(it.identifier, it) }
        return index
    }

    /**
     * For each identifier, the identifiers of the entries that depend on it.
     */
    @JvmStatic
    fun buildDependents(entries: List<DlcRequiredEntry>?): Map<String, Set<String>> {
        val dependents = LinkedHashMap<String, MutableSet<String>>()
        for (entry in entries.orEmpty()) {
            for (dep in entry.dependencies) {
                val id = dep?.identifier ?: continue
                dependents.getOrPut(id) { LinkedHashSet() }.add(entry.identifier)
            }
        }
        return dependents
    }

    /**
     * The roots and, breadth first, every entry they depend on.
     */
    @JvmStatic
    fun collectDependencies(roots: List<DlcRequiredEntry>?): List<DlcRequiredEntry> {
        val index = buildIndex(loadAllEntries())
        val result = LinkedHashMap<String, DlcRequiredEntry>()
        val queue = ArrayDeque(roots.orEmpty())
        while (queue.isNotEmpty()) {
            val entry = queue.removeFirst()
            if (result.putIfAbsent(entry.identifier, entry) != null) continue
            entry.dependencies.mapNotNullTo(queue) { dep -> dep?.identifier?.let { index[it] } }
        }
        return ArrayList(result.values)
    }

    /**
     * The stored file name, else the first `<baseName>.*` file in the entry's folder.
     */
    @JvmStatic
    fun guessFileName(entry: DlcRequiredEntry?): String? {
        entry ?: return null
        entry.requiredFileName?.let { return it }
        val dir = entry.requiredDir ?: return null
        if (!Files.isDirectory(dir)) return null
        return try {
            Files.newDirectoryStream(dir, entry.baseName + ".*").use { stream ->
                stream.map { it.fileName.toString() }.firstOrNull { !DlcDcFormatUtil.isDcName(it) && !it.endsWith(".part") }
            }
        } catch (_: IOException) {
            null
        }
    }

    private fun downloadedFile(entry: DlcRequiredEntry): Path? {
        val path = entry.resolveRequiredPath(guessFileName(entry)) ?: return null
        return if (Files.isRegularFile(path)) path else null
    }

    private fun isMissingDownload(entry: DlcRequiredEntry): Boolean = entry.isInList && downloadedFile(entry) == null

    /**
     * Downloaded, but some applied target does not hold the file yet.
     */
    @JvmStatic
    fun entryNeedsApply(entry: DlcRequiredEntry?): Boolean {
        entry ?: return false
        val file = downloadedFile(entry) ?: return false
        return entry.resolveAppliedTargets().any { target ->
            val dest = if (isFileTarget(target)) target else target.resolve(file.fileName.toString())
            !Files.exists(dest)
        }
    }

    /**
     * True when an applied target names the file itself (a .jar or .zip path) rather than the
     * folder that receives it.
     */
    @JvmStatic
    fun isFileTarget(target: Path): Boolean {
        val name = target.fileName?.toString() ?: ""
        return name.endsWith(".jar") || name.endsWith(".zip")
    }

    @JvmStatic
    fun collectMissingDownloads(): List<DlcRequiredEntry> = loadEntries().filter { isMissingDownload(it) }

    @JvmStatic
    fun collectMissingOrApply(): List<DlcRequiredEntry> = loadEntries().filter { it.isInList && (isMissingDownload(it) || entryNeedsApply(it)) }

    /**
     * What the prompt offers: missing or unapplied entries, less those the player skipped.
     */
    @JvmStatic
    fun collectMissingDownloadsForPrompt(): List<DlcRequiredEntry> {
        val skipped = skippedIdentifiers()
        return collectMissingOrApply().filterNot { it.identifier in skipped }
    }

    @JvmStatic
    fun hasMissingDownloads(): Boolean = collectMissingDownloads().isNotEmpty()

    @JvmStatic
    fun hasMissingDownloadsForPrompt(): Boolean = collectMissingDownloadsForPrompt().isNotEmpty()

    @JvmStatic
    fun hasMissingOrApply(): Boolean = collectMissingOrApply().isNotEmpty()

    @JvmStatic
    fun hasMissingAppliedTargets(): Boolean = loadEntries().any { entryNeedsApply(it) }

    /**
     * Once per session: the title screen's prompt list, empty after [markPrompted].
     */
    @JvmStatic
    fun pollMissingDownloadsForTitlePrompt(): List<DlcRequiredEntry> = if (prompted) emptyList() else collectMissingDownloadsForPrompt()

    @JvmStatic
    fun markPrompted() {
        prompted = true
    }

    /**
     * Records the entries now offered as skipped.
     */
    @JvmStatic
    fun markSkipped() {
        val ids = skippedIdentifiers() + collectMissingOrApply().map { it.identifier }
        val array = JsonArray()
        ids.forEach { array.add(it) }
        val obj = JsonObject()
        obj.add("skipped", array)
        try {
            DlcDcConfigIO.write(skipFile(), obj)
        } catch (_: IOException) {
        }
    }

    private fun skippedIdentifiers(): Set<String> = DlcDcConfigIO.stringList(DlcDcConfigIO.read(skipFile()), "skipped").toSet()

    @JvmStatic
    fun hasSkipMarker(): Boolean = Files.exists(skipFile())

    @JvmStatic
    fun hasForceMarker(): Boolean = Files.exists(DlcPaths.dlcRoot().resolve("markers").resolve("required_force"))

    @JvmStatic
    fun hasForceRestartMarker(): Boolean = Files.exists(DlcPaths.dlcRoot().resolve("markers").resolve("required_force_restart"))

    @JvmStatic
    fun ensureFileNameKey(entry: DlcRequiredEntry?, fileName: String?) {
        if (entry?.requiredFileName == null) updateFileNameKey(entry, fileName)
    }

    @JvmStatic
    fun updateFileNameKey(entry: DlcRequiredEntry?, fileName: String?) {
        if (entry == null || fileName.isNullOrBlank()) return
        edit(entry.configPath) { it.addProperty("fileName", fileName) }
    }

    @JvmStatic
    fun updateUserRemoved(entry: DlcRequiredEntry?, userRemoved: Boolean) {
        entry ?: return
        edit(entry.configPath) { it.addProperty("userRemoved", userRemoved) }
    }

    private fun edit(path: Path, change: (JsonObject) -> Unit) {
        val obj = DlcDcConfigIO.read(path) ?: return
        change(obj)
        try {
            DlcDcConfigIO.write(path, obj)
        } catch (_: IOException) {
        }
    }
}
