package com.selladex.dlc_manager.core

/**
 * Names of the mod's `.dc` files: a content file's sidecar is its name plus ".dc".
 */
object DlcDcFormatUtil {
    const val EXTENSION = ".dc"

    @JvmStatic
    fun isDcName(name: String): Boolean = name.endsWith(EXTENSION, ignoreCase = true)

    @JvmStatic
    fun stripConfigExtension(name: String): String = if (isDcName(name)) name.dropLast(EXTENSION.length) else name
}
