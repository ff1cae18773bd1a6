/*
 * Holds one pending tooltip and its mouse position in a shared singleton, so one caller can record
 * it with set and another can draw it later with render; the stored tooltip stays until clear is
 * called.
 */
package com.selladex.dlc_manager.client.screen

import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.util.FormattedCharSequence

object DlcTooltipContext {
    private var lines: List<FormattedCharSequence>? = null
    private var mouseX = 0
    private var mouseY = 0

    /**
     * 清除缓存数据
     */
    @JvmStatic
    fun clear() {
        // Only the lines are dropped, and render draws nothing while they are null.
        lines = null
    }

    /**
     * 设置 Tooltip 行和鼠标坐标
     */
    @JvmStatic
    fun set(tooltipLines: List<FormattedCharSequence>?, x: Int, y: Int) {
        // Null or empty input is ignored and leaves any earlier tooltip in place.
        if (tooltipLines.isNullOrEmpty()) {
            return
        }
        lines = tooltipLines
        mouseX = x
        mouseY = y
    }

    /**
     * 渲染 Tooltip
     */
    @JvmStatic
    fun render(guiGraphics: GuiGraphics, font: Font) {
        val currentLines = lines
        if (currentLines.isNullOrEmpty()) {
            return
        }
        guiGraphics.renderTooltip(font, currentLines, mouseX, mouseY)
    }
}
