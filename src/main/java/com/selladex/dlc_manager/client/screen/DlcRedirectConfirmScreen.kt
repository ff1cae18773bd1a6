/*
 * Asks the user before following a link: it shows a prompt, the URL and an optional notice, with
 * buttons to open the link, copy it or cancel. init first wraps the text and measures its height
 * in buildLines, and that height places the button row. render then draws the same lines from
 * textTop in the same order and spacing. Each button returns to the parent screen.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.core.DlcTextFormatter

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

import net.minecraft.Util
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.util.FormattedCharSequence

class DlcRedirectConfirmScreen(
    private val parent: Screen?,
    url: String?,
    notice: String?
) : Screen(Component.translatable("dlc_manager.redirect.title")) {
    /**
     * A null url or notice becomes an empty string, so wrapping and the button actions always get
     * a String.
     */
    private val url: String = url ?: ""
    private val notice: String = notice ?: ""
    private var promptLines: List<FormattedCharSequence> = emptyList()
    private var urlLines: List<FormattedCharSequence> = emptyList()
    private var noticeLines: List<FormattedCharSequence> = emptyList()
    private var textTop: Int = 0
    private var contentHeight: Int = 0

    override fun init() {
        buildLines()
        val buttonHeight = 20
        val gap = 8
        // Each width is the label's width plus 12 px, with a minimum. All three buttons use the
        // largest width, so the row has equal buttons centred on screen.
        val openWidth = max(60, font.width(Component.translatable("dlc_manager.redirect.open")) + 12)
        val copyWidth = max(80, font.width(Component.translatable("dlc_manager.redirect.copy")) + 12)
        val cancelWidth = max(60, font.width(DlcConfirmUtil.confirmNo()) + 12)
        val buttonWidth = max(openWidth, max(copyWidth, cancelWidth))
        val totalWidth = buttonWidth * 3 + gap * 2
        val startX = (width - totalWidth) / 2
        // The buttons sit 8 px under the text, but no lower than 28 px from the bottom edge.
        val y = min(height - 28, textTop + contentHeight + 8)

        addRenderableWidget(
            Button.builder(Component.translatable("dlc_manager.redirect.open")) {
                // Hands the URL to the operating system's default handler.
                Util.getPlatform().openUri(url)
                Minecraft.getInstance().setScreen(parent)
            }
                .bounds(startX, y, buttonWidth, buttonHeight)
                .build()
        )
        addRenderableWidget(
            Button.builder(Component.translatable("dlc_manager.redirect.copy")) {
                Minecraft.getInstance().keyboardHandler.setClipboard(url)
                Minecraft.getInstance().setScreen(parent)
            }
                .bounds(startX + buttonWidth + gap, y, buttonWidth, buttonHeight)
                .build()
        )
        addRenderableWidget(
            Button.builder(DlcConfirmUtil.confirmNo()) {
                Minecraft.getInstance().setScreen(parent)
            }
                .bounds(startX + (buttonWidth + gap) * 2, y, buttonWidth, buttonHeight)
                .build()
        )
    }

    /**
     * Wraps the text to 360 px, or width - 40 if that is smaller. The height counts the header
     * line, 10, the prompt lines at lineHeight + 2, an 8 px gap, the URL lines, and 8 plus the
     * notice lines when there is a notice. With lineHeight 9, one prompt line and two URL lines
     * this is 9 + 10 + 11 + 8 + 22 = 60.
     */
    private fun buildLines() {
        val maxWidth = min(360, width - 40)
        promptLines = font.split(Component.translatable("dlc_manager.redirect.prompt"), maxWidth)
        urlLines = font.split(Component.literal(url), maxWidth)
        noticeLines = DlcTextFormatter.splitMultiline(font, notice, maxWidth)
        val lineHeight = font.lineHeight
        var total = lineHeight + 10 + promptLines.size * (lineHeight + 2) + 8 + urlLines.size * (lineHeight + 2)
        if (noticeLines.isNotEmpty()) {
            total += 8 + noticeLines.size * (lineHeight + 2)
        }
        contentHeight = total
        // Centres the block, then lifts it 14 px, but never above y 6. With height 240 and the
        // block above: (240 - 60) / 2 - 14 = 76.
        textTop = max(6, (height - total) / 2 - 14)
    }

    override fun render(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick)
        var y = textTop
        val centerX = width / 2

        val header = Component.translatable("dlc_manager.redirect.header")
            .withStyle(net.minecraft.ChatFormatting.BOLD)
        val titleScale = 1.1f
        val titleHeight = (font.lineHeight * titleScale).roundToInt()
        guiGraphics.pose().pushPose()
        guiGraphics.pose().scale(titleScale, titleScale, 1.0f)
        // Inside the scaled pose, the coordinates are divided by 1.1 so that after scaling the
        // header lands centred on centerX at y.
        val titleX = (centerX - font.width(header) * titleScale / 2.0f) / titleScale
        val titleY = y / titleScale
        guiGraphics.drawString(font, header, titleX.toInt(), titleY.toInt(), 0xE6E6E6, false)
        guiGraphics.pose().popPose()
        y += titleHeight + 10

        promptLines.forEach { line ->
            guiGraphics.drawCenteredString(font, line, centerX, y, 0xE6E6E6)
            y += font.lineHeight + 2
        }
        y += 8
        urlLines.forEach { line ->
            guiGraphics.drawCenteredString(font, line, centerX, y, 0xBFD7FF)
            y += font.lineHeight + 2
        }
        // The notice and its 8 px gap are drawn only when there is a notice, matching buildLines.
        if (noticeLines.isNotEmpty()) {
            y += 8
            noticeLines.forEach { line ->
                guiGraphics.drawCenteredString(font, line, centerX, y, 0xE6E6E6)
                y += font.lineHeight + 2
            }
        }

        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)
    }
}
