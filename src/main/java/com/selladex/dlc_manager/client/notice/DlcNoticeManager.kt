/*
 * Fetches a notice config from DlcNoticeRuntime. When one is returned, it replaces the current
 * Minecraft screen with a DlcNoticeScreen that wraps the given parent.
 */
package com.selladex.dlc_manager.client.notice

import com.selladex.dlc_manager.client.screen.DlcNoticeScreen
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.Screen

object DlcNoticeManager {
    @JvmStatic
    fun showFromTitle(parent: Screen?): Boolean {
        // A null config leaves the current screen alone and returns false. The three entry points
        // differ only in which DlcNoticeRuntime call supplies the config.
        val config = DlcNoticeRuntime.consumeTitleNoticeConfig() ?: return false
        return openNotice(parent, config)
    }

    @JvmStatic
    fun tryShowFromManager(parent: Screen?): Boolean {
        val config = DlcNoticeRuntime.consumeManagerNoticeConfig() ?: return false
        return openNotice(parent, config)
    }

    @JvmStatic
    fun forceShow(parent: Screen?): Boolean {
        val config = DlcNoticeRuntime.forceNoticeConfig() ?: return false
        return openNotice(parent, config)
    }

    @JvmStatic
    fun isNoticeEnabled(): Boolean {
        return DlcNoticeRuntime.isNoticeEnabled()
    }

    /**
     * Always returns true, so each public method's result only tells whether a config was
     * available.
     */
    private fun openNotice(parent: Screen?, config: DlcNoticeConfig): Boolean {
        Minecraft.getInstance().setScreen(DlcNoticeScreen(parent, config))
        return true
    }
}
