/*
 * Reads every link `.dc` in the redirect folder, in sorted path order, into entries whose texts
 * are looked up per language only when asked for. A file that cannot be read is skipped instead of
 * failing the load, and a missing folder or a listing error gives an empty list.
 */
package com.selladex.dlc_manager.client.remote

import com.selladex.dlc_manager.core.DlcDcConfigIO
import com.selladex.dlc_manager.core.DlcDcFormatUtil
import com.selladex.dlc_manager.core.DlcPaths
import java.io.IOException
import java.nio.file.Files

/**
 * A link row of the manager: `<dlcRoot>/redirect/<name>.dc` with "url", and "names", "tips" and
 * "notice" per language.
 */
class DlcRedirectEntry(
    val redirectUrl: String?,
    private val names: Map<String, String>,
    private val tips: Map<String, String>,
    private val notices: Map<String, String>
) {
    /**
     * When the language lookup gives nothing, the row shows its url instead. The result is null
     * only when both are absent.
     */
    fun resolveDisplayName(lang: String?): String? = DlcDcConfigIO.resolveLang(names, lang) ?: redirectUrl

    fun resolveTip(lang: String?): String? = DlcDcConfigIO.resolveLang(tips, lang)

    fun resolveNotice(lang: String?): String? = DlcDcConfigIO.resolveLang(notices, lang)

    companion object {
        @JvmStatic
        fun loadAll(): List<DlcRedirectEntry> {
            val dir = DlcPaths.dlcRoot().resolve("redirect")
            if (!Files.isDirectory(dir)) return emptyList()
            val files = try {
                // Only names that pass isDcName are kept, and sorting fixes the order of the rows.
                Files.list(dir).use { s -> s.filter { DlcDcFormatUtil.isDcName(it.fileName.toString()) }.sorted().toList() }
            } catch (_: IOException) {
                return emptyList()
            }
            return files.mapNotNull { DlcDcConfigIO.read(it) }.map {
                DlcRedirectEntry(DlcDcConfigIO.string(it, "url"), DlcDcConfigIO.langMap(it, "names"),
                    DlcDcConfigIO.langMap(it, "tips"), DlcDcConfigIO.langMap(it, "notice"))
            }
        }
    }
}
