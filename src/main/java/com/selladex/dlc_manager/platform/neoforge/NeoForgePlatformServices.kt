package com.selladex.dlc_manager.platform.neoforge

import com.selladex.dlc_manager.platform.CrossPlatformRuntime
import net.minecraft.client.Minecraft
import net.neoforged.fml.loading.FMLEnvironment
import net.neoforged.fml.loading.FMLPaths

/**
 * NeoForge's side of [CrossPlatformRuntime]: the game directory from the loader, and on the
 * client the language and player from Minecraft. The dedicated server never touches client
 * classes and answers "en_us" with no player.
 */
object NeoForgePlatformServices {
    @JvmStatic
    fun init() {
        val gameDir = FMLPaths.GAMEDIR.get()
        if (FMLEnvironment.dist.isClient) {
            CrossPlatformRuntime.install(gameDir, ClientAccess::languageCode, ClientAccess::player)
        } else {
            CrossPlatformRuntime.install(gameDir, { "en_us" }, { null to null })
        }
    }

    private object ClientAccess {
        fun languageCode(): String = Minecraft.getInstance().options.languageCode

        fun player(): Pair<String?, String?> {
            val profile = Minecraft.getInstance().player?.gameProfile ?: return null to null
            return profile.name to profile.id?.toString()
        }
    }
}
