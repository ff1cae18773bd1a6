/*
 * Holds one Settings object for the running side and offers typed getters over it. load reads the
 * file for the current distribution, loadServer reads server.json, and both remember the path so
 * save writes back to the same file. A missing, unreadable or malformed file yields fresh defaults
 * instead of an error. Getters turn blank URLs into null, trim trailing slashes from API bases and
 * fall back to computed defaults for negative positions.
 */
package com.selladex.dlc_manager.core

import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import com.selladex.dlc_manager.platform.CrossPlatformRuntime
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import net.neoforged.fml.loading.FMLEnvironment

/**
 * The mod's settings: `<config>/dlc_manager/client.json` on the client and
 * `<config>/dlc_manager/server.json` on a dedicated server. A missing key keeps its default.
 */
object DlcConfig {
    /**
     * A position of -1 keeps the computed default of that button or panel.
     */
    class Settings {
        var dlcRoot: String = "dlc"
        var modpackUrl: String = ""
        var updateGitRepoUrl: String = ""
        var showOnFirstRun: Boolean = true
        var updateManager: Boolean = true
        var packFunctions: Boolean = true
        var updateButtonShown: Boolean = true
        var packButtonShown: Boolean = true
        var updateButtonLeftOfTitle: Boolean = false
        var serverSupport: Boolean = true
        var selfUpdateAutoCheck: Boolean = true
        var noticeDisplayMode: String = "button"
        var noticePanelWidth: Int = 220
        var noticePanelHeight: Int = 140
        var alarmWaitingTime: Int = 5
        var serverPort: Int = 25580
        var maxConcurrentDownloads: Int = 3
        var maxRetryCount: Int = 3
        var connectTimeoutMs: Int = 10000
        var taskTimeoutMs: Int = 600000
        var titleButtonX: Int = -1
        var titleButtonY: Int = -1
        var titleUpdateButtonX: Int = -1
        var titleUpdateButtonY: Int = -1
        var noticeButtonX: Int = -1
        var noticeButtonY: Int = -1
        var noticePanelX: Int = -1
        var noticePanelY: Int = -1
        var modrinthApiUrl: String = "https://api.modrinth.com"
        var curseforgeApiUrl: String = "https://api.curseforge.com"
        var curseforgeApiKey: String = ""
        var releaseApiUrl: String = "https://api.github.com"
        var selfUpdateUrl: String = ""
        var serverPassword: String = ""
        var serverBindAddress: String = "0.0.0.0"
    }

    /**
     * Pretty printing writes the saved settings indented, one field per line.
     */
    private val GSON = GsonBuilder().setPrettyPrinting().create()
    /**
     * Replaced wholesale by read and replace; settings() hands out this object itself, so edits
     * through it are seen by every getter and written by save.
     */
    private var settings = Settings()
    /**
     * The file last read; while it is null, save falls back to client.json.
     */
    private var file: Path? = null

    @JvmStatic
    fun settings(): Settings = settings

    /**
     * Takes new settings (the server manager's config page), to be saved by [save].
     */
    @JvmStatic
    fun replace(updated: Settings) {
        // The given object is held as is; nothing is written until save.
        settings = updated
    }

    @JvmStatic
    fun load() {
        // A dedicated server reads server.json, every other distribution client.json.
        read(configFile(if (FMLEnvironment.dist.isDedicatedServer) "server.json" else "client.json"))
    }

    @JvmStatic
    fun loadServer() {
        // Reads server.json whatever the distribution, and later saves go there too.
        read(configFile("server.json"))
    }

    @JvmStatic
    fun save() {
        val target = file ?: configFile("client.json")
        try {
            // Errors creating the folder or writing the file are ignored.
            Files.createDirectories(target.parent)
            Files.writeString(target, GSON.toJson(settings))
        } catch (_: IOException) {
        }
    }

    private fun configFile(name: String): Path = CrossPlatformRuntime.configDir().resolve("dlc_manager").resolve(name)

    private fun read(path: Path) {
        // The path is remembered even when the file is missing, so the first save creates it.
        file = path
        settings = try {
            // Gson builds Settings through its no-argument constructor, so keys absent from the
            // file keep their defaults; an empty file parses to null and also falls back to
            // defaults.
            if (Files.isRegularFile(path)) GSON.fromJson(Files.readString(path), Settings::class.java) ?: Settings() else Settings()
        } catch (_: IOException) {
            Settings()
        } catch (_: JsonParseException) {
            Settings()
        }
    }

    @JvmStatic
    fun getDlcRoot(): Path = CrossPlatformRuntime.gameDir().resolve(settings.dlcRoot).normalize()

    @JvmStatic
    fun getDlcRoots(): List<Path> = listOf(getDlcRoot())

