package com.selladex.dlc_manager.core

/**
 * The kinds of DLC content, each kept in its own top folder of the DLC root.
 */
enum class DlcType(val displayKey: String, val folder: String) {
    MOD("dlc_manager.type.mod", "mods"),
    RESOURCE_PACK("dlc_manager.type.resource_pack", "resourcepacks"),
    DATA_PACK("dlc_manager.type.data_pack", "datapacks"),
    TACZ_PACK("dlc_manager.type.tacz_pack", "tacz"),
    DLC_PACK("dlc_manager.type.dlc_pack", "dlcpacks"),
    UNKNOWN("dlc_manager.type.unknown", "")
}
