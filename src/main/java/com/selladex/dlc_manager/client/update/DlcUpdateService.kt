/*
 * Reads the installed version and the zip packages in the update folder, links packages by their
 * from and to version keys into a chain, and applies that chain file by file to the game
 * directory. Each applied package copies the files it overwrites or deletes into backup/<to-key>,
 * appends a history entry naming its added and backed-up paths, and then moves version.dc to its
 * to-version, so a failure midway leaves the earlier packages recorded. Rollback walks that
 * history backwards, restores from the backups and writes rollback.dc, which hides updates from
 * unforced checks until a successful apply removes it. The skip marker compares only the chain's
 * final version key.
 */
package com.selladex.dlc_manager.client.update

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.selladex.dlc_manager.core.DlcDcConfigIO
import com.selladex.dlc_manager.core.DlcPaths
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.zip.ZipFile
import net.minecraft.network.chat.Component

/**
 * Update packages in `<dlcRoot>/update`: finding the chain that leads on from the installed
 * version, applying it to the game directory (with the replaced files kept for a rollback),
 * rolling back, and the history and markers in that folder (`history.dc`, `skip.dc`,
 * `rollback.dc`, `backup/`).
 */
object DlcUpdateService {
    /**
     * Holds the installed version and the chain found for it; updates is in apply order, each
     * package starting where the previous one ends.
     */
    class UpdateCheckResult(val current: DlcUpdateVersion, val updates: List<DlcUpdatePackage>) {
        fun hasUpdates(): Boolean = updates.isNotEmpty()

        /**
         * The version key the whole chain leads to, or null when updates is empty; e.g. a chain
         * ending at base 1.1.0 and dlc 2.0.0 gives "1.1.0+2.0.0".
         */
        fun targetKey(): String? = updates.lastOrNull()?.let { versionKey(it.toBase(), it.toDlc()) }
    }

    /**
     * Outcome of applyUpdates: isMissing with missingPaths when required paths stopped the run,
     * error with a message for other failures, and on success whether any written file landed
     * under the DLC root's required folder or was a .dc file with a remote key.
     */
    class UpdateApplyResult(
        val isSuccess: Boolean,
        val isMissing: Boolean = false,
        val missingPaths: List<String>? = null,
        val error: String? = null,
        private val requiredAdd: Boolean = false,
        private val remoteAdd: Boolean = false
    ) {
        /**
         * Every change is made while the game runs; none waits for a helper after the restart.
         */
        val isHelperScheduled: Boolean = false

        fun hasRequiredAdd(): Boolean = requiredAdd

        fun hasRemoteAdd(): Boolean = remoteAdd
    }

    class ImportValidation(val isValid: Boolean, val reason: String?)

    class RollbackResult(val isSuccess: Boolean)

    /**
     * Joins base and DLC with '+', putting DEFAULT_VERSION in place of a null or blank part, so
     * versionKey(null, "2.0") is "1.0.0+2.0"; every version comparison in this object goes through
     * these keys.
     */
    @JvmStatic
    fun versionKey(base: String?, dlc: String?): String =
        (base?.ifBlank { null } ?: DlcUpdateVersion.DEFAULT_VERSION) + "+" + (dlc?.ifBlank { null } ?: DlcUpdateVersion.DEFAULT_VERSION)

    @JvmStatic
    fun getUpdateDir(): Path = DlcPaths.dlcRoot().resolve("update")

    /**
     * Errors creating the folder are ignored.
     */
    @JvmStatic
    fun ensureUpdateDir() {
        try {
            Files.createDirectories(getUpdateDir())
        } catch (_: IOException) {
        }
    }

    /**
     * Zip files of the update folder sorted by path, dropping any that DlcUpdatePackage.read
     * returns null for; the sort decides which package chainFrom takes when two start from the
     * same version.
     */
    private fun packages(): List<DlcUpdatePackage> {
        val dir = getUpdateDir()
        if (!Files.isDirectory(dir)) return emptyList()
        return Files.list(dir).use { s -> s.filter { it.fileName.toString().endsWith(".zip") }.sorted().toList() }
            .mapNotNull { DlcUpdatePackage.read(it) }
    }

