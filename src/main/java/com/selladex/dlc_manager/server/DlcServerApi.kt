/*
 * Serves an HTTP API under "/api/" that lets a remote manager read and change this server's DLC
 * state, files, config and updates. Each request enters handle, which checks the password header,
 * sends "upload", "update_import" and "download" to the streaming helpers, and passes every other
 * call to dispatch with its JSON body. Results go back as JSON through answer, while thrown
 * exceptions become a 404 or 500 with plain-text messages. start must run before requests are
 * served. Required and remote downloads run on their own threads through run, publishing progress
 * in status objects that later status calls return.
 */
package com.selladex.dlc_manager.server

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.selladex.dlc_manager.client.DlcStartupStateSync
import com.selladex.dlc_manager.client.download.DlcDownloadUtil
import com.selladex.dlc_manager.client.remote.DlcRemoteRuntime
import com.selladex.dlc_manager.client.required.DlcRequiredRuntime
import com.selladex.dlc_manager.client.server.DlcServerDownloadStatus
import com.selladex.dlc_manager.client.server.DlcServerFileEntry
import com.selladex.dlc_manager.client.server.DlcServerInfo
import com.selladex.dlc_manager.client.server.DlcServerItem
import com.selladex.dlc_manager.client.server.DlcServerRconInfo
import com.selladex.dlc_manager.client.server.DlcServerRemoteItem
import com.selladex.dlc_manager.client.server.DlcServerRemoteStatus
import com.selladex.dlc_manager.client.server.DlcServerRequiredItem
import com.selladex.dlc_manager.client.server.DlcServerRequiredStatus
import com.selladex.dlc_manager.client.server.DlcServerUpdateState
import com.selladex.dlc_manager.client.update.DlcUpdateMeta
import com.selladex.dlc_manager.client.update.DlcUpdateService
import com.selladex.dlc_manager.client.update.DlcUpdateVersion
import com.selladex.dlc_manager.core.DlcConfig
import com.selladex.dlc_manager.core.DlcDcConfigIO
import com.selladex.dlc_manager.core.DlcPaths
import com.selladex.dlc_manager.core.DlcRuntimeState
import com.selladex.dlc_manager.core.DlcScanner
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.Properties
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import net.minecraft.server.MinecraftServer

/**
 * The mod's HTTP API for the server manager (see [com.selladex.dlc_manager.client.server.DlcServerConnection]),
 * on [DlcConfig.getServerPort]. Every call needs the password of [DlcConfig.getServerPassword];
 * with none set, every call is refused. File paths are confined to the game directory.
 */
object DlcServerApi {
    /**
     * Used both to write replies and, in config_set, to turn settings into a JSON tree and back.
     */
    private val GSON = Gson()
    /**
     * Non-null while the API runs; start treats it as "already started", so a second start does
     * nothing until stop clears it.
     */
    private var http: HttpServer? = null
    /**
     * Needed only by the "restart" call, which answers ok=false while this is null.
     */
    private var server: MinecraftServer? = null
    private var listener: Runnable? = null
    @Volatile
    private var requiredStatus = DlcServerRequiredStatus().apply { finished = true }
    /**
     * Same rule as requiredStatus, for remote downloads.
     */
    @Volatile
    private var remoteStatus = DlcServerRemoteStatus().apply { finished = true }

    /**
     * Serialized by Gson as {"ok":...,"message":...}; a null message is left out, as Gson skips
     * null fields by default.
     */
    private class Answer(val ok: Boolean, val message: String? = null)

    @JvmStatic
    fun setClientStateChangedListener(listener: Runnable) {
        this.listener = listener
    }

    @JvmStatic
    @Synchronized
    fun start(server: MinecraftServer?) {
        // Also does nothing when server support is turned off in the config.
        if (http != null || !DlcConfig.isServerSupportOnServer()) return
        this.server = server
        try {
            // A backlog of 0 lets the system choose the queue length.
            val created = HttpServer.create(InetSocketAddress(DlcConfig.getServerBindAddress(), DlcConfig.getServerPort()), 0)
            // The exchange is closed after each request, including after an error reply written in
            // handle.
            created.createContext("/api/") { exchange -> exchange.use { handle(it) } }
            // At most four requests are handled at once; daemon threads do not keep the JVM alive.
            created.executor = Executors.newFixedThreadPool(4) { r -> Thread(r, "dlc-server-api").apply { isDaemon = true } }
            created.start()
            http = created
        } catch (e: IOException) {
            // Only logged; http stays null, so a later start can try to bind again.
            System.err.println("[dlc-manager] server API not started: " + e.message)
        }
    }

