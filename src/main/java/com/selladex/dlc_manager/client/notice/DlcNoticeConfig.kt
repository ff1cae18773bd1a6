package com.selladex.dlc_manager.client.notice

import com.google.gson.JsonObject
import com.selladex.dlc_manager.client.download.DlcDownloadService
import com.selladex.dlc_manager.core.DlcDcConfigIO
import com.selladex.dlc_manager.core.DlcPaths
import com.selladex.dlc_manager.platform.CrossPlatformRuntime
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

/**
 * The title-screen notice of the modpack, `<dlcRoot>/notice/notice.dc`: a title, an optional
 * subhead, markdown contents per language (or a URL per language to fetch them from) and how
 * often it shows. The player's "never show" choice and what was shown are kept apart, in
 * `<config>/dlc_manager/notice_state.dc`.
 */
class DlcNoticeConfig private constructor(json: JsonObject?) {
    enum class ShowFrequency { ONCE, EVERY_START, ALWAYS }

    class LocalizedText(private val values: Map<String, String>) {
        fun resolve(lang: String?): String = DlcDcConfigIO.resolveLang(values, lang) ?: ""
    }

    class Subhead(val enabled: Boolean, val text: LocalizedText)

    private val enabled: Boolean = DlcDcConfigIO.bool(json, "enabled", json != null)
    val title = LocalizedText(DlcDcConfigIO.langMap(json, "title"))
    val contents = LocalizedText(DlcDcConfigIO.langMap(json, "contents"))
    val subhead = Subhead(DlcDcConfigIO.bool(json?.getAsJsonObject("subhead"), "enabled", false),
        LocalizedText(DlcDcConfigIO.langMap(json?.getAsJsonObject("subhead"), "text")))
    private val contentUrls = DlcDcConfigIO.langMap(json, "contentUrl")
    val showFrequency: ShowFrequency = DlcDcConfigIO.string(json, "showFrequency")
        ?.let { v -> ShowFrequency.entries.firstOrNull { it.name.equals(v, ignoreCase = true) } } ?: ShowFrequency.EVERY_START
    var isNeverShow: Boolean = DlcDcConfigIO.bool(DlcDcConfigIO.read(stateFile()), "neverShow", false)

    fun isNoticeEnabled(): Boolean = enabled && (title.resolve(null).isNotBlank() || contents.resolve(null).isNotBlank() || contentUrls.isNotEmpty())

    fun getContentUrl(lang: String): String = DlcDcConfigIO.resolveLang(contentUrls, lang) ?: ""

    /**
     * The contents fetched from the language's URL (blocking), or "" without a URL or on failure.
     */
    fun resolveContents(lang: String): String {
        val url = getContentUrl(lang)
        if (url.isBlank()) return ""
        return try {
            DlcDownloadService.fetchText(url) ?: ""
        } catch (_: IOException) {
            ""
        }
    }

    /**
     * Saves the player's never-show choice.
     */
    fun save() {
        val state = DlcDcConfigIO.read(stateFile()) ?: JsonObject()
        state.addProperty("neverShow", isNeverShow)
        try {
            DlcDcConfigIO.write(stateFile(), state)
        } catch (_: IOException) {
        }
    }

    companion object {
        private var cached: DlcNoticeConfig? = null
        private var cachedStamp: String? = null

        private fun file(): Path = DlcPaths.dlcRoot().resolve("notice").resolve("notice.dc")

        internal fun stateFile(): Path = CrossPlatformRuntime.configDir().resolve("dlc_manager").resolve("notice_state.dc")

        private fun stamp(path: Path): String = try {
            path.toString() + ":" + (if (Files.exists(path)) Files.getLastModifiedTime(path).toMillis() else -1)
        } catch (_: IOException) {
            path.toString()
        }

        /**
         * The notice, read again only when one of its files changed (the screens call this every frame).
         */
        @JvmStatic
        @Synchronized
        fun load(): DlcNoticeConfig {
            val stamp = stamp(file()) + "|" + stamp(stateFile())
            cached?.takeIf { stamp == cachedStamp }?.let { return it }
            val config = DlcNoticeConfig(DlcDcConfigIO.read(file()))
            cached = config
            cachedStamp = stamp
            return config
        }
    }
}
