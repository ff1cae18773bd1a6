/*
 * Builds the dlcmanager command tree on Architectury's command registration event and sends each
 * node's execution to DlcServerCommandHandlers. Only the server literal and its update,
 * updatemanager and selfupdate children are registered, so handleServerPush has no command node
 * here.
 */
package com.selladex.dlc_manager.server

import dev.architectury.event.events.common.CommandRegistrationEvent
import net.minecraft.commands.Commands

/**
 * Registers DLC Manager server-side commands.
 */
object DlcServerCommands {
    /**
     * Register server commands via Architectury.
     */
    @JvmStatic
    fun register() {
        // Each call to register adds another listener, so the tree would be registered once per
        // call.
        CommandRegistrationEvent.EVENT.register { dispatcher, _, _ ->
            dispatcher.register(
                Commands.literal("dlcmanager")
                    .then(
                        Commands.literal("server")
                            .requires { it.hasPermission(2) }
                            .executes { ctx -> DlcServerCommandHandlers.handleServerManager(ctx.source) }
                            .then(
                                Commands.literal("update")
                                    .executes { ctx -> DlcServerCommandHandlers.handleServerUpdate(ctx.source) }
                            )
                            .then(
                                Commands.literal("updatemanager")
                                    .executes { ctx -> DlcServerCommandHandlers.handleServerUpdateManager(ctx.source) }
                            )
                            .then(
                                Commands.literal("selfupdate")
                                    .executes { ctx -> DlcServerCommandHandlers.handleServerSelfUpdate(ctx.source) }
                            )
                    )
            )
        }
    }

}
