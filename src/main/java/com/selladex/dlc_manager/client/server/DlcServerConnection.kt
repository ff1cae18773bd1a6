/*
 * `open` builds the connection and its headers, and `check` turns status codes into IOExceptions.
 * `call` and `sendFile` write the body, check the status and parse the JSON answer, and they
 * always disconnect. The typed wrappers go through `get`, which maps the JSON to the declared
 * return type. `push` combines a hashes query with repeated uploads, and `downloadFile` streams
 * the answer body to disk instead of parsing it.
 */
package com.selladex.dlc_manager.client.server

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.selladex.dlc_manager.client.download.DlcDownloadUtil
import com.selladex.dlc_manager.core.DlcPaths
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/**
 * The client of a server's DLC Manager API: `POST http://<host>:<port>/api/<call>` with the
 * password in `X-Dlc-Password`, a JSON body (or a file's bytes, its path in `X-Dlc-Path`) and a
 * JSON answer (or a file's bytes). Every call blocks and throws on a network or HTTP error.
 */
object DlcServerConnection {
    private val GSON = Gson()

    class ApplyResponse(val ok: Boolean, val requiresRestart: Boolean)

    class UpdateResponse(val ok: Boolean, val message: String?)

    /**
     * A null entry fails before any network use. The host is trimmed, and a null host becomes
     * empty. The path header is URL-encoded as UTF-8 so that any characters fit in a header.
     */
    private fun open(entry: DlcServerEntry?, timeoutMs: Int, call: String, path: String? = null): HttpURLConnection {
        val e = entry ?: throw IOException("no server")
        val connection = URI("http://" + (e.host ?: "").trim() + ":" + e.port + "/api/" + call).toURL().openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.connectTimeout = timeoutMs
        connection.readTimeout = timeoutMs
        connection.setRequestProperty("X-Dlc-Password", e.password ?: "")
        path?.let { connection.setRequestProperty("X-Dlc-Path", URLEncoder.encode(it, StandardCharsets.UTF_8)) }
        return connection
    }

    private fun check(connection: HttpURLConnection) {
        val code = connection.responseCode
        // A 401 gets its own message. Any other status outside 2xx, including redirects, throws
        // with the code and the error body when there is one, for example "HTTP 500: <body>".
        if (code == HttpURLConnection.HTTP_UNAUTHORIZED) throw IOException("wrong password")
        if (code !in 200..299) {
            val message = connection.errorStream?.use { String(it.readAllBytes(), StandardCharsets.UTF_8) }
            throw IOException("HTTP $code" + (message?.let { ": $it" } ?: ""))
        }
    }

