/*
 * `checkForUpdate` reads the configured JSON and pairs it with the version from the mod's own
 * metadata. `downloadUpdate` fetches the jar into the self folder, checks its SHA-256 when one is
 * given, and hands it to `swap`. `swap` and `rollbackToPrevious` both rewrite `history.dc` in
 * full, and the rollback uses the installed and previous paths of the last entry. A separate
 * `skip.dc` holds the one version whose prompt the user declined.
 */
package com.selladex.dlc_manager.client.selfupdate

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.selladex.dlc_manager.client.download.DlcDownloadService
import com.selladex.dlc_manager.client.download.DlcDownloadUtil
import com.selladex.dlc_manager.client.pack.DlcPackMetadata
import com.selladex.dlc_manager.client.update.DlcUpdateMeta
import com.selladex.dlc_manager.core.DlcConfig
import com.selladex.dlc_manager.core.DlcDcConfigIO
import com.selladex.dlc_manager.core.DlcPaths
import java.io.IOException
import java.net.URLClassLoader
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/**
 * The mod's own updates. [DlcConfig.getSelfUpdateUrl] names a JSON file
 * (`{"version": "1.1.0", "url": "...jar", "sha256": "..."}`); a newer version is downloaded into
 * `mods/`, where the game loads it at the next start, and the running jar is moved to
 * `<dlcRoot>/update/self/` so a rollback can put it back. `self/history.dc` lists the changes.
 */
object DlcSelfUpdateService {
    /**
     * `hasUpdate` needs a URL, both versions, and a latest version that `compareVersionStrings`
     * ranks strictly above the current one.
     */
    class SelfUpdateResult(val currentVersion: String?, val latestVersion: String?, val url: String?, val sha256: String?) {
        val hasUpdate: Boolean
            get() = url != null && latestVersion != null && currentVersion != null &&
                DlcPackMetadata.compareVersionStrings(latestVersion, currentVersion) > 0
    }

    class DownloadResult(val success: Boolean, val message: String?)

    /**
     * Every self-update file lives below `<dlcRoot>/update/self`.
     */
    private fun selfDir(): Path = DlcPaths.dlcRoot().resolve("update").resolve("self")

    /**
     * The version in the mod's own metadata, read from the jar (or folder) the mod runs from.
     */
    @JvmStatic
    fun currentVersion(): String {
        /**
         * A class loader with a null parent sees only the mod's own code source, so the metadata
         * it finds belongs to this mod and not to another mod with the same path.
         */
        val own = URLClassLoader(arrayOf(DlcSelfUpdateService::class.java.protectionDomain.codeSource.location), null)
        val toml = own.use { loader -> loader.getResourceAsStream("META-INF/neoforge.mods.toml")?.use { String(it.readAllBytes()) } }
        /**
         * Takes the first line of the form version = "...". When the file or such a line is not
         * found, it reports 1.0.0.
         */
        return toml?.let { Regex("(?m)^\\s*version\\s*=\\s*\"([^\"]+)\"").find(it)?.groupValues?.get(1) } ?: "1.0.0"
    }

    @JvmStatic
    fun checkForUpdate(): SelfUpdateResult {
        val current = currentVersion()
        // With no configured URL, or when the fetch throws an IOException, the result carries only
        // the current version, so `hasUpdate` is false.
        val url = DlcConfig.getSelfUpdateUrl() ?: return SelfUpdateResult(current, null, null, null)
        return try {
            val json = DlcDownloadService.fetchJson(url)?.takeIf { it.isJsonObject }?.asJsonObject
            SelfUpdateResult(current, DlcDcConfigIO.string(json, "version"), DlcDcConfigIO.string(json, "url"), DlcDcConfigIO.string(json, "sha256"))
        } catch (_: IOException) {
            SelfUpdateResult(current, null, null, null)
        }
    }

    /**
     * The jar the mod runs from, when it is one in `mods/`.
     */
    private fun runningJar(): Path? {
        val location = try {
            Path.of(DlcSelfUpdateService::class.java.protectionDomain.codeSource.location.toURI())
        } catch (_: Exception) {
            return null
        }
        val mods = DlcPaths.gameDir().resolve("mods").normalize()
        // Only a regular file directly inside `mods/` counts. A class folder or a jar elsewhere
        // gives null, and `swap` then keeps nothing aside.
        return location.takeIf { Files.isRegularFile(it) && it.normalize().parent == mods }
    }

