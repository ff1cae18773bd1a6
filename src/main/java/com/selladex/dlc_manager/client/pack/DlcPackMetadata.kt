package com.selladex.dlc_manager.client.pack

import com.google.gson.JsonObject
import com.selladex.dlc_manager.core.DlcDcConfigIO
import net.minecraft.network.chat.Component

/**
 * A DLC pack's `pack.dc`: its identifier and version, names and descriptions per language,
 * authors, links ("homepage", "issue", "sponsor"), the game versions ("base" versions) it works
 * with, the packs it needs, and the DLC items and presets it turns on or off.
 */
class DlcPackMetadata(json: JsonObject) {
    val identifier: String = DlcDcConfigIO.string(json, "identifier") ?: ""
    val version: String = DlcDcConfigIO.string(json, "version") ?: "1.0.0"
    val authors: List<String> = DlcDcConfigIO.stringList(json, "authors")
    val links: Map<String, String> = DlcDcConfigIO.langMap(json, "links")
    val compatibleBaseVersions: List<String> = DlcDcConfigIO.stringList(json, "baseVersions")
    val dependencies: List<String> = DlcDcConfigIO.stringList(json, "dependencies")
    val enableDlc: List<String> = DlcDcConfigIO.stringList(json, "enableDlc")
    val disableDlc: List<String> = DlcDcConfigIO.stringList(json, "disableDlc")
    val enablePresets: List<String> = DlcDcConfigIO.stringList(json, "enablePresets")
    val disablePresets: List<String> = DlcDcConfigIO.stringList(json, "disablePresets")
    private val names = DlcDcConfigIO.langMap(json, "names")
    private val descriptions = DlcDcConfigIO.langMap(json, "descriptions")

    fun displayNameComponent(lang: String): Component = Component.literal(DlcDcConfigIO.resolveLang(names, lang) ?: identifier)

    fun descriptionComponent(lang: String): Component = Component.literal(DlcDcConfigIO.resolveLang(descriptions, lang) ?: "")

    companion object {
        /**
         * Compares dotted versions part by part, numbers by value ("1.10" > "1.9"); above 0 when
         * [a] is newer.
         */
        @JvmStatic
        fun compareVersionStrings(a: String, b: String): Int {
            val pa = a.trim().split('.', '-', '+')
            val pb = b.trim().split('.', '-', '+')
            for (i in 0 until maxOf(pa.size, pb.size)) {
                val x = pa.getOrElse(i) { "0" }
                val y = pb.getOrElse(i) { "0" }
                val nx = x.toLongOrNull()
                val ny = y.toLongOrNull()
                val c = if (nx != null && ny != null) nx.compareTo(ny) else x.compareTo(y)
                if (c != 0) return c
            }
            return 0
        }
    }
}
