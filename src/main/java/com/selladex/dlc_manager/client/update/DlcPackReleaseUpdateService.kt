/*
 * Finds the modpack releases newer than the installed base and DLC versions and chains them into
 * steps, each backed by a package that starts at the version the previous step reached.
 * checkForUpdates fetches and sorts the releases, then builds two chains. The reachable one
 * follows only packages that exist for the current side. The full one links every newer release in
 * order. The download methods take the reachable steps from a CheckResult. Clients save the
 * packages into the update folder, while for servers the packages go to a temporary folder, are
 * imported through the server API and are then deleted.
 */
package com.selladex.dlc_manager.client.update

import com.google.gson.JsonObject
import com.selladex.dlc_manager.client.download.DlcDownloadService
import com.selladex.dlc_manager.client.pack.DlcPackArchive
import com.selladex.dlc_manager.client.pack.DlcPackMetadata
import com.selladex.dlc_manager.client.server.DlcServerConnection
import com.selladex.dlc_manager.client.server.DlcServerEntry
import com.selladex.dlc_manager.core.DlcConfig
import com.selladex.dlc_manager.core.DlcDcConfigIO
import java.io.IOException
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import net.minecraft.network.chat.Component

/**
 * Modpack releases on the release host named by [DlcConfig.getUpdateGitRepoUrl]
 * (`<host>/<owner>/<repo>`), read through its API at [DlcConfig.getReleaseApiUrl]
 * (`/repos/<owner>/<repo>/releases`). Each release is tagged with the version it leads to
 * ("base+dlc"), has its changelog as its body, and carries update packages named
 * `client-<base>+<dlc>.zip` and `server-<base>+<dlc>.zip` for the version they start from.
 */
object DlcPackReleaseUpdateService {
    /**
     * The prefix starts every asset name, so client and server packages of one release never
     * collide.
     */
    enum class Side(val prefix: String) { CLIENT("client"), SERVER("server") }

    class ReleaseStep(
        val oldBase: String?,
        val oldDlc: String?,
        val newBase: String?,
        val newDlc: String?,
        private val changelog: String?,
        val assetName: String?,
        val assetUrl: String?
    ) {
        /**
         * Gives back the release body as a single text whatever language is asked for.
         */
        fun resolveChangelog(lang: String): String? = changelog
    }

    class CheckResult(
        val currentBase: String? = null,
        val currentDlc: String? = null,
        val targetBase: String? = null,
        val targetDlc: String? = null,
        val downloadBase: String? = null,
        val downloadDlc: String? = null,
        val modpackUrl: String? = null,
        val steps: List<ReleaseStep>? = null,
        val fullSteps: List<ReleaseStep>? = null,
        val error: String? = null
    ) {
        /**
         * Fails whenever the check failed, so an error result never reports an update.
         */
        fun hasUpdate(): Boolean = error == null && targetBase != null && key(targetBase, targetDlc) != key(currentBase, currentDlc)

        fun canDownload(): Boolean = !steps.isNullOrEmpty()

        /**
         * True when the reachable chain stops short of the newest release. For example, from 1.0+1
         * with newer releases 1.1+1 and 1.2+1, where only 1.1+1 has a package starting at 1.0+1,
         * downloads reach 1.1+1 while the target is 1.2+1.
         */
        fun hasLatestGap(): Boolean = hasUpdate() && key(downloadBase, downloadDlc) != key(targetBase, targetDlc)
    }

    class DownloadResult(val success: Boolean, val canceled: Boolean, val message: String?)

    private class Release(val base: String, val dlc: String, val body: String?, val assets: Map<String, String>)

    private fun key(base: String?, dlc: String?): String = DlcUpdateService.versionKey(base, dlc)

