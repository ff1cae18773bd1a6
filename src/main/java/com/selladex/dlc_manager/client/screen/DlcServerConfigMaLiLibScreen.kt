/*
 * Edits a remote server's settings in the shared `DlcConfigScreen`. The save callback posts the
 * edited JSON from a background thread. The screen starts empty while another thread fetches the
 * current values. Both calls use an 8-second timeout, and their results come back to the client
 * thread through `Minecraft.execute`.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.server.DlcServerConnection
import com.selladex.dlc_manager.client.server.DlcServerEntry
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

/**
 * A server's settings, read and saved through its API.
 */
class DlcServerConfigMaLiLibScreen(parent: Screen, private val entry: DlcServerEntry) :
    DlcConfigScreen(parent, Component.translatable("dlc_manager.server.config"), { json ->
        Thread({
            // An exception counts the same as a false answer. Only a failure is reported, as a
            // toast queued on the client thread.
            val ok = try {
                DlcServerConnection.saveConfig(entry, 8000, json)
            } catch (_: Exception) {
                false
            }
            if (!ok) Minecraft.getInstance().execute {
                DlcScreenCompat.addOrUpdatePeriodicNotification(Minecraft.getInstance().toasts,
                    Component.translatable("dlc_manager.server.config"), Component.translatable("dlc_manager.server.apply_failed"))
            }
        }, "dlc-server-config-save").start()
    }, null) {
    init {
        Thread({
            val loaded = try {
                DlcServerConnection.fetchConfig(entry, 8000)
            } catch (_: Exception) {
                null
            }
            // `values` is set even when the fetch failed and gave null. The widgets are rebuilt
            // only if this screen is still the one shown.
            Minecraft.getInstance().execute {
                values = loaded
                if (Minecraft.getInstance().screen === this) rebuildWidgets()
            }
        }, "dlc-server-config-load").start()
    }
}
