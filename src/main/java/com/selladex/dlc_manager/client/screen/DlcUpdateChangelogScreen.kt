/*
 * Shows a changelog as wrapped markdown in a scrollable list, with one button that closes the
 * screen. DlcMarkdownRenderer wraps the text on init and on resize, and both also reset scrolling
 * to the top. render draws only the slice starting at scrollIndex, and scroll input moves that
 * index one line at a time. The button, Esc through onClose and a left click on the button all go
 * through finish, which runs onDone before returning to parent.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.core.DlcMarkdownRenderer

import kotlin.math.max
import kotlin.math.min

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.util.FormattedCharSequence

/**
 * 更新日志展示界面
 */
class DlcUpdateChangelogScreen(
    private val parent: Screen,
    changelog: String?,
    private val onDone: Runnable?
) : DlcScreenCompat.MouseScroll(Component.translatable("dlc_manager.update.changelog_title")) {
    /**
     * A null changelog becomes an empty string, which wraps to an empty list.
     */
    private val changelog: String = changelog ?: ""
    private var okButton: Button? = null
    private var lines: List<FormattedCharSequence> = emptyList()
    private var scrollIndex: Int = 0

    override fun init() {
        val buttonWidth = 120
        val buttonHeight = 20
        val y = height - 40
        val button = Button.builder(Component.translatable("dlc_manager.update.changelog_button")) { finish() }
            .bounds(width / 2 - buttonWidth / 2, y, buttonWidth, buttonHeight)
            .build()
        okButton = button
        addRenderableWidget(button)
        rebuildLines()
    }

    override fun resize(minecraft: Minecraft, width: Int, height: Int) {
        super.resize(minecraft, width, height)
        // Wraps the text to the new width and scrolls back to the top.
        rebuildLines()
    }

    override fun render(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick)

        var y = 20
        val titleX = (width - font.width(title)) / 2
        guiGraphics.drawString(font, title, titleX, y, 0xFFFFFF, false)
        y += 18
        drawLines(guiGraphics, y)

        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)
    }

    /**
     * 绘制更新日志内容
     */
    private fun drawLines(gfx: GuiGraphics, listTop: Int) {
        val listBottom = height - 60
        val lineHeight = font.lineHeight + 2
        val maxWidth = max(40, width - 48)
        // Example: height 240 and listTop 38 give listBottom 180; with lineHeight 11, (180-38)/11 =
        // 12 lines fit.
        val maxVisible = max(1, (listBottom - listTop) / lineHeight)
        val totalLines = lines.size
        val maxScroll = max(0, totalLines - maxVisible)
        // scrollIndex is capped here, at draw time, because the scroll handler does not know how
        // many lines fit.
        if (scrollIndex > maxScroll) {
            scrollIndex = maxScroll
        }
        var y = listTop
        val end = min(totalLines, scrollIndex + maxVisible)
        for (i in scrollIndex until end) {
            val line = lines[i]
            // A horizontal-rule line is drawn as a 1-pixel bar between the list margins instead of
            // as text, and it takes one plain line of height.
            if (DlcMarkdownRenderer.isHrLine(line)) {
                val hrY = y + lineHeight / 2
                gfx.fill(24, hrY, width - 24, hrY + 1, 0xFF5A5A5A.toInt())
                y += lineHeight
                continue
            }
            val scale = DlcMarkdownRenderer.getHeadingScale(font, line, maxWidth)
            val drawHeight = DlcMarkdownRenderer.getLineHeight(font, line, lineHeight, maxWidth)
            // Headings are drawn under a scaled pose, so positions are divided by the scale first;
            // at scale 1.5, x 24 and y 60 are passed as 16 and 40 and land back at 24 and 60.
            if (scale > 1.0f) {
                gfx.pose().pushPose()
                gfx.pose().scale(scale, scale, 1.0f)
                gfx.drawString(font, line, (24 / scale).toInt(), (y / scale).toInt(), 0xE6E6E6, false)
                gfx.pose().popPose()
            } else {
                gfx.drawString(font, line, 24, y, 0xE6E6E6, false)
            }
            // Advances by the renderer's height for this line, which can differ from the fixed
            // lineHeight used to count maxVisible.
            y += drawHeight
        }
    }

    /**
     * 重新构建文本行
     */
    private fun rebuildLines() {
        val maxWidth = max(40, width - 48)
        lines = DlcMarkdownRenderer.wrapMarkdown(font, changelog, maxWidth)
        // Any rewrap returns to the first line.
        scrollIndex = 0
    }

    /**
     * 完成并关闭界面
     */
    private fun finish() {
        if (onDone != null) {
            onDone.run()
            // onDone may open another screen itself, so parent is restored only when this screen
            // is still showing.
            if (Minecraft.getInstance().screen == this) {
                Minecraft.getInstance().setScreen(parent)
            }
        } else {
            Minecraft.getInstance().setScreen(parent)
        }
    }

    override fun onClose() {
        finish()
    }

    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        val buttonWidget = okButton
        // A left click on the button calls finish here and returns, so the button's own press
        // action does not also run for that click.
        if (button == 0 && buttonWidget != null && buttonWidget.isMouseOver(mouseX, mouseY)) {
            finish()
            return true
        }
        if (buttonWidget != null && buttonWidget.mouseClicked(mouseX, mouseY, button)) {
            return true
        }
        return super.mouseClicked(mouseX, mouseY, button)
    }

    override fun handleCompatibleMouseScrolled(mouseX: Double, mouseY: Double, deltaY: Double): Boolean {
        // A positive delta scrolls up one line and any other value scrolls down one; only the
        // lower bound of 0 is enforced here.
        val step = if (deltaY > 0.0) -1 else 1
        scrollIndex = max(0, scrollIndex + step)
        return true
    }
}