    /**
     * The packages leading on from the installed version, in order. After a rollback nothing is
     * offered unless [force] is set (an import or an explicit check).
     */
    @JvmStatic
    @JvmOverloads
    fun checkForUpdates(force: Boolean = false): UpdateCheckResult {
        val current = DlcUpdateVersion.load(DlcPaths.dlcRoot())
        // While rollback.dc exists an unforced check reports no updates, so the version just
        // rolled back from is not offered again at once.
        if (!force && Files.exists(rollbackFile())) return UpdateCheckResult(current, emptyList())
        return UpdateCheckResult(current, chainFrom(current.base, current.dlc, null))
    }

    /**
     * At each step takes the first package that starts at the current key and leads to a different
     * one, then moves to its to-key. It stops when no package continues, when target is reached,
     * or when a key repeats, which ends a loop A→B, B→A after its second package. Example: from
     * 1.0.0+1.0.0 with packages 1.0.0+1.0.0→1.0.0+1.1.0 and 1.0.0+1.1.0→1.1.0+1.1.0 it returns
     * both in that order.
     */
    private fun chainFrom(base: String?, dlc: String?, target: String?): List<DlcUpdatePackage> {
        val all = packages()
        val chain = ArrayList<DlcUpdatePackage>()
        val seen = HashSet<String>()
        var key = versionKey(base, dlc)
        while (seen.add(key) && key != target) {
            val next = all.firstOrNull { versionKey(it.fromBase(), it.fromDlc()) == key && versionKey(it.toBase(), it.toDlc()) != key } ?: break
            chain.add(next)
            key = versionKey(next.toBase(), next.toDlc())
        }
        return chain
    }

    /**
     * The packages from one version to another, or nothing when no chain joins them.
     */
    @JvmStatic
    fun resolveUpdateChainTo(baseOld: String?, dlcOld: String?, baseNew: String?, dlcNew: String?, includeHidden: Boolean): List<DlcUpdatePackage> {
        val target = versionKey(baseNew, dlcNew)
        // Hidden packages are dropped after the chain is built unless includeHidden is set.
        val chain = chainFrom(baseOld, dlcOld, target).filter { includeHidden || !it.isHidden }
        // The chain counts only when its last remaining package ends exactly at the target; a
        // chain that stops short, or whose final package was hidden and dropped, gives an empty
        // list.
        return if (chain.isNotEmpty() && versionKey(chain.last().toBase(), chain.last().toDlc()) == target) chain else emptyList()
    }

    /**
     * One section per package that has a changelog for lang, headed "## from -> to" and separated
     * by blank lines; packages without one are left out, and an empty chain gives an empty string.
     */
    @JvmStatic
    fun buildChangelogText(chain: List<DlcUpdatePackage>, lang: String): String =
        chain.mapNotNull { pkg ->
            val log = pkg.resolveChangelog(lang) ?: return@mapNotNull null
            "## " + versionKey(pkg.fromBase(), pkg.fromDlc()) + " -> " + versionKey(pkg.toBase(), pkg.toDlc()) + "\n\n" + log
        }.joinToString("\n\n")