    @JvmStatic
    fun checkForUpdates(modpackUrl: String?, repoUrl: String?, base: String?, dlc: String?, side: Side): CheckResult {
        /**
         * Missing installed versions are treated as the default version for every comparison and
         * asset name below.
         */
        val currentBase = base ?: DlcUpdateVersion.DEFAULT_VERSION
        val currentDlc = dlc ?: DlcUpdateVersion.DEFAULT_VERSION
        val releases = try {
            fetchReleases(repoUrl)
        } catch (e: IOException) {
            // A fetch or parse failure becomes an error result holding the current versions,
            // rather than an exception.
            return CheckResult(currentBase, currentDlc, modpackUrl = modpackUrl, error = e.message ?: e.toString())
        }
        /**
         * fetchReleases sorts oldest first, so newer keeps that order and its last element is the
         * newest release.
         */
        val newer = releases.filter { compare(it, currentBase, currentDlc) > 0 }
        /**
         * With nothing newer, target and download versions both equal the current ones and both
         * step lists are empty.
         */
        val latest = newer.lastOrNull() ?: return CheckResult(currentBase, currentDlc, currentBase, currentDlc, currentBase, currentDlc, modpackUrl, emptyList(), emptyList())
        val steps = ArrayList<ReleaseStep>()
        var cursor = key(currentBase, currentDlc)
        var cursorBase = currentBase
        var cursorDlc = currentDlc
        /**
         * Each pass builds the asset name from the version reached so far and takes the oldest
         * newer release carrying that asset. The loop ends when no release has it. Skipping a
         * release whose own version equals the cursor stops a package from leading to the version
         * it starts at.
         */
        while (true) {
            val asset = side.prefix + "-" + cursor + ".zip"
            val next = newer.firstOrNull { it.assets.containsKey(asset) && key(it.base, it.dlc) != cursor } ?: break
            steps.add(ReleaseStep(cursorBase, cursorDlc, next.base, next.dlc, next.body, asset, next.assets[asset]))
            cursorBase = next.base
            cursorDlc = next.dlc
            cursor = key(next.base, next.dlc)
        }
        /**
         * Links every newer release in order, each starting where the previous one ends, whether
         * or not a package exists for it, so its steps carry no asset.
         */
        val full = ArrayList<ReleaseStep>()
        var fromBase = currentBase
        var fromDlc = currentDlc
        for (r in newer) {
            full.add(ReleaseStep(fromBase, fromDlc, r.base, r.dlc, r.body, null, null))
            fromBase = r.base
            fromDlc = r.dlc
        }
        /**
         * The download versions are where the reachable chain ended, which is the current version
         * when no package starts there.
         */
        return CheckResult(currentBase, currentDlc, latest.base, latest.dlc, cursorBase, cursorDlc, modpackUrl, steps, full)
    }

    /**
     * Orders by base version first and compares DLC versions only when the bases are equal.
     */
    private fun compare(r: Release, base: String, dlc: String): Int {
        val c = DlcPackMetadata.compareVersionStrings(r.base, base)
        return if (c != 0) c else DlcPackMetadata.compareVersionStrings(r.dlc, dlc)
    }

    /**
     * The releases, oldest first.
     */
    private fun fetchReleases(repoUrl: String?): List<Release> {
        val segments = try {
            URI(repoUrl?.trim() ?: "").path.trim('/').removeSuffix(".git").split('/')
        } catch (e: Exception) {
            // A malformed URL is turned into an IOException, which checkForUpdates reports as the
            // error.
            throw IOException("invalid repository url: $repoUrl")
        }
        if (segments.size < 2) throw IOException("invalid repository url: $repoUrl")
        val (owner, repo) = segments.takeLast(2)
        val json = DlcDownloadService.fetchJson(DlcConfig.getReleaseApiUrl() + "/repos/$owner/$repo/releases")
            ?: throw IOException("no releases for $owner/$repo")
        if (!json.isJsonArray) throw IOException("unexpected release list")
        val releases = json.asJsonArray.filter { it.isJsonObject }.mapNotNull { e ->
            val obj = e.asJsonObject
            // A release with no tag is dropped.
            val tag = DlcDcConfigIO.string(obj, "tag_name") ?: return@mapNotNull null
            // A tag "v1.2+3" gives base "1.2" and DLC "3". A tag with no '+' keeps the whole tag,
            // minus any leading "v", as the base and takes the default DLC version.
            val base = tag.substringBefore('+').removePrefix("v")
            val dlc = tag.substringAfter('+', DlcUpdateVersion.DEFAULT_VERSION)
            // Maps each asset name to its download URL. Assets missing either field are dropped,
            // and with duplicate names the later one wins.
            val assets = obj.getAsJsonArray("assets")?.filter { it.isJsonObject }?.map { it.asJsonObject }.orEmpty()
                .mapNotNull { a -> DlcDcConfigIO.string(a, "name")?.let { n -> DlcDcConfigIO.string(a, "browser_download_url")?.let { n to it } } }
                .toMap()
            Release(base, dlc, DlcDcConfigIO.string(obj, "body"), assets)
        }
        // Sorts ascending with the same base-then-DLC comparison used to pick newer releases.
        return releases.sortedWith { a, b -> compare(a, b.base, b.dlc) }
    }