    @JvmStatic
    fun getModpackUrl(): String? = settings.modpackUrl.ifBlank { null }

    @JvmStatic
    fun getUpdateGitRepoUrl(): String? = settings.updateGitRepoUrl.ifBlank { null }

    @JvmStatic
    fun isShowOnFirstRun(): Boolean = settings.showOnFirstRun

    @JvmStatic
    fun isUpdateManagerOn(): Boolean = settings.updateManager

    @JvmStatic
    fun isPackFuncOn(): Boolean = settings.packFunctions

    @JvmStatic
    fun isUpdateButtonShown(): Boolean = settings.updateButtonShown

    @JvmStatic
    fun isPackButtonShown(): Boolean = settings.packButtonShown

    @JvmStatic
    fun shouldPlaceTitleUpdateButtonLeftOfTitle(): Boolean = settings.updateButtonLeftOfTitle

    @JvmStatic
    fun isServerSupportOn(): Boolean = settings.serverSupport

    /**
     * Reads the same field as isServerSupportOn; on a dedicated server load filled it from
     * server.json.
     */
    @JvmStatic
    fun isServerSupportOnServer(): Boolean = settings.serverSupport

    @JvmStatic
    fun isSelfUpdateAutoCheckOn(): Boolean = settings.selfUpdateAutoCheck

    /**
     * Only the exact values "button" and "panel" match; any other mode string makes both checks
     * false.
     */
    @JvmStatic
    fun isNoticeDisplayModeMainMenuButton(): Boolean = settings.noticeDisplayMode == "button"

    @JvmStatic
    fun isNoticeDisplayModeMainMenuPanel(): Boolean = settings.noticeDisplayMode == "panel"

    @JvmStatic
    fun getNoticePanelWidth(): Int = settings.noticePanelWidth

    @JvmStatic
    fun getNoticePanelHeight(): Int = settings.noticePanelHeight

    @JvmStatic
    fun getAlarmWaitingTime(): Int = settings.alarmWaitingTime

    @JvmStatic
    fun getServerPort(): Int = settings.serverPort

    @JvmStatic
    fun getServerPassword(): String = settings.serverPassword

    @JvmStatic
    fun getServerBindAddress(): String = settings.serverBindAddress

    @JvmStatic
    fun getMaxConcurrentDownloads(): Int = settings.maxConcurrentDownloads

    @JvmStatic
    fun getMaxRetryCount(): Int = settings.maxRetryCount

    @JvmStatic
    fun getConnectTimeoutMs(): Int = settings.connectTimeoutMs

    @JvmStatic
    fun getTaskTimeoutMs(): Int = settings.taskTimeoutMs

    /**
     * All trailing slashes are trimmed, so a value ending in "/" or "//" comes back without them
     * and a path starting with '/' can be appended.
     */
    @JvmStatic
    fun getModrinthApiUrl(): String = settings.modrinthApiUrl.trimEnd('/')

    @JvmStatic
    fun getCurseforgeApiUrl(): String = settings.curseforgeApiUrl.trimEnd('/')

    @JvmStatic
    fun getCurseforgeApiKey(): String = settings.curseforgeApiKey

    @JvmStatic
    fun getReleaseApiUrl(): String = settings.releaseApiUrl.trimEnd('/')

    @JvmStatic
    fun getSelfUpdateUrl(): String? = settings.selfUpdateUrl.ifBlank { null }

    @JvmStatic
    fun computeTitleButtonPosition(screenWidth: Int, screenHeight: Int, width: Int, height: Int, defaultX: Int, defaultY: Int): IntArray =
        position(settings.titleButtonX, settings.titleButtonY, defaultX, defaultY)

    @JvmStatic
    fun computeTitleUpdateButtonPosition(screenWidth: Int, screenHeight: Int, width: Int, height: Int, defaultX: Int, defaultY: Int): IntArray =
        position(settings.titleUpdateButtonX, settings.titleUpdateButtonY, defaultX, defaultY)

    @JvmStatic
    fun computeNoticeButtonPosition(screenWidth: Int, screenHeight: Int, width: Int, height: Int, defaultX: Int, defaultY: Int): IntArray =
        position(settings.noticeButtonX, settings.noticeButtonY, defaultX, defaultY)

    @JvmStatic
    fun computeNoticePanelPosition(screenWidth: Int, screenHeight: Int, width: Int, height: Int, defaultX: Int, defaultY: Int): IntArray =
        position(settings.noticePanelX, settings.noticePanelY, defaultX, defaultY)

    /**
     * Any negative value, not only -1, selects the default.
     */
    private fun position(x: Int, y: Int, defaultX: Int, defaultY: Int): IntArray =
        intArrayOf(if (x >= 0) x else defaultX, if (y >= 0) y else defaultY)
}