    @JvmStatic
    fun downloadUpdate(result: SelfUpdateResult): DownloadResult {
        val url = result.url ?: return DownloadResult(false, "no update")
        return try {
            val staging = selfDir().resolve("download")
            val jar = DlcDownloadService.download(url, staging, null, null, null)
            // The hash is checked only when the update JSON provides one, and both sides go
            // through the download helpers before the comparison. A mismatch deletes the
            // downloaded jar.
            if (result.sha256 != null && DlcDownloadUtil.computeHashHex(jar, "sha256") != DlcDownloadUtil.normalizeHash(result.sha256)) {
                Files.deleteIfExists(jar)
                return DownloadResult(false, "hash mismatch")
            }
            // The running version is recorded as "from" and the offered version as "to".
            swap(jar, result.currentVersion, result.latestVersion)
            DownloadResult(true, null)
        } catch (e: IOException) {
            DownloadResult(false, e.message)
        }
    }

    /**
     * Puts [newJar] into `mods/` and keeps the running jar aside, then records the change.
     */
    private fun swap(newJar: Path, from: String?, to: String?) {
        val mods = DlcPaths.gameDir().resolve("mods")
        Files.createDirectories(mods)
        // The old jar is moved out before the new one goes in, so `mods/` ends up holding only the
        // new jar, even when both files share a name.
        val previous = runningJar()?.let { old ->
            val kept = selfDir().resolve("previous").resolve(old.fileName.toString())
            Files.createDirectories(kept.parent)
            Files.move(old, kept, StandardCopyOption.REPLACE_EXISTING)
            kept
        }
        // `Files.move` returns the target path, which the history records as "installed" for a
        // later rollback.
        val installed = Files.move(newJar, mods.resolve(newJar.fileName.toString()), StandardCopyOption.REPLACE_EXISTING)
        val entry = JsonObject()
        entry.addProperty("from", from)
        entry.addProperty("to", to)
        entry.addProperty("installed", installed.toString())
        entry.addProperty("previous", previous?.toString())
        // The whole history array is read, extended and written back. When the read gives no
        // history array, a new one is started.
        val history = history()
        history.add(entry)
        val obj = JsonObject()
        obj.add("history", history)
        DlcDcConfigIO.write(selfDir().resolve("history.dc"), obj)
    }

    private fun history(): JsonArray = DlcDcConfigIO.read(selfDir().resolve("history.dc"))?.getAsJsonArray("history") ?: JsonArray()

    /**
     * The self-updates as history rows: from the old to the new mod version.
     */
    @JvmStatic
    fun loadHistory(): List<DlcUpdateMeta> = history().filter { it.isJsonObject }.map {
        val o = it.asJsonObject
        // Only "from" and "to" are filled; the other fields are left null or empty.
        DlcUpdateMeta(DlcDcConfigIO.string(o, "from"), null, DlcDcConfigIO.string(o, "to"), null, emptyMap())
    }

    /**
     * Undoes the latest self-update: its jar leaves `mods/` and the kept one returns.
     */
    @JvmStatic
    fun rollbackToPrevious(): Boolean {
        // Only the last entry is undone, so repeated calls step back one self-update at a time
        // while each entry still has its kept jar.
        val history = history()
        if (history.size() == 0) return false
        val last = history.last().asJsonObject
        // If no kept jar was recorded (the mod was not running from `mods/`), or the kept jar no
        // longer exists, nothing happens and the history is unchanged.
        val previous = DlcDcConfigIO.string(last, "previous")?.let { Path.of(it) } ?: return false
        if (!Files.isRegularFile(previous)) return false
        return try {
            // The installed jar is deleted before the kept one moves back. The entry is dropped
            // only after both steps succeed, so an IOException leaves the history as it was.
            DlcDcConfigIO.string(last, "installed")?.let { Files.deleteIfExists(Path.of(it)) }
            Files.move(previous, DlcPaths.gameDir().resolve("mods").resolve(previous.fileName.toString()), StandardCopyOption.REPLACE_EXISTING)
            history.remove(history.size() - 1)
            val obj = JsonObject()
            obj.add("history", history)
            DlcDcConfigIO.write(selfDir().resolve("history.dc"), obj)
            true
        } catch (_: IOException) {
            false
        }
    }

    @JvmStatic
    fun skipPromptForUpdate(result: SelfUpdateResult) {
        // Only one skipped version is stored; a new skip replaces it, and a write error is
        // ignored.
        val obj = JsonObject()
        obj.addProperty("version", result.latestVersion)
        try {
            DlcDcConfigIO.write(selfDir().resolve("skip.dc"), obj)
        } catch (_: IOException) {
        }
    }

    /**
     * The prompt is skipped only for the exact stored version, so a newer release prompts again.
     */
    @JvmStatic
    fun isPromptSkippedForUpdate(result: SelfUpdateResult): Boolean =
        result.latestVersion != null && DlcDcConfigIO.string(DlcDcConfigIO.read(selfDir().resolve("skip.dc")), "version") == result.latestVersion
}