    @JvmStatic
    @Synchronized
    fun stop() {
        // A delay of 0 closes the server without waiting for exchanges in progress.
        http?.stop(0)
        http = null
        server = null
    }

    private fun handle(exchange: HttpExchange) {
        // Read on every request, so a password changed through config_set applies to the next
        // call. An empty password refuses everything; -1 sends the 401 with no body.
        val password = DlcConfig.getServerPassword()
        if (password.isEmpty() || exchange.requestHeaders.getFirst("X-Dlc-Password") != password) {
            exchange.sendResponseHeaders(401, -1)
            return
        }
        // For example "/api/info" gives "info"; a deeper path such as "/api/a/b" gives "a/b",
        // which dispatch rejects as unknown.
        val call = exchange.requestURI.path.removePrefix("/api/")
        try {
            when (call) {
                "upload", "update_import" -> answer(exchange, receiveFile(exchange, call == "update_import"))
                "download" -> sendFile(exchange, resolve(header(exchange)))
                else -> {
                    // A body that parses to anything but a JSON object is treated as an empty
                    // object.
                    val body = exchange.requestBody.use { JsonParser.parseReader(it.reader(StandardCharsets.UTF_8)) }
                    answer(exchange, dispatch(call, if (body.isJsonObject) body.asJsonObject else JsonObject()))
                }
            }
        } catch (e: Exception) {
            val bytes = (e.message ?: e.toString()).toByteArray(StandardCharsets.UTF_8)
            // IllegalArgumentException, raised for bad paths, unknown calls and missing folders,
            // maps to 404; anything else, such as an IOException, maps to 500.
            exchange.sendResponseHeaders(if (e is IllegalArgumentException) 404 else 500, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        }
    }

    private fun answer(exchange: HttpExchange, value: Any?) {
        val bytes = GSON.toJson(value).toByteArray(StandardCharsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    /**
     * URL-decoded so paths can carry any characters; a missing header gives "", which resolve maps
     * to the game directory.
     */
    private fun header(exchange: HttpExchange): String = URLDecoder.decode(exchange.requestHeaders.getFirst("X-Dlc-Path") ?: "", StandardCharsets.UTF_8)

    /**
     * A path under the game directory ("" is the directory itself); anything else is refused.
     */
    private fun resolve(relative: String): Path {
        val root = DlcPaths.gameDir().normalize()
        // Example: with root /srv/game, "/mods/a.jar/" is trimmed to "mods/a.jar" and gives
        // /srv/game/mods/a.jar, while "../x" normalizes to /srv/x and fails the startsWith check
        // below.
        val path = root.resolve(relative.trim('/')).normalize()
        if (!path.startsWith(root)) throw IllegalArgumentException("outside the server directory: $relative")
        return path
    }

    private fun dispatch(call: String, body: JsonObject): Any? = when (call) {
        "info" -> info()
        "apply" -> apply(body)
        "restart" -> Answer(server?.let { it.execute { it.halt(false) }; true } ?: false)
        "update_state" -> updateState()
        "update_apply" -> {
            // Missing body fields reach the update service as null; a null result gives ok=false
            // with no message.
            val chain = DlcUpdateService.resolveUpdateChainTo(text(body, "oldBase"), text(body, "oldDlc"), text(body, "newBase"), text(body, "newDlc"), true)
            val result = DlcUpdateService.applyUpdates(chain, false)
            Answer(result?.isSuccess == true, result?.error)
        }
        "update_rollback" -> Answer(DlcUpdateService.rollbackTo(text(body, "target") ?: "").isSuccess)
        "hashes" -> DlcDcConfigIO.stringList(body, "paths").associateWith { p -> resolve(p).takeIf { Files.isRegularFile(it) }?.let { DlcDownloadUtil.computeHashHex(it, "sha1") } }
        "files" -> listFiles(resolve(text(body, "path") ?: ""))
        "delete" -> {
            val path = resolve(text(body, "path") ?: "")
            // Refuses the game directory itself. A missing path makes Files.walk throw, which
            // handle turns into a 500.
            if (path == DlcPaths.gameDir().normalize()) throw IllegalArgumentException("the server directory itself")
            // Reverse order deletes children before their parent, for example mods/x/a.jar before
            // mods/x.
            Files.walk(path).use { s -> s.sorted(Comparator.reverseOrder()).forEach { Files.deleteIfExists(it) } }
            Answer(true)
        }
        "rcon_info" -> rconInfo()
        "required_list" -> requiredList()
        "required_download" -> startRequired(DlcDcConfigIO.stringList(body, "ids"))
        "required_status" -> requiredStatus
        "required_uninstall" -> {
            val ids = DlcDcConfigIO.stringList(body, "ids").toSet()
            DlcRequiredRuntime.loadAllEntries().filter { it.identifier in ids }.forEach { DlcServerDownloadService.uninstallRequired(it) }
            Answer(true)
        }
        "remote_missing" -> DlcRemoteRuntime.collectMissing().map { e ->
            DlcServerRemoteItem().apply { key = e.uniqueKey; name = e.resolveDisplayName() }
        }
        "remote_download" -> startRemote(DlcDcConfigIO.stringList(body, "keys"))
        "remote_status" -> remoteStatus
        "config_get" -> DlcConfig.settings()
        "config_set" -> {
            // Only keys the current settings already have are overwritten, so
            // {"known":1,"other":2} changes known and ignores other; the merged tree is then read
            // back into Settings and saved.
            val merged = GSON.toJsonTree(DlcConfig.settings()).asJsonObject
            body.entrySet().forEach { (k, v) -> if (merged.has(k)) merged.add(k, v) }
            DlcConfig.replace(GSON.fromJson(merged, DlcConfig.Settings::class.java))
            DlcConfig.save()
            Answer(true)
        }
        else -> throw IllegalArgumentException("unknown call: $call")
    }

    private fun text(obj: JsonObject, key: String): String? = DlcDcConfigIO.string(obj, key)

    private fun info(): DlcServerInfo {
        // Scans again on each call, which also registers the found items in DlcRuntimeState.
        val grouped = DlcScanner().scan()
        val version = DlcUpdateVersion.load(DlcPaths.dlcRoot())
        return DlcServerInfo().apply {
            // Null slots and hidden items are dropped; the type is sent as its folder name, for
            // example "mods" for MOD.
            items = grouped.values.flatten().filterNotNull().filterNot { it.isHidden }.map { item ->
                DlcServerItem().apply {
                    id = item.id
                    enabled = item.isEnabled
                    type = item.type.folder
                    identifier = item.identifier
                    name = item.sourcePath?.fileName?.toString()
                    dependencies = item.dependencies.orEmpty()
                    displayNames = item.displayNames
                    tips = item.tooltips
                }
            }
            remoteMissing = DlcRemoteRuntime.collectMissing().size
            requiredMissing = DlcRequiredRuntime.collectMissingOrApply().size
            baseVersion = version.base
            dlcVersion = version.dlc
        }
    }

    private fun apply(body: JsonObject): ApplyAnswer {
        // Scans first so the ids in the request are registered before their overrides are set.
        DlcScanner().scan()
        var changed = false
        // A missing "items" array acts as empty; entries without an id or an "enabled" value are
        // skipped.
        for (e in body.getAsJsonArray("items") ?: JsonArray()) {
            val o = e.asJsonObject
            val id = text(o, "id") ?: continue
            val enabled = o.get("enabled")?.asBoolean ?: continue
            // Becomes true if any requested state differs from the baseline and is returned as
            // requiresRestart.
            if (DlcRuntimeState.isBaselineDifferent(id, enabled)) changed = true
            DlcRuntimeState.setOverride(id, enabled)
        }
        DlcRuntimeState.applyOverrides()
        // mods and TACZ packs are put in place (or removed) now and load at the restart
        DlcStartupStateSync.syncOnStartup()
        listener?.run()
        return ApplyAnswer(true, changed)
    }

    private class ApplyAnswer(val ok: Boolean, val requiresRestart: Boolean)

    private fun updateState(): DlcServerUpdateState {
        val version = DlcUpdateVersion.load(DlcPaths.dlcRoot())
        /**
         * Checks for updates on every update_state call.
         */
        val check = DlcUpdateService.checkForUpdates()
        return DlcServerUpdateState(
            version.base, version.dlc, DlcConfig.getUpdateGitRepoUrl(), DlcConfig.getModpackUrl(), DlcUpdateService.rollbackFrom(),
            DlcUpdateService.loadHistory(),
            check.updates.orEmpty().map { DlcUpdateMeta(it.fromBase(), it.fromDlc(), it.toBase(), it.toDlc(), it.manifest?.changelogMap().orEmpty()) }
        )
    }

    private fun listFiles(dir: Path): List<DlcServerFileEntry> {
        if (!Files.isDirectory(dir)) throw IllegalArgumentException("not a folder")
        // Folders come first because false sorts before true, then names in order: [b.txt, a, c]
        // lists as a, c, b.txt.
        return Files.list(dir).use { s -> s.sorted(compareBy<Path>({ !Files.isDirectory(it) }, { it.fileName.toString() })).toList() }.map { p ->
            DlcServerFileEntry().apply {
                name = p.fileName.toString()
                this.dir = Files.isDirectory(p)
                size = if (this.dir) 0 else Files.size(p)
            }
        }
    }

    private fun receiveFile(exchange: HttpExchange, updatePackage: Boolean): Answer {
        if (updatePackage) {
            // The update package is copied to a temp file, then renamed to the last segment of the
            // path header, so "packs/up.zip" becomes "up.zip" and a blank name becomes
            // "import.zip".
            val temp = Files.createTempFile("dlc-import", ".zip")
            try {
                exchange.requestBody.use { Files.copy(it, temp, StandardCopyOption.REPLACE_EXISTING) }
                val name = header(exchange).substringAfterLast('/').ifBlank { "import.zip" }
                val named = temp.resolveSibling(name)
                Files.move(temp, named, StandardCopyOption.REPLACE_EXISTING)
                // The renamed file is deleted after the import; the finally block still removes
                // the temp file if the copy or move fails first.
                return Answer(DlcUpdateService.importUpdatePackage(named).also { Files.deleteIfExists(named) })
            } finally {
                Files.deleteIfExists(temp)
            }
        }
        // A plain upload overwrites any file at the target and creates missing parent folders.
        val target = resolve(header(exchange))
        Files.createDirectories(target.parent)
        exchange.requestBody.use { Files.copy(it, target, StandardCopyOption.REPLACE_EXISTING) }
        return Answer(true)
    }

    private fun sendFile(exchange: HttpExchange, path: Path) {
        if (Files.isRegularFile(path)) {
            // A file is sent with its exact length.
            exchange.sendResponseHeaders(200, Files.size(path))
            Files.newInputStream(path).use { it.transferTo(exchange.responseBody) }
        } else if (Files.isDirectory(path)) {
            // A length of 0 tells HttpServer to use chunked encoding, since the zip size is not
            // known ahead.
            exchange.sendResponseHeaders(200, 0)
            zip(path, exchange.responseBody)
        } else {
            throw IllegalArgumentException("no such file")
        }
    }

    private fun zip(dir: Path, out: OutputStream) {
        // Only regular files are added, under paths relative to dir with '/' separators, so empty
        // folders do not appear in the archive.
        ZipOutputStream(out).use { zip ->
            Files.walk(dir).use { s ->
                s.filter { Files.isRegularFile(it) }.forEach { f ->
                    zip.putNextEntry(ZipEntry(dir.relativize(f).toString().replace('\\', '/')))
                    Files.copy(f, zip)
                    zip.closeEntry()
                }
            }
        }
    }

    private fun rconInfo(): DlcServerRconInfo {
        val props = Properties()
        val file = DlcPaths.gameDir().resolve("server.properties")
        // Without server.properties the defaults hold: RCON off, no password, port 25575.
        if (Files.isRegularFile(file)) Files.newInputStream(file).use { props.load(it) }
        return DlcServerRconInfo().apply {
            enabled = props.getProperty("enable-rcon", "false").toBoolean()
            // Reports only whether a password is set, never the password itself.
            passwordSet = !props.getProperty("rcon.password", "").isNullOrEmpty()
            // A port that is not a number also falls back to 25575.
            port = props.getProperty("rcon.port", "25575").toIntOrNull() ?: 25575
        }
    }

    private fun requiredList(): List<DlcServerRequiredItem> {
        // Identifiers whose download is still missing; hasFile also needs a file name that can be
        // guessed.
        val missing = DlcRequiredRuntime.collectMissingDownloads().map { it.identifier }.toSet()
        return DlcRequiredRuntime.loadAllEntries().map { e ->
            DlcServerRequiredItem().apply {
                id = e.identifier
                name = e.resolveDisplayName()
                inList = e.isInList
                hidden = e.isHidden
                hasFile = e.identifier !in missing && DlcRequiredRuntime.guessFileName(e) != null
                needsApply = DlcRequiredRuntime.entryNeedsApply(e)
                // Counts as applied only with a file, no pending apply, and not removed by the
                // player.
                applied = hasFile && !needsApply && !e.isUserRemoved
                tips = e.tips
                displayNames = e.displayNames
                dependencies = e.dependencies.mapNotNull { it?.identifier }
            }
        }
    }

    @Synchronized
    private fun startRequired(ids: List<String>): DlcServerRequiredStatus {
        // While a batch runs, a new request just returns its status; @Synchronized makes this
        // check and the replacement below atomic across request threads.
        if (!requiredStatus.finished) return requiredStatus
        val wanted = ids.toSet()
        // The chosen entries plus their dependencies; status.items is built in the same order,
        // because run pairs line i with entry i.
        val entries = DlcRequiredRuntime.collectDependencies(DlcRequiredRuntime.loadAllEntries().filter { it.identifier in wanted })
        val status = DlcServerRequiredStatus()
        status.items = entries.map { e -> DlcServerRequiredStatus.Item().apply { id = e.identifier } }
        requiredStatus = status
        // Each entry is fetched, then applied; a failure records its message on the line, and
        // status.error keeps the last one.
        run(status, entries, "dlc-server-required", { entry, line ->
            DlcServerDownloadService.fetchIfMissing(entry) { done, total -> line.downloadedBytes = done; line.totalBytes = total }
            DlcServerDownloadService.applyRequired(entry)
        }) { line, e ->
            line.error = e.message ?: e.toString()
            status.error = line.error
        }
        return status
    }

    @Synchronized
    private fun startRemote(keys: List<String>): DlcServerRemoteStatus {
        if (!remoteStatus.finished) return remoteStatus
        // An empty key list downloads every missing remote entry.
        val entries = DlcRemoteRuntime.collectMissing().filter { keys.isEmpty() || it.uniqueKey in keys }
        val status = DlcServerRemoteStatus()
        status.items = entries.map { e -> DlcServerRemoteStatus.Item().apply { key = e.uniqueKey } }
        remoteStatus = status
        run(status, entries, "dlc-server-remote", { entry, line ->
            DlcServerDownloadService.downloadRemote(entry) { done, total -> line.downloadedBytes = done; line.totalBytes = total }
        }) { _, _ -> }
        return status
    }

    /**
     * Works through the entries on a thread of its own, one status line each, and tells the
     * listener when all are done.
     */
    private fun <E, I : DlcServerDownloadStatus.Line> run(
        status: DlcServerDownloadStatus<I>,
        entries: List<E>,
        name: String,
        work: (E, I) -> Unit,
        failed: (I, Exception) -> Unit
    ) {
        // Set before the thread starts, so the first status poll already sees the total.
        status.totalCount = entries.size
        Thread({
            entries.forEachIndexed { i, entry ->
                val line = status.items[i]
                try {
                    // success stays false when work throws, because the failure handler runs
                    // instead.
                    work(entry, line)
                    line.success = true
                } catch (e: Exception) {
                    failed(line, e)
                }
                line.done = true
                status.completedCount = i + 1
                // Batch byte totals are summed again from all lines after each entry.
                status.downloadedBytes = status.items.sumOf { it.downloadedBytes }
                status.totalBytes = status.items.sumOf { it.totalBytes }
            }
            // For an empty batch, all() is true, so the status finishes as successful at once.
            status.success = status.items.all { it.success }
            // Set only after the counts and success, so a new batch can start only after these are
            // filled in.
            status.finished = true
            listener?.run()
        }, name).start()
    }
}