    private fun call(entry: DlcServerEntry?, timeoutMs: Int, name: String, body: Any? = null): JsonElement {
        val connection = open(entry, timeoutMs, name)
        try {
            connection.setRequestProperty("Content-Type", "application/json")
            // A null body is sent as {}, so the server always receives a JSON object.
            connection.outputStream.use { it.write(GSON.toJson(body ?: JsonObject()).toByteArray(StandardCharsets.UTF_8)) }
            check(connection)
            return connection.inputStream.use { JsonParser.parseReader(it.reader(StandardCharsets.UTF_8)) }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Because `T` is reified, the `TypeToken` captures the full generic type, and lists such as
     * `List<DlcServerRequiredItem>` deserialize into their element class.
     */
    private inline fun <reified T> get(entry: DlcServerEntry?, timeoutMs: Int, name: String, body: Any? = null): T =
        GSON.fromJson(call(entry, timeoutMs, name, body), object : TypeToken<T>() {}.type)

    private fun sendFile(entry: DlcServerEntry?, timeoutMs: Int, name: String, path: String, file: Path): JsonElement {
        val connection = open(entry, timeoutMs, name, path)
        try {
            connection.setRequestProperty("Content-Type", "application/octet-stream")
            // Fixed-length streaming sets Content-Length to the file size and sends the file
            // without buffering all of it in memory.
            connection.setFixedLengthStreamingMode(Files.size(file))
            connection.outputStream.use { out -> Files.newInputStream(file).use { it.transferTo(out) } }
            check(connection)
            return connection.inputStream.use { JsonParser.parseReader(it.reader(StandardCharsets.UTF_8)) }
        } finally {
            connection.disconnect()
        }
    }

    @JvmStatic
    @JvmOverloads
    fun fetchServerInfo(entry: DlcServerEntry?, timeoutMs: Int, playerName: String? = null, playerUuid: String? = null): DlcServerInfo? =
        get(entry, timeoutMs, "info", mapOf("playerName" to playerName, "playerUuid" to playerUuid))

    @JvmStatic
    fun applyChangesWithResponse(entry: DlcServerEntry?, timeoutMs: Int, items: List<DlcServerItem?>?): ApplyResponse? =
        get(entry, timeoutMs, "apply", mapOf("items" to items.orEmpty().filterNotNull().map { mapOf("id" to it.id, "enabled" to it.enabled) }))

    @JvmStatic
    fun restartServer(entry: DlcServerEntry?, timeoutMs: Int): Boolean = get<UpdateResponse>(entry, timeoutMs, "restart").ok

    @JvmStatic
    fun fetchUpdateState(entry: DlcServerEntry?, timeoutMs: Int): DlcServerUpdateState? = get(entry, timeoutMs, "update_state")

    @JvmStatic
    fun applyUpdate(entry: DlcServerEntry?, timeoutMs: Int, oldBase: String?, oldDlc: String?, newBase: String?, newDlc: String?): UpdateResponse? =
        get(entry, timeoutMs, "update_apply", mapOf("oldBase" to oldBase, "oldDlc" to oldDlc, "newBase" to newBase, "newDlc" to newDlc))

    @JvmStatic
    fun rollbackUpdate(entry: DlcServerEntry?, timeoutMs: Int, target: String?): UpdateResponse? =
        get(entry, timeoutMs, "update_rollback", mapOf("target" to target))

    @JvmStatic
    fun importUpdatePackage(entry: DlcServerEntry?, timeoutMs: Int, file: Path): Boolean =
        GSON.fromJson(sendFile(entry, timeoutMs, "update_import", file.fileName.toString(), file), UpdateResponse::class.java).ok

    /**
     * Sends game-directory files (paths relative to it, with '/'; a folder stands for every file
     * below it) to the same paths on the server. In "diff" mode files whose SHA-1 the server
     * already has are skipped.
     */
    @JvmStatic
    @JvmOverloads
    @Throws(IOException::class)
    fun push(entry: DlcServerEntry?, timeoutMs: Int, first: List<String>, files: List<String>, mode: String,
             playerName: String? = null, playerUuid: String? = null): Boolean {
        // Each entry of `first` and then `files` is resolved against the game directory, and
        // entries that normalize outside it are skipped. The `LinkedHashMap` keeps first-seen
        // order, so a path named twice is sent only once.
        val game = DlcPaths.gameDir()
        val all = LinkedHashMap<String, Path>()
        for (rel in first + files) {
            val local = game.resolve(rel).normalize()
            if (!local.startsWith(game)) continue
            if (Files.isDirectory(local)) {
                // Folders are walked for regular files, which are keyed by their path relative to
                // the game directory using '/'.
                Files.walk(local).use { s -> s.filter { Files.isRegularFile(it) }.forEach { all[game.relativize(it).toString().replace('\\', '/')] = it } }
            } else if (Files.isRegularFile(local)) {
                all[rel.replace('\\', '/')] = local
            }
        }
        var send: Map<String, Path> = all
        if (mode == "diff") {
            // The server returns a SHA-1 for each path. A missing or different hash means the file
            // is sent.
            val remote: Map<String, String?> = get(entry, timeoutMs, "hashes", mapOf("paths" to all.keys.toList()))
            send = all.filter { (rel, file) -> remote[rel] != DlcDownloadUtil.computeHashHex(file, "sha1") }
        }
        for ((rel, file) in send) {
            // Files go one per request, in map order. The first upload answered with ok false
            // stops the rest and returns false, while an exception propagates.
            if (!GSON.fromJson(sendFile(entry, timeoutMs, "upload", rel, file), UpdateResponse::class.java).ok) return false
        }
        return true
    }

    @JvmStatic
    fun listFiles(entry: DlcServerEntry?, timeoutMs: Int, path: String): MutableList<DlcServerFileEntry>? =
        get(entry, timeoutMs, "files", mapOf("path" to path))

    @JvmStatic
    fun uploadFile(entry: DlcServerEntry?, timeoutMs: Int, remotePath: String, localFile: Path): Boolean =
        GSON.fromJson(sendFile(entry, timeoutMs, "upload", remotePath, localFile), UpdateResponse::class.java).ok

    /**
     * Writes the remote file to [target]; a remote folder arrives as a zip.
     */
    @JvmStatic
    fun downloadFile(entry: DlcServerEntry?, timeoutMs: Int, remotePath: String, target: Path): Boolean {
        val connection = open(entry, timeoutMs, "download", remotePath)
        try {
            // The request body is closed empty, with the path carried only in the header, before
            // the status is read.
            connection.outputStream.close()
            check(connection)
            target.parent?.let { Files.createDirectories(it) }
            // An error status throws before the target is touched. Otherwise the target's folders
            // are created and any existing file is replaced.
            connection.inputStream.use { Files.copy(it, target, StandardCopyOption.REPLACE_EXISTING) }
            return true
        } finally {
            connection.disconnect()
        }
    }

    @JvmStatic
    fun deleteFile(entry: DlcServerEntry?, timeoutMs: Int, remotePath: String): Boolean =
        get<UpdateResponse>(entry, timeoutMs, "delete", mapOf("path" to remotePath)).ok

    @JvmStatic
    fun fetchRconInfo(entry: DlcServerEntry?, timeoutMs: Int): DlcServerRconInfo? = get(entry, timeoutMs, "rcon_info")

    @JvmStatic
    fun fetchRequiredList(entry: DlcServerEntry?, timeoutMs: Int): List<DlcServerRequiredItem>? = get(entry, timeoutMs, "required_list")

    @JvmStatic
    fun startRequiredDownload(entry: DlcServerEntry?, timeoutMs: Int, ids: List<String>): DlcServerRequiredStatus? =
        get(entry, timeoutMs, "required_download", mapOf("ids" to ids))

    @JvmStatic
    fun fetchRequiredDownloadStatus(entry: DlcServerEntry?, timeoutMs: Int): DlcServerRequiredStatus? = get(entry, timeoutMs, "required_status")

    @JvmStatic
    fun uninstallRequired(entry: DlcServerEntry?, timeoutMs: Int, ids: List<String>): Boolean =
        get<UpdateResponse>(entry, timeoutMs, "required_uninstall", mapOf("ids" to ids)).ok

    @JvmStatic
    fun fetchRemoteMissingList(entry: DlcServerEntry?, timeoutMs: Int): List<DlcServerRemoteItem>? = get(entry, timeoutMs, "remote_missing")

    /**
     * Starts downloading the given remote items on the server; an empty list means all of them.
     */
    @JvmStatic
    fun startRemoteDownload(entry: DlcServerEntry?, timeoutMs: Int, keys: List<String>): DlcServerRemoteStatus? =
        get(entry, timeoutMs, "remote_download", mapOf("keys" to keys))

    @JvmStatic
    fun fetchRemoteDownloadStatus(entry: DlcServerEntry?, timeoutMs: Int): DlcServerRemoteStatus? = get(entry, timeoutMs, "remote_status")

    /**
     * Calls `call` directly, so any answer that is not a JSON object gives null.
     */
    @JvmStatic
    fun fetchConfig(entry: DlcServerEntry?, timeoutMs: Int): JsonObject? = call(entry, timeoutMs, "config_get").takeIf { it.isJsonObject }?.asJsonObject

    /**
     * The edited object is sent unchanged as the body, and the result reads `ok` from the answer.
     */
    @JvmStatic
    fun saveConfig(entry: DlcServerEntry?, timeoutMs: Int, config: JsonObject): Boolean = get<UpdateResponse>(entry, timeoutMs, "config_set", config).ok
}
