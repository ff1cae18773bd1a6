/*
 * Preset manager that asks its owning server screen to refresh when closed.
 */
package com.selladex.dlc_manager.client.screen

class DlcServerMaLiLibPresetScreen(
    private val owner: DlcServerMaLiLibScreen
) : DlcPresetManagerScreen(owner) {

    override fun onClose() {
        owner.refreshAfterPresetChange()
        super.onClose()
    }
}
