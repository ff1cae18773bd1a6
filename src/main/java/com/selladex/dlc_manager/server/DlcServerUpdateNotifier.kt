/*
 * Tells operators who join a dedicated server that a DLC Manager self-update is available. The
 * first qualifying join starts a single background check and caches its result in lastResult. That
 * player is messaged from the server thread if an update exists, and later qualifying joins read
 * the cache. The check never runs again for the lifetime of this object.
 */
package com.selladex.dlc_manager.server

import com.selladex.dlc_manager.client.selfupdate.DlcSelfUpdateService
import com.selladex.dlc_manager.core.DlcConfig

import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicBoolean

import net.minecraft.network.chat.Component
import net.minecraft.server.level.ServerPlayer

/**
 * Server-side notifier for DLC Manager self updates.
 */
object DlcServerUpdateNotifier {
    /**
     * Becomes true once the first check is claimed and is never reset.
     */
    private val checked = AtomicBoolean(false)

    @Volatile
    private var lastResult: DlcSelfUpdateService.SelfUpdateResult? = null

    @JvmStatic
    fun onPlayerJoin(player: ServerPlayer?) {
        if (!DlcConfig.isServerSupportOnServer()) {
            return
        }
        if (player == null || !player.hasPermissions(2)) {
            return
        }
        if (!DlcConfig.isSelfUpdateAutoCheckOn()) {
            return
        }
        val server = player.server
        if (server == null || !server.isDedicatedServer()) {
            return
        }

        // A join that arrives while the first check is still running finds lastResult null and
        // gets no message.
        if (checked.get()) {
            sendIfUpdate(player)
            return
        }
        // When two joins race past the get, compareAndSet lets only one of them start the check.
        if (!checked.compareAndSet(false, true)) {
            sendIfUpdate(player)
            return
        }

        CompletableFuture.runAsync {
            val result = DlcSelfUpdateService.checkForUpdate()
            lastResult = result
            if (result.hasUpdate) {
                // The message is queued on the server thread because the player is touched there,
                // not on the worker.
                server.execute { sendIfUpdate(player) }
            }
        }
    }

    private fun sendIfUpdate(player: ServerPlayer) {
        val result = lastResult
        if (result == null || !result.hasUpdate) {
            return
        }
        val current = result.currentVersion ?: ""
        val latest = result.latestVersion ?: ""
        player.sendSystemMessage(
            Component.translatable("dlc_manager.server.self_update_available", current, latest)
        )
    }
}
