/*
 * Sets the server's status description to its first-seen MOTD followed by the installed version
 * key in brackets, e.g. "My server [key]". start launches a single daemon timer that reapplies
 * this every minute on the server thread, but the timer does nothing until updateServerStatus has
 * stored a server. stop ends the timer and forgets the server.
 */
package com.selladex.dlc_manager.server

import com.selladex.dlc_manager.client.update.DlcUpdateService
import com.selladex.dlc_manager.client.update.DlcUpdateVersion
import com.selladex.dlc_manager.core.DlcPaths
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import net.minecraft.network.chat.Component
import net.minecraft.server.MinecraftServer

/**
 * Shows the installed modpack version in the server's status line (its MOTD), and keeps it
 * current while the server runs.
 */
object DlcServerService {
    private var server: MinecraftServer? = null
    private var baseMotd: String? = null
    private var timer: ScheduledExecutorService? = null

    @JvmStatic
    fun updateServerStatus(server: MinecraftServer) {
        this.server = server
        // The MOTD is captured on the first call only, so every refresh rebuilds the text from
        // that same base.
        val motd = baseMotd ?: server.motd.also { baseMotd = it }
        val version = DlcUpdateVersion.load(DlcPaths.dlcRoot())
        DlcServerCompat.setStatusDescription(server, Component.literal(motd + " [" + DlcUpdateService.versionKey(version.base, version.dlc) + "]"))
    }

    @JvmStatic
    @Synchronized
    fun start() {
        if (timer != null) return
        timer = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "dlc-server-status").apply { isDaemon = true } }.also {
            // The first run comes one minute after start, and execute moves each refresh onto the
            // server's own thread.
            it.scheduleAtFixedRate({ server?.let { s -> s.execute { updateServerStatus(s) } } }, 1, 1, TimeUnit.MINUTES)
        }
    }

    @JvmStatic
    @Synchronized
    fun stop() {
        timer?.shutdownNow()
        timer = null
        server = null
    }
}
