package com.selladex.dlc_manager.client.preset

import com.google.gson.JsonObject
import com.selladex.dlc_manager.core.DlcDcConfigIO

/**
 * A preset, `<dlcRoot>/preset/<name>.dc`: the DLC items (by identifier) it turns on, the ones it
 * conflicts with, its name and tip per language, and whether turning it on needs the alarm
 * confirmation.
 */
class DlcPresetEntry(json: JsonObject, fallbackId: String) {
    val id: String? = DlcDcConfigIO.string(json, "id") ?: fallbackId
    val enable: List<String?> = DlcDcConfigIO.stringList(json, "enable")
    val conflicts: List<String?> = DlcDcConfigIO.stringList(json, "conflicts")
    private val names = DlcDcConfigIO.langMap(json, "names")
    private val tips = DlcDcConfigIO.langMap(json, "tips")
    private val alarm = DlcDcConfigIO.bool(json, "alarm", false)

    fun resolveDisplayName(lang: String?): String? = DlcDcConfigIO.resolveLang(names, lang) ?: id

    fun resolveTip(lang: String?): String? = DlcDcConfigIO.resolveLang(tips, lang)

    fun isAlarm(): Boolean = alarm
}