    /**
     * Applies the packages in order. A package whose required paths are missing stops the run
     * with the missing list, unless [forceMissing] is set.
     */
    @JvmStatic
    @JvmOverloads
    fun applyUpdates(updates: List<DlcUpdatePackage?>?, forceMissing: Boolean, progress: ((String?, Float) -> Unit)? = null): UpdateApplyResult? {
        // Null entries are ignored; a null or empty list fails before anything is touched.
        val list = updates.orEmpty().filterNotNull()
        if (list.isEmpty()) return UpdateApplyResult(false, error = "no updates")
        val game = DlcPaths.gameDir()
        // Required paths of every package are checked before the first package is applied, so a
        // missing path stops the run with the game directory untouched; with forceMissing the run
        // goes on regardless.
        val missing = list.flatMap { pkg -> pkg.manifest?.requires.orEmpty().filter { !Files.exists(game.resolve(it)) } }
        if (missing.isNotEmpty() && !forceMissing) return UpdateApplyResult(false, isMissing = true, missingPaths = missing)
        // Path of the DLC root relative to the game directory with '/' separators, e.g. "dlc",
        // matched against written paths to spot files under dlc/required/ or .dc files under dlc/.
        val dlcPrefix = relative(game, DlcPaths.dlcRoot())
        var requiredAdd = false
        var remoteAdd = false
        try {
            list.forEachIndexed { index, pkg ->
                progress?.invoke(versionKey(pkg.toBase(), pkg.toDlc()), index.toFloat() / list.size)
                // Each package is applied and recorded in history and version.dc before the next
                // starts, so an I/O error leaves the earlier packages applied and listed.
                val written = applyPackage(pkg, game)
                requiredAdd = requiredAdd || written.any { it.startsWith("$dlcPrefix/required/") }
                // A written .dc file under the DLC root counts when its JSON object has a remote
                // key; the file is read back from the game directory after writing.
                remoteAdd = remoteAdd || written.any { it.startsWith("$dlcPrefix/") && it.endsWith(".dc") && DlcDcConfigIO.read(game.resolve(it))?.has("remote") == true }
            }
        } catch (e: IOException) {
            return UpdateApplyResult(false, error = e.message ?: e.toString())
        }
        progress?.invoke(null, 1f)
        // A successful apply clears the rollback marker so checks offer updates again.
        Files.deleteIfExists(rollbackFile())
        return UpdateApplyResult(true, requiredAdd = requiredAdd, remoteAdd = remoteAdd)
    }

    /**
     * Files under the zip's FILES prefix are written over the game directory, then the manifest's
     * delete list is removed. A file that already existed is copied first to
     * backup/<to-key>/<path> and listed as backed up; one that did not is listed as added, so
     * rollbackTo can delete it. Returns every written path relative to the game directory.
     */
    private fun applyPackage(pkg: DlcUpdatePackage, game: Path): List<String> {
        val key = versionKey(pkg.toBase(), pkg.toDlc())
        val backup = getUpdateDir().resolve("backup").resolve(key)
        val added = ArrayList<String>()
        val backedUp = ArrayList<String>()
        val written = ArrayList<String>()
        // Copies a regular file about to be overwritten or deleted into the backup folder,
        // replacing an older copy there; a missing path or a directory is neither copied nor
        // listed.
        fun keep(rel: String) {
            val existing = game.resolve(rel)
            if (!Files.isRegularFile(existing)) return
            val copy = backup.resolve(rel)
            Files.createDirectories(copy.parent)
            Files.copy(existing, copy, StandardCopyOption.REPLACE_EXISTING)
            backedUp.add(rel)
        }
        ZipFile(pkg.path.toFile()).use { zip ->
            for (entry in zip.entries().toList()) {
                // Directory entries and entries outside FILES are skipped; the rest keep their
                // path below FILES as the game-relative path.
                if (entry.isDirectory || !entry.name.startsWith(DlcUpdatePackage.FILES)) continue
                val rel = entry.name.removePrefix(DlcUpdatePackage.FILES)
                // Entries whose path would leave the game directory, or name the directory itself,
                // are not written.
                val target = safeResolve(game, rel) ?: continue
                // The backup has to be taken before the copy below overwrites the file.
                if (Files.exists(target)) keep(rel) else added.add(rel)
                Files.createDirectories(target.parent)
                zip.getInputStream(entry).use { Files.copy(it, target, StandardCopyOption.REPLACE_EXISTING) }
                written.add(rel)
            }
        }
        // Deleted paths are backed up the same way, so a rollback brings them back.
        for (rel in pkg.manifest?.delete.orEmpty()) {
            val target = safeResolve(game, rel) ?: continue
            keep(rel)
            Files.deleteIfExists(target)
        }
        val meta = DlcUpdateMeta(pkg.fromBase(), pkg.fromDlc(), pkg.toBase(), pkg.toDlc(), pkg.manifest?.changelogMap().orEmpty(),
            added, backedUp)
        // Any earlier history entry for the same to-key is replaced, and the new entry goes last,
        // keeping the list in apply order.
        saveHistory(loadHistory().filterNot { versionKey(it.baseNew, it.dlcNew) == key } + meta)
        // version.dc moves to the package's to-version after each package, so during a run it
        // names the last package that completed.
        val version = DlcUpdateVersion.load(DlcPaths.dlcRoot())
        version.base = pkg.toBase()
        version.dlc = pkg.toDlc()
        version.save(DlcPaths.dlcRoot())
        return written
    }

