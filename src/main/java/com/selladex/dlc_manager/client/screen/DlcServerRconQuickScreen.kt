/*
 * Shows the quick RCON commands from DlcRconQuickCommandCatalog as a two-column grid of buttons,
 * grouped under separator headings, and sends the chosen command to the server on a background
 * thread. init() rebuilds the entries and gives each one an unscrolled baseY.
 * updateButtonPositions() then shifts every button by scroll and hides any that fall outside the
 * panel. getMaxScroll() replays the same row layout to measure the content height, and the wheel,
 * scrollbar drawing and scrollbar dragging all clamp against it. Command results come back through
 * the client thread, where they update statusText or raise a failure toast.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.rcon.DlcRconQuickCommandCatalog
import com.selladex.dlc_manager.client.server.DlcServerEntry
import com.selladex.dlc_manager.server.DlcRconClient
import java.util.concurrent.CompletableFuture
import kotlin.math.max
import kotlin.math.min
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

class DlcServerRconQuickScreen(
    private val parent: Screen?,
    private val serverEntry: DlcServerEntry?,
    private val port: Int,
    password: String?
) : DlcScreenCompat.MouseScroll(Component.translatable("dlc_manager.server.rcon_common")) {

    /**
     * A null password becomes an empty string, so the RCON call always gets a non-null value.
     */
    private val password: String = password ?: ""
    /**
     * Kept in layout order; baseY values and the separator visible flags all live on these
     * entries.
     */
    private val quickEntries: MutableList<QuickEntry> = ArrayList()
    /**
     * init() does not reset this, so the last response stays on screen after a resize re-init.
     */
    private var statusText: String? = null
    private var backButton: Button? = null

    /**
     * Pixel offset subtracted from every baseY and kept within 0..getMaxScroll().
     */
    private var scroll = 0
    private var panelTop = 0
    private var panelBottom = 0
    private var panelLeft = 0
    private var panelRight = 0
    private var scrollbarX = 0
    private var buttonWidth = 0
    private var buttonHeight = 0
    private var buttonGap = 0
    /**
     * Set only by a click on the scrollbar and cleared on any mouse release.
     */
    private var draggingScrollbar = false

    override fun init() {
        // Cleared first so a re-init after a resize does not duplicate entries or buttons.
        quickEntries.clear()
        for (item in DlcRconQuickCommandCatalog.commandItems()) {
            if (item.separator()) {
                addSeparator(item.labelKey())
            } else {
                addCommand(item.labelKey(), item.command())
            }
        }

        val padding = 20
        panelLeft = padding
        // Leaves 16 pixels on the right for the scrollbar column.
        panelRight = width - padding - 16
        panelTop = 40
        panelBottom = height - 50
        scrollbarX = width - padding + 2

        // Two columns split the width minus a 6-pixel gap, with a floor of 120; at width 400 that
        // is (400 - 40 - 6) / 2 = 177.
        buttonWidth = max(120, (width - padding * 2 - 6) / 2)
        buttonHeight = 20
        buttonGap = 6

        var y = panelTop
        var col = 0
        // The columns sit on either side of width / 2 with a 6-pixel gap, independent of
        // panelLeft.
        val xLeft = width / 2 - buttonWidth - 3
        val xRight = width / 2 + 3
        for (entry in quickEntries) {
            if (entry.separator) {
                // A lone command left in the first column ends its row, so the heading starts on a
                // fresh row.
                if (col != 0) {
                    y += buttonHeight + buttonGap
                    col = 0
                }
                // A separator takes one full button-height row.
                entry.baseY = y
                y += buttonHeight + buttonGap
                continue
            }
            val x = if (col == 0) xLeft else xRight
            val button = Button.builder(Component.translatable(entry.labelKey)) { runCommand(entry.command) }
                .bounds(x, y, buttonWidth, buttonHeight)
                .build()
            entry.button = button
            addRenderableWidget(button)
            entry.baseY = y
            col++
            if (col >= 2) {
                col = 0
                y += buttonHeight + buttonGap
            }
        }

        backButton = Button.builder(Component.translatable("gui.back")) {
            Minecraft.getInstance().setScreen(parent)
        }.bounds(width / 2 - 40, height - 30, 80, 20).build()
        addRenderableWidget(backButton!!)

        // Applies the current scroll, kept within the new size's range, and clipping before the
        // first frame, because builder positions ignore scroll.
        scroll = max(0, min(getMaxScroll(), scroll))
        updateButtonPositions()
    }

    override fun render(graphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        DlcScreenCompat.renderModalBackground(this, graphics, mouseX, mouseY, partialTick)
        graphics.drawCenteredString(font, title, width / 2, 16, 0xFFFFFF)

        // Drawn just above the back button row.
        if (statusText != null && !statusText!!.isBlank()) {
            graphics.drawCenteredString(font, statusText!!, width / 2, height - 52, 0xC8C8C8)
        }

        // Drawn before the widgets so the buttons paint over the separators and the scrollbar.
        drawSeparators(graphics)
        drawScrollbar(graphics)
        DlcScreenCompat.renderWidgets(this, graphics, mouseX, mouseY, partialTick)
    }

    override fun handleCompatibleMouseScrolled(mouseX: Double, mouseY: Double, deltaY: Double): Boolean {
        return handleMouseScrolled(mouseX, mouseY, deltaY)
    }

    /**
     * Consumes the event only while the pointer is inside the panel and the content overflows.
     * Each notch moves one row (26 pixels), and a positive scrollY scrolls up. Returning false
     * lets the caller handle the event otherwise.
     */
    private fun handleMouseScrolled(mouseX: Double, mouseY: Double, scrollY: Double): Boolean {
        if (mouseX >= panelLeft && mouseX <= panelRight && mouseY >= panelTop && mouseY <= panelBottom) {
            val maxScroll = getMaxScroll()
            if (maxScroll > 0) {
                val step = buttonHeight + buttonGap
                val delta = if (scrollY > 0) -1 else 1
                scroll = max(0, min(maxScroll, scroll + delta * step))
                updateButtonPositions()
                return true
            }
        }
        return false
    }

    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        // Checked before the widgets, so a click anywhere on the track jumps the thumb there and
        // starts a drag.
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

    /**
     * With no server entry, the host is empty. whenComplete ignores the exception, and on failure
     * response is null, so both failures and null results show the toast. Minecraft.execute moves
     * the UI update onto the client thread.
     */
    private fun runCommand(command: String) {
        val host = serverEntry?.host ?: ""
        CompletableFuture.supplyAsync { DlcRconClient.execute(host, port, password, command, 15000) }
            .whenComplete { response, _ ->
                Minecraft.getInstance().execute {
                    if (response == null) {
                        DlcScreenCompat.addOrUpdatePeriodicNotification(
                            Minecraft.getInstance().toasts,
                            Component.translatable("dlc_manager.server.rcon_exec_failed"),
                            Component.empty()
                        )
                        return@execute
                    }
                    statusText = Component.translatable("dlc_manager.server.rcon_response", response).string
                }
            }
    }

    /**
     * A row is visible while its bottom reaches panelTop and its top is at least 2 pixels above
     * panelBottom. With panelTop 40, y = 15 gives 35 and is hidden, while y = 25 gives 45 and is
     * shown. Hidden buttons are also made inactive so they cannot be clicked.
     */
    private fun updateButtonPositions() {
        for (entry in quickEntries) {
            val y = entry.baseY - scroll
            if (entry.separator) {
                entry.visible = y + buttonHeight >= panelTop && y <= panelBottom - 2
                continue
            }
            val button = entry.button ?: continue
            button.y = y
            val visible = y + buttonHeight >= panelTop && y <= panelBottom - 2
            button.visible = visible
            button.active = visible
        }
    }

    // Follows the same row layout as init() to measure the content height.
    private fun getMaxScroll(): Int {
        // Starts at 0 rather than panelTop, so y ends as the content height. It relies on
        // buttonHeight and buttonGap set in init(). Example: a separator and three commands give
        // 26 + 26 + 26 = 78, so a 60-pixel panel yields 18.
        if (quickEntries.isEmpty()) return 0
        var y = 0
        var col = 0
        for (entry in quickEntries) {
            if (entry.separator) {
                if (col != 0) {
                    y += buttonHeight + buttonGap
                    col = 0
                }
                y += buttonHeight + buttonGap
                continue
            }
            col++
            if (col >= 2) {
                y += buttonHeight + buttonGap
                col = 0
            }
        }
        // A trailing half-filled row still takes a full row height.
        if (col != 0) {
            y += buttonHeight + buttonGap
        }
        val visibleHeight = panelBottom - panelTop
        return max(0, y - visibleHeight)
    }

    /**
     * The thumb height is proportional to visible / total with a 20-pixel minimum. With a
     * 200-pixel track and maxScroll 100, the total is 300, so the thumb is 133 pixels. That leaves
     * 67 pixels of travel, and scroll 50 places the thumb at panelTop + 33.
     */
    private fun drawScrollbar(graphics: GuiGraphics) {
        val maxScroll = getMaxScroll()
        if (maxScroll <= 0) return
        val barWidth = 6
        val barX = scrollbarX
        val trackHeight = panelBottom - panelTop
        val visibleHeight = panelBottom - panelTop
        val totalHeight = visibleHeight + maxScroll
        val barHeight = max(20, trackHeight * visibleHeight / max(1, totalHeight))
        val maxBarTravel = max(1, trackHeight - barHeight)
        val barY = panelTop + (maxBarTravel * scroll / max(1, maxScroll))

        graphics.fill(barX, panelTop, barX + barWidth, panelBottom, 0xFF3B3B3B.toInt())
        graphics.fill(barX, barY, barX + barWidth, barY + barHeight, 0xFF9B9B9B.toInt())
    }

    private fun isOnScrollbar(mouseX: Double, mouseY: Double): Boolean {
        // The hit area spans 8 pixels starting 1 pixel left of the 6-pixel bar, which makes
        // grabbing easier.
        val barWidth = 8
        val barX = scrollbarX - 1
        return mouseX >= barX && mouseX <= barX + barWidth && mouseY >= panelTop && mouseY <= panelBottom
    }

    /**
     * Inverse of drawScrollbar's mapping, centering the thumb on the pointer. Continuing the
     * example, mouseY at panelTop + 100 gives a relative position of 100 - 66.5, truncated to 33,
     * and 33 * 100 / 67 gives scroll 49.
     */
    private fun updateScrollFromMouse(mouseY: Double) {
        val maxScroll = getMaxScroll()
        if (maxScroll <= 0) {
            scroll = 0
            return
        }
        val trackHeight = panelBottom - panelTop
        val visibleHeight = panelBottom - panelTop
        val totalHeight = visibleHeight + maxScroll
        val barHeight = max(20, trackHeight * visibleHeight / max(1, totalHeight))
        val maxBarTravel = max(1, trackHeight - barHeight)
        val relative = (mouseY - panelTop - barHeight / 2.0).toInt()
        val clamped = max(0, min(maxBarTravel, relative))
        scroll = max(0, min(maxScroll, clamped * maxScroll / max(1, maxBarTravel)))
        updateButtonPositions()
    }

    /**
     * Uses the visible flags computed in updateButtonPositions(). Each label is centered between
     * panelLeft and scrollbarX - 6 but never closer than 6 pixels to the left edge. The rule
     * segments keep a 6-pixel gap from the text and are skipped when no room remains.
     */
    private fun drawSeparators(graphics: GuiGraphics) {
        val left = panelLeft
        val right = scrollbarX - 6
        for (entry in quickEntries) {
            if (!entry.separator || !entry.visible) continue
            val y = entry.baseY - scroll
            val label = Component.translatable(entry.labelKey).string
            val textWidth = font.width(label)
            val centerX = (left + right - textWidth) / 2
            val textX = max(left + 6, centerX)
            val lineY = y + buttonHeight / 2
            val leftLineEnd = max(left, textX - 6)
            val rightLineStart = min(right, textX + textWidth + 6)
            if (leftLineEnd > left) {
                graphics.fill(left, lineY, leftLineEnd, lineY + 1, 0xFF3B3B3B.toInt())
            }
            if (right > rightLineStart) {
                graphics.fill(rightLineStart, lineY, right, lineY + 1, 0xFF3B3B3B.toInt())
            }
            graphics.drawString(font, label, textX, y + 4, 0xC8C8C8, false)
        }
    }

    private fun addCommand(labelKey: String, command: String) {
        quickEntries.add(QuickEntry.command(labelKey, command))
    }

    private fun addSeparator(labelKey: String) {
        quickEntries.add(QuickEntry.separator(labelKey))
    }

    /**
     * Either a command button or a heading; a heading has an empty command and never gets a
     * button. baseY is the unscrolled top, and visible is read only for headings.
     */
    private class QuickEntry private constructor(
        val separator: Boolean,
        val labelKey: String,
        val command: String
    ) {
        var button: Button? = null
        var baseY: Int = 0
        var visible: Boolean = false

        companion object {
            fun command(labelKey: String, command: String): QuickEntry {
                return QuickEntry(false, labelKey, command)
            }

            fun separator(labelKey: String): QuickEntry {
                return QuickEntry(true, labelKey, "")
            }
        }
    }
}
