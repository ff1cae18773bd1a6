/*
 * Rescans the DLC root for remote `.dc` files on every call and tags each entry with the type of
 * the folder it came from. It then decides which entries still lack their downloaded file, listing
 * content and DLC packs separately. The manager prompt stays empty while the "dlc" part marker
 * exists, and updateFileNameKey writes a file name back so later scans check that exact file.
 */
package com.selladex.dlc_manager.client.remote

import com.selladex.dlc_manager.core.DlcDcConfigIO
import com.selladex.dlc_manager.core.DlcDcFormatUtil
import com.selladex.dlc_manager.core.DlcPaths
import com.selladex.dlc_manager.core.DlcType
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

/**
 * The remote entries of the DLC root: `.dc` files with a "remote" object in the type folders
 * (DLC content) and in `pack/` (DLC pack archives), and which of their files are missing.
 */
object DlcRemoteRuntime {
    private fun loadEntries(): List<DlcRemoteEntry> {
        val root = DlcPaths.dlcRoot()
        val out = ArrayList<DlcRemoteEntry>()
        // Types whose folder name is empty are skipped here, and `pack/` is always scanned as
        // DLC_PACK afterwards.
        for (type in DlcType.entries) {
            if (type.folder.isNotEmpty()) collect(root, root.resolve(type.folder), type, out)
        }
        collect(root, root.resolve("pack"), DlcType.DLC_PACK, out)
        return out
    }

    private fun collect(root: Path, dir: Path, type: DlcType, out: MutableList<DlcRemoteEntry>) {
        if (!Files.isDirectory(dir)) return
        val files = try {
            // The walk also goes into subfolders. Sorting keeps the entry order the same between
            // scans, and a walk error drops this whole folder.
            Files.walk(dir).use { s -> s.filter { Files.isRegularFile(it) && DlcDcFormatUtil.isDcName(it.fileName.toString()) }.sorted().toList() }
        } catch (_: IOException) {
            return
        }
        for (file in files) {
            val dc = DlcDcConfigIO.read(file) ?: continue
            if (!dc.has("remote")) continue
            out.add(DlcRemoteEntry(file, root, file.parent, dc).also { it.type = type })
        }
    }

    private fun isMissing(entry: DlcRemoteEntry): Boolean {
        // An entry kept out of the list never counts as missing.
        if (!entry.inList) return false
        val name = entry.fileNameHint
        // With a known name, a name that resolves outside the folder counts as present (false).
        // Otherwise the entry is missing when the file does not exist.
        if (name != null) return entry.resolveTargetPath(name)?.let { !Files.exists(it) } ?: false
        val base = entry.configPath?.fileName?.toString()?.let { DlcDcFormatUtil.stripConfigExtension(it) } ?: return true
        return try {
            // Without a name, any sibling `<base>.*` that is not a `.dc` counts as the download.
            // For example, for jei.dc a jei.jar means present, while jei.dc alone means missing. A
            // listing error counts as missing.
            Files.newDirectoryStream(entry.baseDir, "$base.*").use { s -> s.none { !DlcDcFormatUtil.isDcName(it.fileName.toString()) } }
        } catch (_: IOException) {
            true
        }
    }

    @JvmStatic
    fun collectMissing(): List<DlcRemoteEntry> = loadEntries().filter { it.type != DlcType.DLC_PACK && isMissing(it) }

    @JvmStatic
    fun collectMissingDlcPacks(): List<DlcRemoteEntry> = loadEntries().filter { it.type == DlcType.DLC_PACK && isMissing(it) }

    @JvmStatic
    fun hasMissing(): Boolean = collectMissing().isNotEmpty()

    @JvmStatic
    fun hasMissingDlcPacks(): Boolean = collectMissingDlcPacks().isNotEmpty()

    /**
     * The missing content for the manager's prompt, or nothing once the player skipped it.
     */
    @JvmStatic
    fun pollMissingForManagerPrompt(): List<DlcRemoteEntry> =
        if (DlcRemoteMarker.hasPartMarker(DlcPaths.dlcRoot(), "dlc")) emptyList() else collectMissing()

    /**
     * Records the downloaded file's name in the entry's `.dc`, so the scan pairs them.
     */
    @JvmStatic
    fun updateFileNameKey(entry: DlcRemoteEntry?, fileName: String?) {
        val path = entry?.configPath ?: return
        if (fileName.isNullOrBlank()) return
        val dc = DlcDcConfigIO.read(path) ?: return
        dc.addProperty("fileName", fileName)
        try {
            DlcDcConfigIO.write(path, dc)
        } catch (_: IOException) {
        }
        entry.fileNameHint = fileName
    }
}
