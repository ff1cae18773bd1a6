/*
 * Queries the Modrinth v2 API through DlcDownloadService.fetchJson and reduces each version object
 * to one file's name, URL, size and preferred hash, plus the IDs of its required dependencies. A
 * 404 or a reply of the wrong JSON shape gives null or an empty list instead of an error, while
 * network failures still throw.
 */
package com.selladex.dlc_manager.client.download

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.selladex.dlc_manager.core.DlcConfig
import java.io.IOException
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/**
 * Reads versions from the Modrinth API at [DlcConfig.getModrinthApiUrl].
 */
object DlcModrinthClient {
    class Dependency(val projectId: String?, val versionId: String?)

    class Version(
        val id: String?,
        val projectId: String?,
        val fileName: String?,
        val url: String?,
        val size: Long,
        val hashType: String?,
        val hashValue: String?,
        val requiredDependencies: List<Dependency>
    )

    @JvmStatic
    @Throws(IOException::class)
    fun fetchVersion(versionId: String): Version? {
        val json = get("/v2/version/" + encode(versionId)) ?: return null
        return if (json.isJsonObject) parse(json.asJsonObject) else null
    }

    /**
     * The project's versions, newest first as the API lists them.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun fetchProjectVersions(projectId: String): List<Version> {
        val json = get("/v2/project/" + encode(projectId) + "/version") ?: return emptyList()
        if (!json.isJsonArray) return emptyList()
        return json.asJsonArray.filter { it.isJsonObject }.map { parse(it.asJsonObject) }
    }

    private fun parse(obj: JsonObject): Version {
        val files = obj.getAsJsonArray("files")?.filter { it.isJsonObject }?.map { it.asJsonObject }.orEmpty()
        // The file marked primary wins, otherwise the first file. With no files, the name, URL and
        // hash are null and the size is -1.
        val file = files.firstOrNull { it.get("primary")?.asBoolean == true } ?: files.firstOrNull()
        val hashes = file?.getAsJsonObject("hashes")
        // sha512 is preferred when both sha512 and sha1 are listed.
        val hashType = when {
            hashes?.has("sha512") == true -> "sha512"
            hashes?.has("sha1") == true -> "sha1"
            else -> null
        }
        // Only entries whose dependency_type is "required" are kept; every other type is dropped.
        val deps = obj.getAsJsonArray("dependencies")?.filter { it.isJsonObject }?.map { it.asJsonObject }
            ?.filter { it.get("dependency_type")?.asString == "required" }
            ?.map { Dependency(text(it, "project_id"), text(it, "version_id")) }.orEmpty()
        return Version(text(obj, "id"), text(obj, "project_id"), file?.let { text(it, "filename") }, file?.let { text(it, "url") },
            file?.get("size")?.asLong ?: -1L, hashType, hashType?.let { hashes?.get(it)?.asString }, deps)
    }

    private fun text(obj: JsonObject, key: String): String? {
        val e = obj.get(key)
        // JSON null and a missing key both become Kotlin null.
        return if (e == null || e.isJsonNull) null else e.asString
    }

    /**
     * IDs are form-encoded before they go into the request path.
     */
    private fun encode(value: String): String = URLEncoder.encode(value, StandardCharsets.UTF_8)

    private fun get(path: String): JsonElement? = DlcDownloadService.fetchJson(DlcConfig.getModrinthApiUrl() + path)
}
