package com.selladex.dlc_manager.client.update

import com.google.gson.JsonObject
import com.selladex.dlc_manager.core.DlcDcConfigIO

/**
 * One applied update as the history keeps it: the versions it went from and to, its changelog,
 * and what it changed (the files it added, and the folder holding the files it replaced or
 * deleted), so that a rollback can undo it.
 */
class DlcUpdateMeta(
    val baseOld: String?,
    val dlcOld: String?,
    val baseNew: String?,
    val dlcNew: String?,
    private val changelog: Map<String, String>,
    val added: List<String> = emptyList(),
    val backedUp: List<String> = emptyList()
) {
    fun resolveChangelog(lang: String?): String? = DlcDcConfigIO.resolveLang(changelog, lang)

    fun toJson(): JsonObject {
        val obj = JsonObject()
        obj.addProperty("baseOld", baseOld)
        obj.addProperty("dlcOld", dlcOld)
        obj.addProperty("baseNew", baseNew)
        obj.addProperty("dlcNew", dlcNew)
        val log = JsonObject()
        changelog.forEach { (k, v) -> log.addProperty(k, v) }
        obj.add("changelog", log)
        obj.add("added", DlcUpdatePackage.toArray(added))
        obj.add("backedUp", DlcUpdatePackage.toArray(backedUp))
        return obj
    }

    companion object {
        @JvmStatic
        fun fromJson(obj: JsonObject): DlcUpdateMeta = DlcUpdateMeta(
            DlcDcConfigIO.string(obj, "baseOld"), DlcDcConfigIO.string(obj, "dlcOld"),
            DlcDcConfigIO.string(obj, "baseNew"), DlcDcConfigIO.string(obj, "dlcNew"),
            DlcDcConfigIO.langMap(obj, "changelog"),
            DlcDcConfigIO.stringList(obj, "added"), DlcDcConfigIO.stringList(obj, "backedUp")
        )
    }
}
