package com.selladex.dlc_manager.client.screen

import net.minecraft.client.gui.screens.Screen

/**
 * Asks a screen with a scrolled list to keep its position before another screen opens over it.
 */
object DlcReturnPositionHost {
    @JvmStatic
    fun remember(screen: Screen?) {
        (screen as? DlcMaLiLibScreen)?.rememberListScroll()
    }
}
