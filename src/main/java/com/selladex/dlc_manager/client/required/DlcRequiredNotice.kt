/*
 * Loads the descriptions for the required lists from one notice `.dc` file. It resolves them
 * against the game's current language each time they are asked for.
 */
package com.selladex.dlc_manager.client.required

import com.selladex.dlc_manager.core.DlcDcConfigIO
import com.selladex.dlc_manager.core.DlcPaths
import com.selladex.dlc_manager.platform.CrossPlatformRuntime

/**
 * The texts shown above the required lists: `<dlcRoot>/notice/required.dc` with "manageDesc" and
 * "downloadDesc" per language.
 */
class DlcRequiredNotice private constructor(
    private val manageDesc: Map<String, String>,
    private val downloadDesc: Map<String, String>
) {
    fun resolveManageDesc(): String? = DlcDcConfigIO.resolveLang(manageDesc, CrossPlatformRuntime.languageCode())

    fun resolveDownloadDesc(): String? = DlcDcConfigIO.resolveLang(downloadDesc, CrossPlatformRuntime.languageCode())

    companion object {
        @JvmStatic
        fun load(): DlcRequiredNotice {
            // The file is read again on every call to load. The read result goes to langMap as it
            // is, even when read gives null.
            val dc = DlcDcConfigIO.read(DlcPaths.dlcRoot().resolve("notice").resolve("required.dc"))
            return DlcRequiredNotice(DlcDcConfigIO.langMap(dc, "manageDesc"), DlcDcConfigIO.langMap(dc, "downloadDesc"))
        }
    }
}
