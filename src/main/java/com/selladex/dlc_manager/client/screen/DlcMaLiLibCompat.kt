/*
 * Adapts the MaLiLib list screen so that the four-argument mouseScrolled override is handed to an
 * abstract hook that each subclass implements.
 */
package com.selladex.dlc_manager.client.screen

import fi.dy.masa.malilib.gui.GuiListBase
import fi.dy.masa.malilib.gui.widgets.WidgetListBase
import fi.dy.masa.malilib.gui.widgets.WidgetListEntryBase

/**
 * List screen base that routes four-argument mouse scrolling to [handleCompatibleMouseScrolled].
 */
abstract class DlcMaLiLibCompat<TYPE, WIDGET : WidgetListEntryBase<TYPE>, WIDGETLIST : WidgetListBase<TYPE, WIDGET>>(
    listX: Int,
    listY: Int
) : GuiListBase<TYPE, WIDGET, WIDGETLIST>(listX, listY) {
    /**
     * The GuiListBase scroll handling is not invoked here, so the hook's return value alone
     * decides whether the scroll counts as handled.
     */
    override fun mouseScrolled(mouseX: Double, mouseY: Double, deltaX: Double, deltaY: Double): Boolean =
        handleCompatibleMouseScrolled(mouseX, mouseY, deltaX, deltaY)

    protected abstract fun handleCompatibleMouseScrolled(
        mouseX: Double,
        mouseY: Double,
        deltaX: Double,
        deltaY: Double
    ): Boolean
}
