package com.selladex.dlc_manager.server

import com.selladex.dlc_manager.client.download.DlcDownloadCandidate
import com.selladex.dlc_manager.client.download.DlcDownloadService
import com.selladex.dlc_manager.client.download.DlcDownloadUtil
import com.selladex.dlc_manager.client.remote.DlcRemoteEntry
import com.selladex.dlc_manager.client.remote.DlcRemoteRuntime
import com.selladex.dlc_manager.client.required.DlcRequiredEntry
import com.selladex.dlc_manager.client.required.DlcRequiredRuntime
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/**
 * Downloads on a dedicated server, where no screen asks: required files (fetched, then copied to
 * their targets) and remote DLC content, each tried source by source.
 */
object DlcServerDownloadService {
    class Report(val downloaded: List<String>, val applied: List<String>) {
        fun didWork(): Boolean = downloaded.isNotEmpty() || applied.isNotEmpty()
    }

    /**
     * Fetches the missing required files and applies every downloaded one that is not in place.
     */
    @JvmStatic
    fun downloadAndApplyRequired(dlcRoot: Path?): Report? {
        if (dlcRoot == null || !Files.isDirectory(dlcRoot)) return null
        val downloaded = ArrayList<String>()
        val applied = ArrayList<String>()
        for (entry in DlcRequiredRuntime.collectMissingOrApply()) {
            try {
                if (fetchIfMissing(entry) { _, _ -> }) downloaded.add(entry.identifier)
                if (applyRequired(entry)) applied.add(entry.identifier)
            } catch (_: IOException) {
                // An entry that fails is left for the next start; the others still run.
            }
        }
        return Report(downloaded, applied)
    }

    /**
     * Downloads the entry's file unless it is there already (then it only stops counting as
     * removed by the player); true when it was downloaded.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun fetchIfMissing(entry: DlcRequiredEntry, progress: (Long, Long) -> Unit): Boolean {
        if (DlcRequiredRuntime.guessFileName(entry)?.let { entry.resolveRequiredPath(it) }?.let { Files.exists(it) } == true) {
            DlcRequiredRuntime.updateUserRemoved(entry, false)
            return false
        }
        downloadRequired(entry, progress)
        return true
    }

    /**
     * Tries the candidates batch by batch until one downloads and passes its hash check.
     */
    @Throws(IOException::class)
    private fun fetch(resolver: DlcDownloadCandidate.Resolver, dir: Path, fileName: String?, progress: (Long, Long) -> Unit): Path {
        var lastError: IOException? = null
        while (true) {
            val batch = resolver.next()
            if (batch.isEmpty()) break
            for (candidate in batch) {
                try {
                    val name = DlcDownloadUtil.sanitizeFileName(candidate.fileNameOverride) ?: fileName
                    val file = if (candidate.expectedSize > 0) {
                        DlcDownloadService.downloadKnown(candidate.url, dir, name, candidate.expectedSize, { d, t -> progress(d, t) }, null)
                    } else {
                        DlcDownloadService.download(candidate.url, dir, name, { d, t -> progress(d, t) }, null)
                    }
                    val hash = candidate.hashValue
                    if (hash != null && DlcDownloadUtil.computeHashHex(file, candidate.hashType) != DlcDownloadUtil.normalizeHash(hash)) {
                        Files.deleteIfExists(file)
                        throw IOException("hash mismatch for ${candidate.url}")
                    }
                    return file
                } catch (e: IOException) {
                    lastError = e
                }
            }
        }
        throw lastError ?: resolver.lastError() ?: IOException("missing download url")
    }

    @Throws(IOException::class)
    private fun downloadRequired(entry: DlcRequiredEntry, progress: (Long, Long) -> Unit): Path {
        val dir = entry.requiredDir ?: throw IOException("invalid target path")
        val file = fetch(DlcDownloadCandidate.resolver(entry), dir, entry.requiredFileName, progress)
        DlcRequiredRuntime.updateFileNameKey(entry, file.fileName.toString())
        entry.resolvedFileName = file.fileName.toString()
        DlcRequiredRuntime.updateUserRemoved(entry, false)
        return file
    }

    /**
     * Copies the downloaded file to each target that does not hold it yet; true when one was copied.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun applyRequired(entry: DlcRequiredEntry): Boolean {
        val source = (entry.resolvedFileName ?: DlcRequiredRuntime.guessFileName(entry))?.let { entry.resolveRequiredPath(it) }?.takeIf { Files.isRegularFile(it) } ?: return false
        var copied = false
        for (target in entry.resolveAppliedTargets()) {
            val dest = if (DlcRequiredRuntime.isFileTarget(target)) target else target.resolve(source.fileName.toString())
            if (Files.exists(dest)) continue
            Files.createDirectories(dest.parent)
            Files.copy(source, dest, StandardCopyOption.REPLACE_EXISTING)
            copied = true
        }
        return copied
    }

    /**
     * Deletes the entry's applied copies and marks it removed by the player.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun uninstallRequired(entry: DlcRequiredEntry) {
        val fileName = DlcRequiredRuntime.guessFileName(entry)
        for (target in entry.resolveAppliedTargets()) {
            val dest = if (DlcRequiredRuntime.isFileTarget(target)) target else fileName?.let { target.resolve(it) } ?: continue
            Files.deleteIfExists(dest)
        }
        DlcRequiredRuntime.updateUserRemoved(entry, true)
    }

    /**
     * Fetches a remote item and its dependencies into their folders.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun downloadRemote(entry: DlcRemoteEntry, progress: (Long, Long) -> Unit) {
        val file = fetch(DlcDownloadCandidate.resolver(entry), entry.baseDir, entry.fileNameHint, progress)
        val target = if (entry.isFileNameExplicit) entry.resolveTargetPath(entry.fileNameHint) else null
        val final = if (target != null && target != file) Files.move(file, target, StandardCopyOption.REPLACE_EXISTING) else file
        DlcRemoteRuntime.updateFileNameKey(entry, final.fileName.toString())
        for (dep in entry.remoteDependencies) downloadRemote(dep, progress)
    }
}