    /**
     * Downloads the client packages of the reachable steps into the update folder.
     */
    @JvmStatic
    fun downloadClientPackages(
        result: CheckResult,
        onProgress: (Int, Int, String?, Long, Long, Float) -> Unit,
        cancel: () -> Boolean
    ): DownloadResult? = downloadSteps(result, DlcUpdateService.getUpdateDir(), onProgress, cancel)

    /**
     * Downloads the server packages of the reachable steps and hands each to the server's update
     * folder through its API.
     */
    @JvmStatic
    fun downloadServerPackages(
        result: CheckResult,
        server: DlcServerEntry?,
        timeoutMs: Int,
        onProgress: (Int, Int, String?, Long, Long, Float) -> Unit,
        cancel: () -> Boolean
    ): DownloadResult? {
        // Created outside the try, so a failure here propagates to the caller. Once inside, the
        // finally block deletes the folder on every outcome.
        val temp = Files.createTempDirectory("dlc-server-packages")
        try {
            val downloaded = downloadSteps(result, temp, onProgress, cancel)
            // A failed or canceled download returns its own result, and nothing is imported.
            if (!downloaded.success) return downloaded
            for (step in result.steps.orEmpty()) {
                // Steps without an asset name are skipped.
                val file = temp.resolve(step.assetName ?: continue)
                // Stops at the first package the server refuses and leaves the remaining steps
                // unimported.
                if (!DlcServerConnection.importUpdatePackage(server, timeoutMs, file)) return DownloadResult(false, false, "import refused")
            }
            return DownloadResult(true, false, null)
        } catch (e: Exception) {
            return DownloadResult(false, false, e.message)
        } finally {
            DlcPackArchive.deleteRecursive(temp)
        }
    }

    private fun downloadSteps(result: CheckResult, dir: Path, onProgress: (Int, Int, String?, Long, Long, Float) -> Unit, cancel: () -> Boolean): DownloadResult {
        val steps = result.steps.orEmpty()
        // An empty reachable chain counts as a failure, so there is no empty success.
        if (steps.isEmpty()) return DownloadResult(false, false, "no packages")
        try {
            steps.forEachIndexed { i, step ->
                val url = step.assetUrl ?: return DownloadResult(false, false, "missing asset")
                DlcDownloadService.download(url, dir, step.assetName, { done, total ->
                    val part = if (total > 0) done.toFloat() / total else 0f
                    onProgress(i, steps.size, step.assetName, done, total, (i + part) / steps.size)
                }, { cancel() })
            }
        } catch (_: DlcDownloadService.DownloadCanceledException) {
            return DownloadResult(false, true, null)
        } catch (e: IOException) {
            return DownloadResult(false, false, e.message)
        }
        return DownloadResult(true, false, null)
    }

    @JvmStatic
    fun hasDownloadedClientPackages(result: CheckResult): Boolean {
        val steps = result.steps.orEmpty()
        // True only when every step has an asset name and that file exists in the update folder.
        return steps.isNotEmpty() && steps.all { s -> s.assetName?.let { Files.exists(DlcUpdateService.getUpdateDir().resolve(it)) } == true }
    }

    /**
     * Each side has its own skip file, so skipping on the client does not hide the server prompt.
     */
    private fun skipFile(side: Side): Path = DlcUpdateService.getUpdateDir().resolve("release_skip_" + side.prefix + ".dc")

    @JvmStatic
    fun skipPromptForUpdate(result: CheckResult, side: Side) {
        val obj = JsonObject()
        // Stores only the target version key, replacing any earlier skip for this side.
        obj.addProperty("target", key(result.targetBase, result.targetDlc))
        try {
            DlcDcConfigIO.write(skipFile(side), obj)
        } catch (_: IOException) {
        }
    }

    /**
     * A skip holds only while the stored key matches this result's target, so a newer target
     * prompts again.
     */
    @JvmStatic
    fun isPromptSkippedForUpdate(result: CheckResult, side: Side): Boolean =
        DlcDcConfigIO.string(DlcDcConfigIO.read(skipFile(side)), "target") == key(result.targetBase, result.targetDlc)

    @JvmStatic
    fun toCheckFailureComponent(error: String?): Component = Component.translatable("dlc_manager.pack_update.check_failed", error ?: "")

    @JvmStatic
    fun toDownloadFailureComponent(reason: String): Component = Component.translatable("dlc_manager.pack_update.download_failed", reason)
}
