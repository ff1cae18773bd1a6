/*
 * Implements the actions behind the dlcmanager server subcommands. Every handler first requires a
 * dedicated server and then the server-support config option; if either fails it sends a failure
 * message and returns 0. The update and self-update handlers reply at once, run their work on
 * CompletableFuture's common pool and send the outcome back through execute, which queues it on
 * the server thread. For those two handlers a return of 1 only means the job was started. The
 * update-manager handler checks synchronously, and push always fails once it passes the gates.
 */
package com.selladex.dlc_manager.server

import com.selladex.dlc_manager.client.selfupdate.DlcSelfUpdateService
import com.selladex.dlc_manager.client.update.DlcUpdateService
import com.selladex.dlc_manager.core.DlcConfig

import java.util.concurrent.CompletableFuture

import net.minecraft.commands.CommandSourceStack
import net.minecraft.network.chat.Component

/**
 * Server command handlers.
 */
object DlcServerCommandHandlers {
    /**
     * Only sends a hint message and opens nothing.
     */
    @JvmStatic
    fun handleServerManager(source: CommandSourceStack): Int {
        if (!isDedicatedServer(source)) {
            sendFailure(source, Component.translatable("dlc_manager.server.command_dedicated_only"))
            return 0
        }
        if (!isServerSupportEnabled(source)) {
            return 0
        }
        sendSuccess(source, Component.translatable("dlc_manager.server.command_open_hint"))
        return 1
    }

    @JvmStatic
    fun handleServerUpdate(source: CommandSourceStack): Int {
        if (!isDedicatedServer(source)) {
            sendFailure(source, Component.translatable("dlc_manager.server.command_dedicated_only"))
            return 0
        }
        if (!isServerSupportEnabled(source)) {
            return 0
        }

        // This reply goes out before the background work starts, and the outcome arrives later as
        // separate messages.
        sendSuccess(source, Component.translatable("dlc_manager.update.applying"))
        CompletableFuture.runAsync {
            // Runs on a common-pool worker, so every message below is wrapped in execute to reach
            // the server thread.
            val check = DlcUpdateService.checkForUpdates()
            if (!check.hasUpdates()) {
                execute(source) { sendSuccess(source, Component.translatable("dlc_manager.update.no_updates")) }
                return@runAsync
            }

            // A null result falls through to the generic failed message, as does any result that
            // is neither success nor missing.
            val result = DlcUpdateService.applyUpdates(check.updates, false)
            if (result != null && result.isSuccess) {
                execute(source) {
                    sendSuccess(source, Component.translatable("dlc_manager.update.success"))
                    sendSuccess(source, Component.translatable("dlc_manager.update.restart"))
                }
            } else if (result != null && result.isMissing) {
                execute(source) {
                    sendFailure(source, Component.translatable("dlc_manager.update.missing_title"))
                }
            } else {
                execute(source) {
                    sendFailure(source, Component.translatable("dlc_manager.update.failed"))
                }
            }
        }

        return 1
    }

    @JvmStatic
    fun handleServerUpdateManager(source: CommandSourceStack): Int {
        if (!isDedicatedServer(source)) {
            sendFailure(source, Component.translatable("dlc_manager.server.command_dedicated_only"))
            return 0
        }
        if (!isServerSupportEnabled(source)) {
            return 0
        }

        if (!DlcConfig.isUpdateManagerOn()) {
            sendFailure(source, Component.translatable("dlc_manager.update.manager_disabled"))
            return 0
        }

        // The check runs on the thread that executed the command, so the command does not return
        // until it completes.
        val check = DlcUpdateService.checkForUpdates()
        if (!check.hasUpdates()) {
            sendSuccess(source, Component.translatable("dlc_manager.update.no_updates"))
            // Returning 0 here makes the command report no success when there is nothing to
            // update.
            return 0
        }

        // The update list is nullable, so the count falls back to 0 instead of throwing.
        val count = check.updates?.size ?: 0
        sendSuccess(source, Component.translatable("dlc_manager.server.command_update_list", count))
        return 1
    }

    @JvmStatic
    fun handleServerSelfUpdate(source: CommandSourceStack): Int {
        if (!isDedicatedServer(source)) {
            sendFailure(source, Component.translatable("dlc_manager.server.command_dedicated_only"))
            return 0
        }
        if (!isServerSupportEnabled(source)) {
            return 0
        }

        sendSuccess(source, Component.translatable("dlc_manager.self_update.checking"))
        CompletableFuture.runAsync {
            val result = DlcSelfUpdateService.checkForUpdate()
            if (!result.hasUpdate) {
                execute(source) { sendSuccess(source, Component.translatable("dlc_manager.self_update.none")) }
                return@runAsync
            }

            // The download also runs on the worker thread, and the success message only asks for a
            // restart.
            val download = DlcSelfUpdateService.downloadUpdate(result)
            if (download.success) {
                execute(source) { sendSuccess(source, Component.translatable("dlc_manager.self_update.restart")) }
            } else {
                execute(source) { sendFailure(source, Component.translatable("dlc_manager.self_update.failed")) }
            }
        }
        return 1
    }

    @JvmStatic
    fun handleServerPush(source: CommandSourceStack): Int {
        if (!isDedicatedServer(source)) {
            sendFailure(source, Component.translatable("dlc_manager.server.command_dedicated_only"))
            return 0
        }
        if (!isServerSupportEnabled(source)) {
            return 0
        }

        // Push passes both gates and then always fails with 0.
        sendFailure(source, Component.translatable("dlc_manager.server.command_push_unavailable"))
        return 0
    }

    /**
     * A null source or a source with no server counts as not dedicated.
     */
    private fun isDedicatedServer(source: CommandSourceStack?): Boolean {
        if (source == null) return false
        val server = source.server
        return server != null && server.isDedicatedServer()
    }

    /**
     * Sends the failure message itself, so callers only need to return 0.
     */
    private fun isServerSupportEnabled(source: CommandSourceStack): Boolean {
        if (!DlcConfig.isServerSupportOnServer()) {
            sendFailure(source, Component.translatable("dlc_manager.server.command_disabled"))
            return false
        }
        return true
    }

    /**
     * With a server, the runnable is queued on the server's executor. Without one it runs
     * immediately on the calling thread, which for the async handlers is the worker thread.
     */
    private fun execute(source: CommandSourceStack, runnable: Runnable) {
        val server = source.server
        if (server != null) {
            server.execute(runnable)
        } else {
            runnable.run()
        }
    }

    private fun sendSuccess(source: CommandSourceStack, message: Component) {
        // The false argument keeps the message from being broadcast to other operators.
        source.sendSuccess({ message }, false)
    }

    private fun sendFailure(source: CommandSourceStack, message: Component) {
        source.sendFailure(message)
    }
}
