package com.selladex.dlc_manager.client.pack

import com.google.gson.JsonObject
import com.selladex.dlc_manager.client.update.DlcUpdatePackage
import com.selladex.dlc_manager.core.DlcDcConfigIO
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

/**
 * The pack manager's order, front first (`order.dc`): the front pack is installed last, so its
 * files win.
 */
object DlcPackOrder {
    @JvmStatic
    fun load(file: Path): List<String>? {
        if (!Files.exists(file)) return null
        return DlcDcConfigIO.stringList(DlcDcConfigIO.read(file), "order")
    }

    @JvmStatic
    fun save(file: Path, order: List<String>) {
        val obj = JsonObject()
        obj.add("order", DlcUpdatePackage.toArray(order))
        try {
            DlcDcConfigIO.write(file, obj)
        } catch (_: IOException) {
        }
    }
}
