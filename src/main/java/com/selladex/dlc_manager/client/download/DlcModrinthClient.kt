package com.selladex.dlc_manager.client.download

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.selladex.dlc_manager.core.DlcConfig
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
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
        val file = files.firstOrNull { it.get("primary")?.asBoolean == true } ?: files.firstOrNull()
        val hashes = file?.getAsJsonObject("hashes")
        val hashType = when {
            hashes?.has("sha512") == true -> "sha512"
            hashes?.has("sha1") == true -> "sha1"
            else -> null
        }
        val deps = obj.getAsJsonArray("dependencies")?.filter { it.isJsonObject }?.map { it.asJsonObject }
            ?.filter { it.get("dependency_type")?.asString == "required" }
            ?.map { Dependency(text(it, "project_id"), text(it, "version_id")) }.orEmpty()
        return Version(text(obj, "id"), text(obj, "project_id"), file?.let { text(it, "filename") }, file?.let { text(it, "url") },
            file?.get("size")?.asLong ?: -1L, hashType, hashType?.let { hashes?.get(it)?.asString }, deps)
    }

    private fun text(obj: JsonObject, key: String): String? {
        val e = obj.get(key)
        return if (e == null || e.isJsonNull) null else e.asString
    }

    private fun encode(value: String): String = URLEncoder.encode(value, StandardCharsets.UTF_8)

    /**
     * The parsed body, or null on 404.
     */
    @JvmStatic
    @Throws(IOException::class)
    internal fun getJson(url: String, headers: Map<String, String> = emptyMap()): JsonElement? {
        val connection = URI(url).toURL().openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = DlcConfig.getConnectTimeoutMs()
            connection.readTimeout = DlcConfig.getConnectTimeoutMs()
            connection.setRequestProperty("User-Agent", "DLC-Manager")
            connection.setRequestProperty("Accept", "application/json")
            headers.forEach { (k, v) -> connection.setRequestProperty(k, v) }
            val code = connection.responseCode
            if (code == HttpURLConnection.HTTP_NOT_FOUND) return null
            if (code !in 200..299) throw IOException("HTTP $code: $url")
            return connection.inputStream.use { JsonParser.parseReader(it.reader(StandardCharsets.UTF_8)) }
        } catch (e: IllegalStateException) {
            throw IOException("bad response from $url", e)
        } finally {
            connection.disconnect()
        }
    }

    private fun get(path: String): JsonElement? = getJson(DlcConfig.getModrinthApiUrl() + path)
}
