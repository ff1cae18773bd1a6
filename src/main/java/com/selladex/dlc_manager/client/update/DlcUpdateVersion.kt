/*
 * Loads and saves the installed version as three string properties of one JSON object per DLC
 * root; DlcUpdateService reads it to build chains and writes it after each applied package and
 * after a rollback.
 */
package com.selladex.dlc_manager.client.update

import com.google.gson.JsonObject
import com.selladex.dlc_manager.core.DlcDcConfigIO
import java.io.IOException
import java.nio.file.Path

/**
 * The installed base and DLC versions ("1.0.0" until an update says otherwise) and the version
 * whose changelog was last shown, kept in `<dlcRoot>/update/version.dc`.
 */
class DlcUpdateVersion(var base: String?, var dlc: String?, var changelogShown: String?) {
    /**
     * Write errors are ignored and the caller is not told.
     */
    fun save(dlcRoot: Path) {
        val obj = JsonObject()
        obj.addProperty("base", base)
        obj.addProperty("dlc", dlc)
        obj.addProperty("changelogShown", changelogShown)
        try {
            DlcDcConfigIO.write(file(dlcRoot), obj)
        } catch (_: IOException) {
        }
    }

    companion object {
        const val DEFAULT_VERSION = "1.0.0"

        private fun file(dlcRoot: Path): Path = dlcRoot.resolve("update").resolve("version.dc")

        @JvmStatic
        fun load(dlcRoot: Path): DlcUpdateVersion {
            val dc = DlcDcConfigIO.read(file(dlcRoot))
            return DlcUpdateVersion(
                DlcDcConfigIO.string(dc, "base") ?: DEFAULT_VERSION,
                DlcDcConfigIO.string(dc, "dlc") ?: DEFAULT_VERSION,
                DlcDcConfigIO.string(dc, "changelogShown")
            )
        }
    }
}
