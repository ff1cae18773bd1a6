/*
 * A static facade over DlcRemoteRuntime in which most members forward directly. tryShowFromManager
 * is the exception: it turns a non-empty list of missing DlcRemoteEntry items into a
 * DlcRemoteDownloadScreen.
 */
package com.selladex.dlc_manager.client.remote

import com.selladex.dlc_manager.client.screen.DlcRemoteDownloadScreen
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.Screen

object DlcRemoteManager {
    @JvmStatic
    fun tryShowFromManager(parent: Screen?): Boolean {
        val missing = DlcRemoteRuntime.pollMissingForManagerPrompt()
        // An empty poll result means no prompt, so the screen is not touched and false is
        // returned.
        if (missing.isEmpty()) {
            return false
        }
        // The polled list is handed to the download screen as returned, together with the parent
        // screen.
        Minecraft.getInstance().setScreen(DlcRemoteDownloadScreen(parent, missing))
        return true
    }

    @JvmStatic
    fun hasMissing(): Boolean = DlcRemoteRuntime.hasMissing()

    @JvmStatic
    fun hasMissingDlcPacks(): Boolean = DlcRemoteRuntime.hasMissingDlcPacks()

    @JvmStatic
    fun collectMissing(): List<DlcRemoteEntry> = DlcRemoteRuntime.collectMissing()

    @JvmStatic
    fun collectMissingDlcPacks(): List<DlcRemoteEntry> = DlcRemoteRuntime.collectMissingDlcPacks()

    @JvmStatic
    fun updateFileNameKey(entry: DlcRemoteEntry?, fileName: String?) {
        DlcRemoteRuntime.updateFileNameKey(entry, fileName)
    }
}
