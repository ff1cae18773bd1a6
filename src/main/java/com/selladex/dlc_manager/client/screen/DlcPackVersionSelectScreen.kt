/*
 * Shows a modal, scrollable list of one pack's version keys and returns to the parent screen once
 * a row is clicked, calling selectPackVersion first if the chosen key differs from the selected
 * one. The wheel handler, scrollbar dragging and rendering all read and write the same
 * scrollOffset, and init and each render frame re-clamp it so a resize cannot leave it out of
 * range. Mouse presses and rendering share one row geometry, so each click lands on the row that
 * was drawn. The scrollbar thumb position is derived the same way for both drawing and dragging,
 * so a grab matches the drawn thumb.
 */
package com.selladex.dlc_manager.client.screen

import kotlin.math.max
import kotlin.math.min
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Button
import net.minecraft.network.chat.Component

/**
 * selectedKey is compared against whole version keys, while installedVersion is compared only
 * against the label text after the last '@'.
 */
class DlcPackVersionSelectScreen(
    private val parent: DlcPackManagerScreen,
    private val identifier: String,
    private val displayName: Component,
    private val versions: List<String>,
    private val selectedKey: String,
    private val installedVersion: String?
) : DlcScreenCompat.MouseScroll(Component.translatable("dlc_manager.pack.version_select_title")) {
    /**
     * Pixels the list is shifted upward; every path that writes it keeps it within
     * 0..getMaxScroll().
     */
    private var scrollOffset = 0
    private var draggingScrollbar = false
    /**
     * Distance from the thumb's top edge to the point that was grabbed, so dragging moves the
     * thumb without jumping its top to the cursor.
     */
    private var scrollbarDragOffset = 0.0

    override fun init() {
        clearWidgets()
        val buttonWidth = 180
        val buttonHeight = 20
        // init runs again after a resize, and a smaller height lowers the max scroll, so the
        // offset is clamped here before anything uses it.
        clampScroll()
        addRenderableWidget(
            Button.builder(Component.translatable("dlc_manager.pack.back")) {
                Minecraft.getInstance().setScreen(parent)
            }.bounds(width / 2 - buttonWidth / 2, height - 28, buttonWidth, buttonHeight).build()
        )
    }

    override fun render(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick)
        guiGraphics.drawCenteredString(font, title, width / 2, 18, 0xFFFFFF)
        guiGraphics.drawCenteredString(font, displayName, width / 2, 32, 0xC8C8C8)
        renderVersionList(guiGraphics, mouseX, mouseY)
        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)
    }

    override fun handleCompatibleMouseScrolled(mouseX: Double, mouseY: Double, deltaY: Double): Boolean {
        // Only the vertical band of the list is checked, so wheel input beside the list still
        // scrolls it.
        if (mouseY < getListTop() || mouseY > getListBottom()) {
            return false
        }
        val maxScrollValue = getMaxScroll()
        // Returning false when nothing can scroll leaves the event for other handlers.
        if (maxScrollValue <= 0) {
            return false
        }
        // A positive delta (wheel up) moves the list toward the top by SCROLL_STEP pixels, clamped
        // at both ends.
        scrollOffset = max(0, min(maxScrollValue, scrollOffset + if (deltaY > 0.0) -SCROLL_STEP else SCROLL_STEP))
        return true
    }

    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (button == 0) {
            if (isInsideScrollbar(mouseX, mouseY)) {
                draggingScrollbar = true
                // The grab offset is measured from the current thumb before updateScrollFromMouse
                // uses it, so the first update leaves the offset unchanged.
                scrollbarDragOffset = scrollbarDragOffset(mouseY)
                updateScrollFromMouse(mouseY)
                return true
            }
            // The clickable area stops 4px before the scrollbar column, matching the scissor and
            // fill width used in renderVersionList.
            val contentRight = getListRight() - SCROLLBAR_WIDTH - 4
            if (mouseX in getListLeft().toDouble()..<contentRight.toDouble() && mouseY in getListTop().toDouble()..<getListBottom().toDouble()) {
                // Rows are ROW_HEIGHT (26) apart but buttons are only BUTTON_HEIGHT (20) tall, so
                // a click in the 6px gap picks nothing. For example, with scroll 0, mouseY 70
                // gives (70 - 48) / 26 = 0, the first version.
                val offset = mouseY - getListTop() + scrollOffset
                val index = (offset / ROW_HEIGHT).toInt()
                if (index in versions.indices && offset % ROW_HEIGHT < BUTTON_HEIGHT) {
                    val versionKey = versions[index]
                    if (versionKey != selectedKey) {
                        // Re-clicking the already selected version only closes the screen without
                        // notifying the parent.
                        parent.selectPackVersion(identifier, versionKey)
                    }
                    Minecraft.getInstance().setScreen(parent)
                    return true
                }
            }
        }
        return super.mouseClicked(mouseX, mouseY, button)
    }

    override fun mouseDragged(mouseX: Double, mouseY: Double, button: Int, dragX: Double, dragY: Double): Boolean {
        if (draggingScrollbar) {
            updateScrollFromMouse(mouseY)
            return true
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY)
    }

    override fun mouseReleased(mouseX: Double, mouseY: Double, button: Int): Boolean {
        // A release of any button ends a drag, and the grab offset is reset for the next one.
        draggingScrollbar = false
        scrollbarDragOffset = 0.0
        return super.mouseReleased(mouseX, mouseY, button)
    }

    override fun onClose() {
        Minecraft.getInstance().setScreen(parent)
    }

    private fun renderVersionList(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int) {
        clampScroll()
        val contentRight = getListRight() - SCROLLBAR_WIDTH - 4
        guiGraphics.enableScissor(getListLeft(), getListTop(), contentRight, getListBottom())
        var y = getListTop() - scrollOffset
        for ((index, versionKey) in versions.withIndex()) {
            // A row is drawn if any part of its 20px button overlaps the viewport, and the scissor
            // clips the part that sticks out.
            if (y + BUTTON_HEIGHT > getListTop() && y < getListBottom()) {
                val hover = mouseX >= getListLeft() && mouseX < contentRight && mouseY >= y && mouseY < y + BUTTON_HEIGHT
                val selected = versionKey == selectedKey
                guiGraphics.fill(
                    getListLeft(),
                    y,
                    contentRight,
                    y + BUTTON_HEIGHT,
                    when {
                        // Hover takes precedence over the selected shade, so a hovered selected
                        // row looks like any hovered row; the text colour still marks selection.
                        hover -> 0xFF5A5A5A.toInt()
                        selected -> 0xFF454545.toInt()
                        else -> 0xFF303030.toInt()
                    }
                )
                guiGraphics.drawCenteredString(font, versionLabel(versionKey), (getListLeft() + contentRight) / 2, y + 6, if (selected) 0xAFC8FF else 0xFFFFFF)
            }
            y += ROW_HEIGHT
            // Rows below the visible area are not drawn
            if (y > getListBottom() || index == versions.lastIndex) {
                break
            }
        }
        guiGraphics.disableScissor()
        drawScrollBar(guiGraphics)
    }

    // Version keys have the form "<pack>@<version>"; keys without '@' are shown as-is
    private fun versionLabel(versionKey: String): Component {
        val version = versionKey.substringAfterLast('@', versionKey)
        return if (version == installedVersion) {
            Component.translatable("dlc_manager.pack.version_installed", version)
        } else {
            Component.literal(version)
        }
    }

    private fun clampScroll() {
        scrollOffset = max(0, min(getMaxScroll(), scrollOffset))
    }

    /**
     * Example: height 240 gives a bottom of 200 and a viewport of 152; 10 versions give 260px of
     * content, so the max scroll is 108.
     */
    private fun getMaxScroll(): Int = max(0, getContentHeight() - (getListBottom() - getListTop()))

    private fun getContentHeight(): Int = versions.size * ROW_HEIGHT

    private fun isInsideScrollbar(mouseX: Double, mouseY: Double): Boolean {
        if (getMaxScroll() <= 0) {
            return false
        }
        val x = getListRight() - SCROLLBAR_WIDTH
        return mouseX in x.toDouble()..(x + SCROLLBAR_WIDTH).toDouble() && mouseY in getListTop().toDouble()..getListBottom().toDouble()
    }

    private fun updateScrollFromMouse(mouseY: Double) {
        val maxScrollValue = getMaxScroll()
        if (maxScrollValue <= 0) {
            scrollOffset = 0
            return
        }
        // Continuing the example, the thumb is 88px and travel is 64; dragging so that dragged is
        // 32 gives a ratio of 0.5 and an offset of 54.
        val travel = getListBottom() - getListTop() - scrollbarHeight()
        val dragged = mouseY - getListTop() - scrollbarDragOffset
        val ratio = max(0.0, min(1.0, dragged / travel))
        scrollOffset = max(0, min(maxScrollValue, (maxScrollValue * ratio).toInt()))
    }

    private fun scrollbarDragOffset(mouseY: Double): Double {
        val maxScrollValue = getMaxScroll()
        if (maxScrollValue <= 0) {
            return 0.0
        }
        val travel = getListBottom() - getListTop() - scrollbarHeight()
        // Uses the same thumb-position formula as drawScrollBar, so the grab offset matches the
        // drawn thumb.
        val barY = getListTop() + (travel * (scrollOffset.toDouble() / maxScrollValue)).toInt()
        return mouseY - barY
    }

    private fun drawScrollBar(guiGraphics: GuiGraphics) {
        val maxScrollValue = getMaxScroll()
        if (maxScrollValue <= 0) {
            return
        }
        val barHeight = scrollbarHeight()
        val travel = getListBottom() - getListTop() - barHeight
        val barY = getListTop() + (travel * (scrollOffset.toDouble() / maxScrollValue)).toInt()
        val x = getListRight() - SCROLLBAR_WIDTH
        guiGraphics.fill(x, getListTop(), x + SCROLLBAR_WIDTH, getListBottom(), 0x663A3F48)
        guiGraphics.fill(x, barY, x + SCROLLBAR_WIDTH, barY + barHeight, 0xFF8A95A8.toInt())
    }

    private fun scrollbarHeight(): Int {
        val viewport = getListBottom() - getListTop()
        // The thumb scales with the visible fraction but is never under 20px; with a 152px
        // viewport and 260px of content, 152 * 152 / 260 rounds down to 88.
        return max(20, (viewport * (viewport.toDouble() / getContentHeight())).toInt())
    }

    private fun getListLeft(): Int = width / 2 - 110

    private fun getListRight(): Int = width / 2 + 110

    private fun getListTop(): Int = 48

    /**
     * On very short windows the bottom stays at least 20px below the top, so the viewport height
     * never drops below 20.
     */
    private fun getListBottom(): Int = max(getListTop() + 20, height - 40)

    companion object {
        private const val BUTTON_HEIGHT = 20
        private const val ROW_HEIGHT = 26
        private const val SCROLL_STEP = 24
        private const val SCROLLBAR_WIDTH = 6
    }
}
