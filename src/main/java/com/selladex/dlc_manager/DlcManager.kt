/*
 * Mod entry point whose constructor starts platform services, the core bootstrap, the client
 * entrypoint on this mod's event bus, world sync and server commands, in that order.
 */
package com.selladex.dlc_manager

import com.selladex.dlc_manager.bootstrap.DlcBootstrap
import com.selladex.dlc_manager.platform.neoforge.NeoForgePlatformServices
import com.selladex.dlc_manager.server.DlcServerCommands
import com.selladex.dlc_manager.world.DlcWorldSync
import net.neoforged.bus.api.IEventBus
import net.neoforged.fml.ModLoadingContext
import net.neoforged.fml.common.Mod

@Mod(DlcManager.MOD_ID)
class DlcManager {
  companion object {
    const val MOD_ID = "dlc_manager"
  }

  init {
    NeoForgePlatformServices.init()
    DlcBootstrap.initializeCore()
    // The active container's event bus is asserted non-null and passed with the IEventBus class to
    // the client entrypoint.
    val modBus = ModLoadingContext.get().activeContainer.eventBus!!
    DlcBootstrap.initializeClientEntrypoint(IEventBus::class.java, modBus)
    DlcWorldSync.register()
    DlcServerCommands.register()
  }
}