    /**
     * Undoes the applied updates after [target] ("base+dlc"), newest first: their added files are
     * removed and the replaced ones put back. A later check offers nothing until an update is
     * applied again.
     */
    @JvmStatic
    fun rollbackTo(target: String): RollbackResult {
        val game = DlcPaths.gameDir()
        val history = loadHistory()
        val index = history.indexOfFirst { versionKey(it.baseNew, it.dlcNew) == target }
        // The entries after the one that produced target are undone; if none produced target but
        // one started from it, the whole history is undone. E.g. with 1.0.0+1.0.0→1.0.0+1.1.0 then
        // 1.0.0+1.1.0→1.1.0+1.1.0, target 1.0.0+1.1.0 undoes the second only and 1.0.0+1.0.0
        // undoes both.
        val undo = if (index >= 0) history.drop(index + 1) else history.takeIf { history.any { versionKey(it.baseOld, it.dlcOld) == target } }
        // An unknown target, or the newest version itself, leaves nothing to undo and fails.
        if (undo.isNullOrEmpty()) return RollbackResult(false)
        // The version before the rollback, read before version.dc changes, goes into the marker.
        val from = DlcUpdateVersion.load(DlcPaths.dlcRoot())
        try {
            // Newest first, so a file changed by several packages ends with the copy kept by the
            // earliest undone one.
            for (meta in undo.reversed()) {
                for (rel in meta.added) safeResolve(game, rel)?.let { Files.deleteIfExists(it) }
                // Backups come from backup/<new-key>, the folder applyPackage filled for that
                // entry.
                val backup = getUpdateDir().resolve("backup").resolve(versionKey(meta.baseNew, meta.dlcNew))
                for (rel in meta.backedUp) {
                    val dest = safeResolve(game, rel) ?: continue
                    Files.createDirectories(dest.parent)
                    Files.copy(backup.resolve(rel), dest, StandardCopyOption.REPLACE_EXISTING)
                }
            }
        } catch (e: IOException) {
            // An I/O error fails before version.dc and the marker are written.
            return RollbackResult(false)
        }
        // The oldest undone entry holds the version the game returns to; the history entries stay
        // in history.dc.
        val first = undo.first()
        val version = DlcUpdateVersion.load(DlcPaths.dlcRoot())
        version.base = first.baseOld
        version.dlc = first.dlcOld
        version.save(DlcPaths.dlcRoot())
        val marker = JsonObject()
        marker.addProperty("from", versionKey(from.base, from.dlc))
        DlcDcConfigIO.write(rollbackFile(), marker)
        return RollbackResult(true)
    }

    /**
     * The version a rollback came from, while its marker stands.
     */
    @JvmStatic
    fun rollbackFrom(): String? = DlcDcConfigIO.string(DlcDcConfigIO.read(rollbackFile()), "from")

    /**
     * Whether the installed version is the result of a rollback from [rollbackFrom].
     */
    @JvmStatic
    fun isRollbackMarkerActive(rollbackFrom: String?, base: String, dlc: String): Boolean =
        !rollbackFrom.isNullOrBlank() && rollbackFrom != versionKey(base, dlc)

    @JvmStatic
    fun loadHistory(): List<DlcUpdateMeta> {
        // A missing or unreadable history.dc, or one without an applied array, gives an empty
        // history; non-object elements are skipped.
        val array = DlcDcConfigIO.read(getUpdateDir().resolve("history.dc"))?.getAsJsonArray("applied") ?: return emptyList()
        return array.filter { it.isJsonObject }.map { DlcUpdateMeta.fromJson(it.asJsonObject) }
    }

