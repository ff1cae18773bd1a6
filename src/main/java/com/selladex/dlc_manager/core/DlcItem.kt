package com.selladex.dlc_manager.core

import java.nio.file.Path

/**
 * One piece of DLC content: a file or folder under a type folder of the DLC root, described by
 * its `.dc` sidecar. [id] is its path under the DLC root and keys its saved state; [identifier]
 * is the name that dependencies and conflicts refer to.
 */
class DlcItem(
    val id: String,
    val type: DlcType,
    val sourcePath: Path?,
    val folder: String,
    val identifier: String?,
    val displayNames: Map<String, String>,
    val tooltips: Map<String, String>,
    val dependencies: List<String>?,
    val conflicts: List<String>?,
    val redirectUrl: String?,
    val isHidden: Boolean,
    val isAlarm: Boolean,
    private val allowEnableByAll: Boolean,
    val defaultEnabled: Boolean
) {
    var isEnabled: Boolean = defaultEnabled
    var dirty: Boolean = false

    /**
     * Whether group and "enable all" buttons may turn this item on.
     */
    fun isAllowEnableByAll(): Boolean = allowEnableByAll
}
