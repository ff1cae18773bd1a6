/*
 * Provides an in-game console that sends text commands to a server over RCON and shows the replies
 * in a scrollable, word-wrapped list. A typed command is echoed into the list, then executed off
 * the client thread by DlcRconClient; the reply is handed back to the client thread and split into
 * display lines. The list rectangle set in init is read by drawing, scrolling, scrollbar
 * hit-testing and wrapping, so all of them assume init has run. Scrolling is a single top-line
 * index, clamped against a maxScroll that each method recomputes the same way.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.server.DlcServerEntry
import com.selladex.dlc_manager.server.DlcRconClient
import java.util.concurrent.CompletableFuture
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

class DlcServerRconConsoleScreen(
    private val parent: Screen?,
    private val entry: DlcServerEntry?,
    private val port: Int,
    password: String?,
) : DlcScreenCompat.MouseScroll(Component.translatable("dlc_manager.server.rcon_console")) {

    /**
     * A null password is replaced so that execute always receives a non-null String.
     */
    private val password: String = password ?: ""
    /**
     * Holds lines that are already wrapped to the console width; it only grows, and scroll indexes
     * into it.
     */
    private val lines = mutableListOf<String>()
    /**
     * Index of the first visible entry in lines; drawConsole clamps it if it exceeds maxScroll.
     */
    private var scroll = 0

    private var commandField: EditBox? = null
    private var sendButton: Button? = null
    private var backButton: Button? = null

    private var listLeft = 0
    private var listTop = 0
    private var listRight = 0
    private var listBottom = 0

    /**
     * Set by a click on the scrollbar and cleared on any mouse release, so drags keep moving the
     * thumb even after the pointer leaves the bar.
     */
    private var draggingScrollbar = false

    override fun init() {
        val margin = 20
        listLeft = margin
        listRight = width - margin
        listTop = 50
        val bottomPadding = 30
        val fieldY = height - bottomPadding
        listBottom = fieldY - 10

        val sendWidth = 60
        val backWidth = 80
        val gap = 6
        // The field sits between the back and send buttons; below 80 px it is widened and centred
        // instead, e.g. width 200 gives fieldWidth 8, so it becomes max(80, 94) = 94 at x 53.
        var fieldX = margin + backWidth + gap
        var fieldWidth = width - margin - sendWidth - gap - fieldX
        if (fieldWidth < 80) {
            fieldWidth = Math.max(80, width - margin * 2 - sendWidth - gap)
            fieldX = width / 2 - fieldWidth / 2
        }

        commandField = EditBox(font, fieldX, fieldY, fieldWidth, 20, Component.translatable("dlc_manager.server.rcon_command"))
        commandField!!.setMaxLength(256)

        sendButton = Button.builder(Component.translatable("dlc_manager.server.rcon_send")) { sendCommand() }
            .bounds(width - margin - sendWidth, fieldY, sendWidth, 20)
            .build()

        // Returns to the screen this console was opened from, which may be null.
        backButton = Button.builder(Component.translatable("gui.back")) {
            Minecraft.getInstance().setScreen(parent)
        }.bounds(fieldX - backWidth - gap, fieldY, backWidth, 20).build()

        addRenderableWidget(commandField)
        addRenderableWidget(sendButton)
        addRenderableWidget(backButton)
    }

    override fun render(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick)
        guiGraphics.drawCenteredString(font, title, width / 2, 16, 0xFFFFFF)
        drawConsole(guiGraphics)
        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)
    }

    private fun drawConsole(guiGraphics: GuiGraphics) {
        guiGraphics.fill(listLeft, listTop, listRight, listBottom, 0x22000000)
        val lineHeight = font.lineHeight + 1
        // Rows that fit after 2 px of padding top and bottom, at least one. For example, with
        // height 240 and a lineHeight of 9, (190 - 50 - 4) / 10 gives 13 rows.
        val visible = Math.max(1, (listBottom - listTop - 4) / lineHeight)
        val maxScroll = Math.max(0, lines.size - visible)
        // Keeps scroll in range after lines change or the window is resized.
        if (scroll > maxScroll) scroll = maxScroll
        val startY = listTop + 2
        for (i in 0 until visible) {
            val idx = scroll + i
            if (idx >= lines.size) break
            val line = lines[idx]
            guiGraphics.drawString(font, line, listLeft + 4, startY + i * lineHeight, 0xC8C8C8, false)
        }
        drawScrollbar(guiGraphics, visible, maxScroll)
    }

    override fun handleCompatibleMouseScrolled(mouseX: Double, mouseY: Double, deltaY: Double): Boolean {
        // Wheel events outside the list return false so other handlers can use them.
        if (mouseX < listLeft || mouseX > listRight || mouseY < listTop || mouseY > listBottom) return false
        val lineHeight = font.lineHeight + 1
        val visible = Math.max(1, (listBottom - listTop - 4) / lineHeight)
        val maxScroll = Math.max(0, lines.size - visible)
        if (maxScroll <= 0) return false
        // Each wheel step moves one line, and positive deltaY scrolls toward earlier lines.
        scroll = Math.max(0, Math.min(maxScroll, scroll + if (deltaY > 0) -1 else 1))
        return true
    }

    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        // Checked before the widgets get the click, so a press on the bar starts a drag at once.
        if (isOnScrollbar(mouseX, mouseY)) {
            draggingScrollbar = true
            updateScrollFromMouse(mouseY)
            return true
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
        draggingScrollbar = false
        return super.mouseReleased(mouseX, mouseY, button)
    }

    private fun drawScrollbar(guiGraphics: GuiGraphics, visible: Int, maxScroll: Int) {
        val total = lines.size
        // No bar is drawn when every line already fits.
        if (total <= visible) return
        val barWidth = 6
        val barX = listRight - barWidth - 2
        val barTop = listTop + 1
        val barBottom = listBottom - 1
        val trackHeight = barBottom - barTop
        // Thumb size follows visible/total with a 20 px minimum. For example, track 188, visible
        // 13, total 65 gives 37 px, a range of 151, and at scroll 26 of 52 the thumb sits 75 px
        // below barTop.
        val thumbHeight = Math.max(20, trackHeight * visible / Math.max(1, total))
        val thumbRange = Math.max(1, trackHeight - thumbHeight)
        val thumbPos = barTop + thumbRange * scroll / Math.max(1, maxScroll)
        guiGraphics.fill(barX, barTop, barX + barWidth, barBottom, 0xFF3B3B3B.toInt())
        guiGraphics.fill(barX, thumbPos, barX + barWidth, thumbPos + thumbHeight, 0xFF9B9B9B.toInt())
    }

    private fun isOnScrollbar(mouseX: Double, mouseY: Double): Boolean {
        // The hit area is 8 px wide while the drawn bar is 6 px, so the target reaches 2 px
        // further left.
        val barWidth = 8
        val barX = listRight - barWidth - 2
        return mouseX >= barX && mouseX <= barX + barWidth && mouseY >= listTop && mouseY <= listBottom
    }

    private fun updateScrollFromMouse(mouseY: Double) {
        val total = lines.size
        val lineHeight = font.lineHeight + 1
        val visible = Math.max(1, (listBottom - listTop - 4) / lineHeight)
        val maxScroll = Math.max(0, total - visible)
        if (maxScroll <= 0) {
            scroll = 0
            return
        }
        val barTop = listTop + 1
        val barBottom = listBottom - 1
        val trackHeight = barBottom - barTop
        val thumbHeight = Math.max(20, trackHeight * visible / Math.max(1, total))
        val thumbRange = Math.max(1, trackHeight - thumbHeight)
        // Centres the thumb on the pointer, clamps it to the track, then maps the offset linearly
        // to a scroll value; e.g. offset 75 of range 151 with maxScroll 52 gives 25.
        var thumbPos = (mouseY - barTop - thumbHeight / 2.0).toInt()
        thumbPos = Math.max(0, Math.min(thumbRange, thumbPos))
        scroll = Math.max(0, Math.min(maxScroll, thumbPos * maxScroll / Math.max(1, thumbRange)))
    }

    private fun sendCommand() {
        val field = commandField ?: return
        // Blank input is ignored; the field is cleared and the command echoed before the request,
        // so it shows at once.
        val command = field.value.trim()
        if (command.isEmpty()) return
        field.value = ""
        appendLine("> $command")
        val endpointHost: String = entry?.host ?: ""
        // The blocking call runs on the common async pool. whenComplete discards any exception, so
        // a failure reaches the handler as a null response, and the handler hops back to the
        // client thread before touching lines or toasts.
        CompletableFuture.supplyAsync { DlcRconClient.execute(endpointHost, port, password, command, 15000) }
            .whenComplete { response, _ ->
                Minecraft.getInstance().execute {
                    // A null response shows a toast instead of console text.
                    if (response == null) {
                        DlcScreenCompat.addOrUpdatePeriodicNotification(
                            Minecraft.getInstance().toasts,
                            Component.translatable("dlc_manager.server.rcon_exec_failed"),
                            Component.empty(),
                        )
                    } else {
                        appendResponse(response)
                    }
                }
            }
    }

    private fun appendResponse(response: String?) {
        // Even an empty reply adds one row, the rcon_response text with an empty argument.
        if (response == null || response.isBlank()) {
            appendLine(Component.translatable("dlc_manager.server.rcon_response", "").string)
            return
        }
        // Splits on LF or CRLF and drops trailing empty pieces, so a final newline adds no blank
        // row while inner blank lines stay.
        val parts = response.split("\\r?\\n".toRegex()).dropLastWhile { it.isEmpty() }
        for (part in parts) {
            appendLine(part)
        }
    }

    /**
     * After wrapping, this jumps to the bottom so the newest output is visible.
     */
    private fun appendLine(line: String?) {
        if (line == null) return
        appendWrapped(line)
        val lineHeight = font.lineHeight + 1
        val visible = Math.max(1, (listBottom - listTop - 4) / lineHeight)
        val maxScroll = Math.max(0, lines.size - visible)
        scroll = maxScroll
    }

    // Splits a line into pieces that each fit the console width.
    private fun appendWrapped(line: String) {
        // The usable text width is the list width minus 12 px, never below 40.
        val maxWidth = Math.max(40, listRight - listLeft - 12)
        if (font.width(line) <= maxWidth) {
            lines.add(line)
            return
        }
        var remaining = line
        while (remaining.isNotEmpty()) {
            var cut = remaining.length
            // Finds the longest prefix that fits by dropping one character at a time.
            while (cut > 0) {
                val slice = remaining.substring(0, cut)
                if (font.width(slice) <= maxWidth) break
                cut--
            }
            // If not even one character fits, wrapping stops and the rest is added unwrapped
            // below.
            if (cut <= 0) break
            lines.add(remaining.substring(0, cut))
            // Strips characters up to and including the space from both ends, so continuation rows
            // do not start with a blank.
            remaining = remaining.substring(cut).trim { it <= ' ' }
        }
        // Reached with text left only when the loop above stopped because cut was 0.
        if (remaining.isNotEmpty()) {
            lines.add(remaining)
        }
    }

}