    /**
     * Writes the whole list over history.dc under "applied"; write errors reach the caller.
     */
    private fun saveHistory(history: List<DlcUpdateMeta>) {
        val array = JsonArray()
        history.forEach { array.add(it.toJson()) }
        val obj = JsonObject()
        obj.add("applied", array)
        DlcDcConfigIO.write(getUpdateDir().resolve("history.dc"), obj)
    }

    /**
     * The newest history entry that produced this version; null when none did, e.g. for the
     * starting version.
     */
    @JvmStatic
    fun loadMetaForVersion(base: String, dlc: String): DlcUpdateMeta? =
        loadHistory().lastOrNull { versionKey(it.baseNew, it.dlcNew) == versionKey(base, dlc) }

    /**
     * Checks in order: a regular file, a manifest DlcUpdatePackage.read accepts, and a version in
     * it; the first failure gives the reason shown by toImportValidationComponent.
     */
    @JvmStatic
    fun validateImportPackage(path: Path): ImportValidation {
        if (!Files.isRegularFile(path)) return ImportValidation(false, "not a file")
        val pkg = DlcUpdatePackage.read(path) ?: return ImportValidation(false, "no readable ${DlcUpdatePackage.MANIFEST}")
        if (pkg.manifest?.version == null) return ImportValidation(false, "the manifest has no version")
        return ImportValidation(true, null)
    }

    @JvmStatic
    fun toImportValidationComponent(validation: ImportValidation): Component =
        Component.translatable("dlc_manager.update.invalid_package", validation.reason ?: "")

    /**
     * Copies a valid package into the update folder (a package already there stays where it is).
     */
    @JvmStatic
    fun importUpdatePackage(source: Path): Boolean {
        if (!validateImportPackage(source).isValid) return false
        return try {
            val dir = getUpdateDir()
            Files.createDirectories(dir)
            val target = dir.resolve(source.fileName.toString())
            // A file already in the update folder would be copied onto itself, so the copy is
            // skipped when both paths normalise to the same place; another file with the same name
            // is replaced.
            if (source.toAbsolutePath().normalize() != target.toAbsolutePath().normalize()) {
                Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING)
            }
            true
        } catch (_: IOException) {
            false
        }
    }

    /**
     * A null result reads as a general failure; missing paths get their own message, and other
     * failures show the error text, or nothing.
     */
    @JvmStatic
    fun toFailureComponent(result: UpdateApplyResult?): Component = when {
        result == null -> Component.translatable("dlc_manager.update.failed")
        result.isMissing -> Component.translatable("dlc_manager.update.missing_desc")
        else -> Component.translatable("dlc_manager.update.failed_reason", result.error ?: "")
    }

    /**
     * Remembers the chain's final version key so the prompt stays away until a check leads
     * somewhere else; write errors are ignored.
     */
    @JvmStatic
    fun skipPromptForUpdate(result: UpdateCheckResult) {
        val obj = JsonObject()
        obj.addProperty("target", result.targetKey())
        try {
            DlcDcConfigIO.write(getUpdateDir().resolve("skip.dc"), obj)
        } catch (_: IOException) {
        }
    }

    @JvmStatic
    fun isPromptSkippedForUpdate(result: UpdateCheckResult): Boolean {
        val skipped = DlcDcConfigIO.string(DlcDcConfigIO.read(getUpdateDir().resolve("skip.dc")), "target")
        // With no updates targetKey is null and nothing counts as skipped; a newer package
        // extending the chain changes the key and brings the prompt back.
        return skipped != null && skipped == result.targetKey()
    }

    private fun rollbackFile(): Path = getUpdateDir().resolve("rollback.dc")

    /**
     * Backslashes become '/' so the result compares with zip-style paths.
     */
    private fun relative(game: Path, path: Path): String = game.relativize(path.toAbsolutePath().normalize()).toString().replace('\\', '/')

    /**
     * Returns the normalised path only when it lies strictly below the game directory; a path
     * climbing out with '..' or pointing at the directory itself gives null, and callers skip it.
     */
    private fun safeResolve(game: Path, rel: String): Path? {
        val path = game.resolve(rel).normalize()
        return if (path.startsWith(game.normalize()) && path != game.normalize()) path else null
    }
}
