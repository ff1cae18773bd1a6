/*
 * Wraps two MinecraftServer operations behind null checks, returning false for missing input and
 * true once the call has been made.
 */
package com.selladex.dlc_manager.server

import net.minecraft.network.chat.Component
import net.minecraft.server.MinecraftServer

/**
 * Compatibility helpers for dedicated-server operations.
 */
object DlcServerCompat {
    @JvmStatic
    fun executeCommand(server: MinecraftServer?, command: String?): Boolean {
        if (server == null || command == null || command.isBlank()) {
            return false
        }
        val source = server.createCommandSourceStack()
        // True only means the command was dispatched, not how it turned out.
        server.commands.performPrefixedCommand(source, command)
        return true
    }

    @JvmStatic
    fun setStatusDescription(server: MinecraftServer?, description: Component?): Boolean {
        if (server == null || description == null) {
            return false
        }
        // Converting the component to a string drops its styling.
        server.setMotd(description.string)
        return true
    }
}
