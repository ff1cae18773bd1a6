package com.selladex.dlc_manager.client.server

import java.util.concurrent.ConcurrentHashMap

/**
 * The last information fetched from each server, by its key.
 */
object DlcServerCache {
    private val infos = ConcurrentHashMap<String, DlcServerInfo>()

    @JvmStatic
    fun put(key: String?, info: DlcServerInfo) {
        if (key != null) infos[key] = info
    }
}
