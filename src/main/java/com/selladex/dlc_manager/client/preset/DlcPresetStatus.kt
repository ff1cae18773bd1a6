package com.selladex.dlc_manager.client.preset

/**
 * How much of a preset is on: all of its items, some, or none.
 */
enum class DlcPresetStatus { ON, PART, OFF }
