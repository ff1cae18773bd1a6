/*
 * Describes one place to download a file from, and builds, for a required or remote entry, a
 * Resolver that tries direct URLs, then Modrinth, then CurseForge. Each source is a lambda that
 * runs lazily, only when a next() call reaches it, so the API lookups happen only once the earlier
 * batches are used up. Callers keep calling next() until it returns an empty list, then can read
 * lastError() to learn why the last failing source gave nothing.
 */
package com.selladex.dlc_manager.client.download

import com.google.gson.JsonObject
import com.selladex.dlc_manager.client.remote.DlcRemoteEntry
import com.selladex.dlc_manager.client.required.DlcRequiredEntry
import com.selladex.dlc_manager.core.DlcConfig
import java.io.IOException

/**
 * One place to fetch an entry's file from. [direct] marks a plain URL whose name and size come
 * from the server; API candidates carry the name, size and hash the site reports.
 */
class DlcDownloadCandidate(
    val url: String,
    val direct: Boolean,
    val fileNameOverride: String?,
    val expectedSize: Long,
    val hashType: String?,
    val hashValue: String?
) {
    /**
     * Hands out an entry's candidates batch by batch: its direct URLs, then Modrinth, then
     * CurseForge. An empty batch means there are no more; a source that fails is skipped and its
     * error kept in [lastError].
     */
    class Resolver internal constructor(private val sources: List<() -> List<DlcDownloadCandidate>>) {
        /**
         * Position of the next source to run. It only moves forward, so each source runs at most
         * once and a Resolver cannot be restarted.
         */
        private var index = 0
        private var lastError: IOException? = null

        @Throws(IOException::class)
        fun next(): List<DlcDownloadCandidate> {
            while (index < sources.size) {
                // index is advanced before the call, so a source that throws is not retried on the
                // next call.
                val batch = try {
                    sources[index++]()
                } catch (e: IOException) {
                    lastError = e
                    continue
                }
                // An empty batch, such as no direct URLs or no Modrinth IDs, falls through to the
                // next source instead of ending the search.
                if (batch.isNotEmpty()) return batch
            }
            return emptyList()
        }

        fun lastError(): IOException? = lastError
    }

    companion object {
        @JvmStatic
        fun resolver(entry: DlcRequiredEntry): Resolver = resolver(
            entry.getDirectUrls(), entry.getModrinthProjectId(), entry.getModrinthVersionId(),
            entry.getCurseforgeProjectId(), entry.getCurseforgeFileId(), entry.requiredFileName
        )

        @JvmStatic
        fun resolver(entry: DlcRemoteEntry): Resolver = resolver(
            entry.directUrls, entry.modrinthProjectId, entry.modrinthVersionId,
            entry.curseforgeProjectId, entry.curseforgeFileId, entry.fileNameHint
        )

        /**
         * Direct candidates get size -1 and no hash, so downloadKnown skips its size check for
         * them. They carry the entry's file name as the override.
         */
        private fun resolver(
            directUrls: List<String>,
            modrinthProject: String?,
            modrinthVersion: String?,
            curseforgeProject: String?,
            curseforgeFile: String?,
            fileName: String?
        ): Resolver = Resolver(listOf(
            { directUrls.map { DlcDownloadCandidate(it, true, fileName, -1L, null, null) } },
            { modrinth(modrinthProject, modrinthVersion) },
            { curseforge(curseforgeProject, curseforgeFile) }
        ))

        private fun modrinth(project: String?, version: String?): List<DlcDownloadCandidate> {
            // A version ID wins over a project ID; with only a project, the first listed version
            // is taken. With neither, this source yields an empty batch rather than failing.
            val found = when {
                !version.isNullOrBlank() -> DlcModrinthClient.fetchVersion(version)
                !project.isNullOrBlank() -> DlcModrinthClient.fetchProjectVersions(project).firstOrNull()
                else -> return emptyList()
            } ?: throw IOException("modrinth: no version for ${version ?: project}")
            val url = found.url ?: throw IOException("modrinth: version ${found.id} has no file")
            return listOf(DlcDownloadCandidate(url, false, found.fileName, found.size, found.hashType, found.hashValue))
        }

        private fun curseforge(project: String?, file: String?): List<DlcDownloadCandidate> {
            if (project.isNullOrBlank()) return emptyList()
            // Without a file ID the base URL lists the project's files, and the first element of
            // the returned data array is used. With one, data is a single file object.
            val base = DlcConfig.getCurseforgeApiUrl() + "/v1/mods/" + project + "/files"
            val headers = mapOf("x-api-key" to DlcConfig.getCurseforgeApiKey())
            val data = DlcDownloadService.fetchJson(if (file.isNullOrBlank()) base else "$base/$file", headers)
                ?.takeIf { it.isJsonObject }?.asJsonObject?.get("data")
                ?: throw IOException("curseforge: no file for $project/${file ?: ""}")
            val obj: JsonObject = when {
                data.isJsonObject -> data.asJsonObject
                data.isJsonArray && data.asJsonArray.size() > 0 -> data.asJsonArray[0].asJsonObject
                else -> throw IOException("curseforge: no file for $project")
            }
            val url = obj.get("downloadUrl")?.takeUnless { it.isJsonNull }?.asString
                ?: throw IOException("curseforge: file of $project has no download url")
            // algo 1 is SHA-1, 2 is MD5
            val hash = obj.getAsJsonArray("hashes")?.map { it.asJsonObject }?.firstOrNull { it.get("algo")?.asInt == 1 }
            // Only a SHA-1 hash is passed on; without one, hashType and hashValue are both null. A
            // missing fileLength becomes -1, meaning unknown.
            return listOf(DlcDownloadCandidate(url, false, obj.get("fileName")?.asString, obj.get("fileLength")?.asLong ?: -1L,
                hash?.let { "sha1" }, hash?.get("value")?.asString))
        }
    }
}
