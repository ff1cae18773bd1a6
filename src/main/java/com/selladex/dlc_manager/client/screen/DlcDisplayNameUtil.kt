package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.core.DlcDcConfigIO
import com.selladex.dlc_manager.core.DlcItem
import com.selladex.dlc_manager.core.DlcRuntimeState
import com.selladex.dlc_manager.platform.CrossPlatformRuntime

/**
 * The name shown for an item: its name in the current language, else its identifier, else its
 * file name.
 */
object DlcDisplayNameUtil {
    @JvmStatic
    fun resolveDisplayName(item: DlcItem): String =
        DlcDcConfigIO.resolveLang(item.displayNames, CrossPlatformRuntime.languageCode())
            ?: item.identifier
            ?: item.sourcePath?.fileName?.toString()
            ?: item.id

    /**
     * For an identifier: the known item's name, else the identifier itself.
     */
    @JvmStatic
    fun resolveDisplayName(identifier: String?): String {
        val item = DlcRuntimeState.getItemByIdentifier(identifier) ?: return identifier ?: ""
        return resolveDisplayName(item)
    }
}
