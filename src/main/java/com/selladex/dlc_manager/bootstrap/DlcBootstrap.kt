package com.selladex.dlc_manager.bootstrap

import com.selladex.dlc_manager.core.DlcConfig
import net.neoforged.fml.loading.FMLEnvironment

/**
 * Start-up steps shared by both sides, and the client entry point, which is looked up by name so
 * that a dedicated server never loads client classes.
 */
object DlcBootstrap {
    private const val CLIENT_ENTRY = "com.selladex.dlc_manager.DlcManagerClient"

    @JvmStatic
    fun initializeCore() {
        DlcConfig.load()
    }

    @JvmStatic
    fun <T> initializeClientEntrypoint(busType: Class<T>, modBus: T) {
        if (!FMLEnvironment.dist.isClient) {
            return
        }
        Class.forName(CLIENT_ENTRY).getMethod("init", busType).invoke(null, modBus)
    }
}
