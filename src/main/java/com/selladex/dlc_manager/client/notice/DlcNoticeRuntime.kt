package com.selladex.dlc_manager.client.notice

import com.google.gson.JsonObject
import com.selladex.dlc_manager.core.DlcDcConfigIO
import java.io.IOException

/**
 * Which notice to show where: the title screen and the manager each show it once a session
 * ([DlcNoticeConfig.ShowFrequency.EVERY_START]), only the first time ever (ONCE) or every time
 * (ALWAYS), and never once the player chose "never show"; the notice button always shows it.
 */
object DlcNoticeRuntime {
    private var titleShown = false
    private var managerShown = false

    @JvmStatic
    fun isNoticeEnabled(): Boolean = DlcNoticeConfig.load().isNoticeEnabled()

    @JvmStatic
    @Synchronized
    fun consumeTitleNoticeConfig(): DlcNoticeConfig? {
        val config = due(titleShown) ?: return null
        titleShown = true
        return config
    }

    @JvmStatic
    @Synchronized
    fun consumeManagerNoticeConfig(): DlcNoticeConfig? {
        val config = due(managerShown) ?: return null
        managerShown = true
        return config
    }

    @JvmStatic
    fun forceNoticeConfig(): DlcNoticeConfig? = DlcNoticeConfig.load().takeIf { it.isNoticeEnabled() }

    private fun due(shownThisSession: Boolean): DlcNoticeConfig? {
        val config = DlcNoticeConfig.load()
        if (!config.isNoticeEnabled() || config.isNeverShow) return null
        when (config.showFrequency) {
            DlcNoticeConfig.ShowFrequency.ALWAYS -> {}
            DlcNoticeConfig.ShowFrequency.EVERY_START -> if (shownThisSession) return null
            DlcNoticeConfig.ShowFrequency.ONCE -> {
                val state = DlcDcConfigIO.read(DlcNoticeConfig.stateFile()) ?: JsonObject()
                if (DlcDcConfigIO.bool(state, "shownOnce", false)) return null
                state.addProperty("shownOnce", true)
                try {
                    DlcDcConfigIO.write(DlcNoticeConfig.stateFile(), state)
                } catch (_: IOException) {
                }
            }
        }
        return config
    }
}
