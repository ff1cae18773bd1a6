/*
 * Keeps the saved servers and the last selected key in memory. It fills them from the config file
 * through load and writes them back through save. The getters and setters only touch memory, so
 * changes are lost unless save runs afterwards.
 */
package com.selladex.dlc_manager.client.server

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.selladex.dlc_manager.core.DlcDcConfigIO
import com.selladex.dlc_manager.platform.CrossPlatformRuntime
import java.io.IOException
import java.nio.file.Path

/**
 * The saved servers and the one last selected, in `<config>/dlc_manager/servers.dc`.
 */
object DlcServerList {
    private val GSON = Gson()
    private var entries: List<DlcServerEntry> = emptyList()
    private var lastSelectedKey: String? = null

    private fun file(): Path = CrossPlatformRuntime.configDir().resolve("dlc_manager").resolve("servers.dc")

    @JvmStatic
    fun load() {
        val obj = DlcDcConfigIO.read(file())
        // A missing file, or a file with no "servers" array, leaves an empty list.
        entries = obj?.getAsJsonArray("servers")?.map { GSON.fromJson(it, DlcServerEntry::class.java) }.orEmpty()
        lastSelectedKey = DlcDcConfigIO.string(obj, "lastSelected")
    }

    @JvmStatic
    fun getEntries(): List<DlcServerEntry> = entries

    @JvmStatic
    fun setEntries(list: List<DlcServerEntry>) {
        // Copies the list, so later changes to the caller's list do not reach the stored entries.
        entries = ArrayList(list)
    }

    @JvmStatic
    fun getLastSelectedKey(): String? = lastSelectedKey

    @JvmStatic
    fun setLastSelectedKey(key: String?) {
        lastSelectedKey = key
    }

    @JvmStatic
    fun save() {
        val obj = JsonObject()
        obj.add("servers", GSON.toJsonTree(entries))
        obj.addProperty("lastSelected", lastSelectedKey)
        // A failed write is swallowed, so save gives no sign of failure and memory keeps the
        // unsaved state.
        try {
            DlcDcConfigIO.write(file(), obj)
        } catch (_: IOException) {
        }
    }
}
