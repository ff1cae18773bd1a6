package com.selladex.dlc_manager.client.server

/**
 * A saved server: where its DLC Manager API listens, its password, and its RCON port and
 * password (a port of 0 or less is unset).
 */
class DlcServerEntry {
    var name: String? = null
    var host: String? = null
    var port: Int = 0
    var password: String? = null
    var useTcp: Boolean = true
    var rconPort: Int = 0
    var rconPassword: String? = null

    /**
     * "host:port", which identifies the server in the list and the cache.
     */
    val key: String
        get() = (host ?: "").trim() + ":" + port

    val displayName: String
        get() = name?.takeIf { it.isNotBlank() } ?: key
}
