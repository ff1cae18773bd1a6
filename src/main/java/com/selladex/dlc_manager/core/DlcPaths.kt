/*
 * Forwards the game directory from the platform runtime and the DLC root from DlcConfig.
 */
package com.selladex.dlc_manager.core

import com.selladex.dlc_manager.platform.CrossPlatformRuntime
import java.nio.file.Path

object DlcPaths {
    @JvmStatic
    fun gameDir(): Path = CrossPlatformRuntime.gameDir()

    @JvmStatic
    fun dlcRoot(): Path = DlcConfig.getDlcRoot()
}
