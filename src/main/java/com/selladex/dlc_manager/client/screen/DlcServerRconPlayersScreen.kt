/*
 * Shows the players on a remote server, fetched over RCON with the "list" command, and lets the
 * user pick one and send op, deop, kick or ban for that name. Each RCON call runs on a
 * CompletableFuture worker, and its result is handed back to the client thread through
 * Minecraft.execute before any field is touched. The players list, the selected index and the
 * scroll offset are shared by drawing, mouse handling and the command callbacks. A successful
 * command triggers a fresh "list", which rebuilds the list and clears the selection.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.server.DlcServerEntry
import com.selladex.dlc_manager.server.DlcRconClient
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import java.util.concurrent.CompletableFuture

class DlcServerRconPlayersScreen(
    private val parent: Screen?,
    private val entry: DlcServerEntry?,
    private val port: Int,
    password: String?
) : DlcScreenCompat.MouseScroll(Component.translatable("dlc_manager.server.rcon_players")) {
    /**
     * A null password becomes an empty string, and that value is sent with every RCON call from
     * this screen.
     */
    private val password = password ?: ""
    private val players: MutableList<String> = ArrayList()

    /**
     * An index into players, with -1 meaning nothing is picked; every list rebuild resets it to
     * -1.
     */
    private var selected: Int = -1
    /**
     * Index of the first player row drawn; drawList pulls it back to maxScroll whenever the list
     * shrinks below it.
     */
    private var scroll: Int = 0
    private var statusText: String = ""

    private var refreshButton: Button? = null
    private var opButton: Button? = null
    private var deopButton: Button? = null
    private var kickButton: Button? = null
    private var banButton: Button? = null
    private var backButton: Button? = null

    /**
     * Set in init and read by drawing, hit-testing and scrolling, so all of them agree on the list
     * rectangle.
     */
    private var listLeft: Int = 0
    private var listTop: Int = 0
    private var listRight: Int = 0
    private var listBottom: Int = 0
    /**
     * Set when a press lands on the scrollbar strip and cleared on any mouse release, whichever
     * button it was.
     */
    private var draggingScrollbar: Boolean = false

    override fun init() {
        val margin = 20
        listLeft = margin
        listRight = width - margin
        // For example, a height of 240 gives a list from y 60 to 180, which is 120 pixels, or 6
        // rows of ROW_HEIGHT.
        listTop = 60
        listBottom = height - 60

        val buttonY = 32
        // The action buttons sit in one row at x 20, 106, 170, 234 and 298, which leaves a 4 to 6
        // pixel gap between them.
        refreshButton = Button.builder(Component.translatable("dlc_manager.server.rcon_refresh")) { refreshPlayers() }
            .bounds(margin, buttonY, 80, 20)
            .build()
        opButton = Button.builder(Component.translatable("dlc_manager.server.rcon_op")) { opSelected() }
            .bounds(margin + 86, buttonY, 60, 20)
            .build()
        deopButton = Button.builder(Component.translatable("dlc_manager.server.rcon_deop")) { deopSelected() }
            .bounds(margin + 150, buttonY, 60, 20)
            .build()
        kickButton = Button.builder(Component.translatable("dlc_manager.server.rcon_kick")) { kickSelected() }
            .bounds(margin + 214, buttonY, 60, 20)
            .build()
        banButton = Button.builder(Component.translatable("dlc_manager.server.rcon_ban")) { banSelected() }
            .bounds(margin + 278, buttonY, 60, 20)
            .build()
        backButton = Button.builder(Component.translatable("gui.back")) {
            Minecraft.getInstance().setScreen(parent)
        }.bounds(this.width - margin - 80, this.height - 30, 80, 20).build()

        addRenderableWidget(refreshButton!!)
        addRenderableWidget(opButton!!)
        addRenderableWidget(deopButton!!)
        addRenderableWidget(kickButton!!)
        addRenderableWidget(banButton!!)
        addRenderableWidget(backButton!!)

        // Each init starts a new async fetch; updateButtonStates then disables the four action
        // buttons until a row is picked.
        refreshPlayers()
        updateButtonStates()
    }

    override fun render(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick)
        guiGraphics.drawCenteredString(this.font, this.title, this.width / 2, 12, 0xFFFFFF)
        // The status line sits at y 48, between the button row and the list, and holds only the
        // connect-failure text.
        if (!statusText.isBlank()) {
            guiGraphics.drawString(this.font, statusText, listLeft, 48, 0xC8C8C8, false)
        }
        drawList(guiGraphics)
        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)
    }

    private fun drawList(guiGraphics: GuiGraphics) {
        val listHeight = listBottom - listTop
        if (listHeight <= 0) return

        guiGraphics.fill(listLeft, listTop, listRight, listBottom, 0x22000000)
        // At least one row counts as visible even when the list is shorter than ROW_HEIGHT, which
        // keeps maxScroll meaningful.
        val maxVisible = maxOf(1, listHeight / ROW_HEIGHT)
        val maxScroll = maxOf(0, players.size - maxVisible)
        // A refresh can return fewer players than before, so a stale scroll is clamped here before
        // any row is drawn.
        if (scroll > maxScroll) {
            scroll = maxScroll
        }

        var rowY = listTop + 2
        for (i in players.indices) {
            // With scroll 2 and maxVisible 6, only indices 2 through 7 are drawn, and the first of
            // them lands at listTop + 2.
            if (i < scroll || i >= scroll + maxVisible) continue
            val isSelected = i == selected
            if (isSelected) {
                // The selected row gets a translucent fill, then four 1-pixel white edges that
                // form an outline.
                guiGraphics.fill(listLeft + 2, rowY - 1, listRight - 2, rowY + ROW_HEIGHT - 1, 0x33222222)
                guiGraphics.fill(listLeft + 2, rowY - 1, listRight - 2, rowY, 0xFFFFFFFF.toInt())
                guiGraphics.fill(listLeft + 2, rowY + ROW_HEIGHT - 2, listRight - 2, rowY + ROW_HEIGHT - 1, 0xFFFFFFFF.toInt())
                guiGraphics.fill(listLeft + 2, rowY - 1, listLeft + 3, rowY + ROW_HEIGHT - 1, 0xFFFFFFFF.toInt())
                guiGraphics.fill(listRight - 3, rowY - 1, listRight - 2, rowY + ROW_HEIGHT - 1, 0xFFFFFFFF.toInt())
            }
            guiGraphics.drawString(this.font, players[i], listLeft + 6, rowY + 4, 0xE6E6E6, false)
            rowY += ROW_HEIGHT
        }

        drawScrollbar(guiGraphics, maxVisible, maxScroll)
    }

    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        // The scrollbar is tested first, so a press in that strip starts a drag instead of
        // selecting a row.
        if (isOnScrollbar(mouseX, mouseY)) {
            draggingScrollbar = true
            updateScrollFromMouse(mouseY)
            return true
        }

        if (mouseX >= listLeft && mouseX <= listRight && mouseY >= listTop && mouseY <= listBottom) {
            // For example, mouseY at listTop + 40 gives row 2, which becomes players index scroll
            // + 2.
            val rowIndex = ((mouseY - listTop) / ROW_HEIGHT).toInt()
            val index = rowIndex + scroll
            // Only the rows drawn in the scroll window can be picked.
            if (index in players.indices && rowIndex < maxOf(1, (listBottom - listTop) / ROW_HEIGHT)) {
                selected = index
                updateButtonStates()
                return true
            }
        }
        return super.mouseClicked(mouseX, mouseY, button)
    }

    override fun handleCompatibleMouseScrolled(mouseX: Double, mouseY: Double, deltaY: Double): Boolean {
        return handleMouseScrolled(mouseX, mouseY, deltaY)
    }

    private fun handleMouseScrolled(mouseX: Double, mouseY: Double, vertical: Double): Boolean {
        if (mouseX >= listLeft && mouseX <= listRight && mouseY >= listTop && mouseY <= listBottom) {
            val maxVisible = maxOf(1, (listBottom - listTop) / ROW_HEIGHT)
            val maxScroll = maxOf(0, players.size - maxVisible)
            if (maxScroll > 0) {
                // A positive delta (wheel up) moves one row toward the top. The result is clamped
                // to 0..maxScroll, and false is returned when nothing can scroll so the event goes
                // on.
                scroll = maxOf(0, minOf(maxScroll, scroll + if (vertical > 0.0) -1 else 1))
                return true
            }
        }
        return false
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

    private fun drawScrollbar(guiGraphics: GuiGraphics, maxVisible: Int, maxScroll: Int) {
        val totalLines = players.size
        if (totalLines <= maxVisible) return

        val barWidth = 6
        val barX = listRight - barWidth - 2
        val trackTop = listTop + 1
        val trackBottom = listBottom - 1
        val trackHeight = trackBottom - trackTop

        // The thumb length is proportional to the visible share, with a minimum of 20. For
        // example, a track of 118, 6 visible and 12 players gives 59; maxTrack is 59, so scroll 3
        // of 6 puts barY at trackTop + 29.
        val barHeight = maxOf(20, trackHeight * maxVisible / maxOf(1, totalLines))
        val maxTrack = maxOf(1, trackHeight - barHeight)
        val barY = trackTop + (maxTrack * scroll / maxOf(1, maxScroll))

        guiGraphics.fill(barX, trackTop, barX + barWidth, trackBottom, 0xFF3B3B3B.toInt())
        guiGraphics.fill(barX, barY, barX + barWidth, barY + barHeight, 0xFF9B9B9B.toInt())
    }

    private fun isOnScrollbar(mouseX: Double, mouseY: Double): Boolean {
        // The hit strip runs from listRight - 10 to listRight - 2, which is 2 pixels wider on the
        // left than the drawn bar at listRight - 8.
        val barWidth = 8
        val barX = listRight - barWidth - 2
        return mouseX >= barX && mouseX <= barX + barWidth && mouseY >= listTop && mouseY <= listBottom
    }

    private fun updateScrollFromMouse(mouseY: Double) {
        val maxVisible = maxOf(1, (listBottom - listTop) / ROW_HEIGHT)
        val maxScroll = maxOf(0, players.size - maxVisible)
        if (maxScroll <= 0) {
            scroll = 0
            return
        }

        val trackTop = listTop + 1
        val trackBottom = listBottom - 1
        val trackHeight = trackBottom - trackTop
        val barHeight = maxOf(20, trackHeight * maxVisible / maxOf(1, players.size))
        val maxTrack = maxOf(1, trackHeight - barHeight)

        // The thumb's centre follows the cursor. The offset is then mapped back to a row with the
        // inverse of drawScrollbar's formula; for example, target 29 with maxTrack 59 and
        // maxScroll 6 gives 29 * 6 / 59 = 2 in integer division.
        var target = (mouseY - trackTop - barHeight / 2.0).toInt()
        target = maxOf(0, minOf(maxTrack, target))
        scroll = maxOf(0, minOf(maxScroll, target * maxScroll / maxOf(1, maxTrack)))
    }

    private fun refreshPlayers() {
        // With no entry, an empty host is passed on to DlcRconClient.execute.
        val host = entry?.host ?: ""
        val future = CompletableFuture.supplyAsync {
            DlcRconClient.execute(host, port, password, "list", 8000)
        }
        // The exception argument is ignored, so a null response covers both a failed call and an
        // exceptional completion, and both count as a connect failure.
        future.whenComplete { response, _ ->
            Minecraft.getInstance().execute {
                if (response == null) {
                    statusText = Component.translatable("dlc_manager.server.rcon_connect_failed").string
                    DlcScreenCompat.addOrUpdatePeriodicNotification(
                        Minecraft.getInstance().toasts,
                        Component.translatable("dlc_manager.server.rcon_connect_failed"),
                        Component.empty()
                    )
                } else {
                    statusText = ""
                    updatePlayersFromList(response)
                }
                updateButtonStates()
            }
        }
    }

    private fun updatePlayersFromList(response: String?) {
        players.clear()
        // Old indices could now point at different names, so the selection is dropped before
        // parsing.
        selected = -1
        if (response == null) return

        // Player names follow the first colon, separated by commas
        val colon = response.indexOf(':')
        // For a reply like "There are 2 of a max of 20 players online: Alex, Steve", this yields
        // Alex and Steve. A reply with no colon, or nothing after it, leaves the list empty.
        if (colon < 0 || colon + 1 >= response.length) return

        val list = response.substring(colon + 1).trim()
        if (list.isEmpty()) return

        for (part in list.split(",")) {
            val name = part.trim()
            if (name.isNotEmpty()) {
                players.add(name)
            }
        }
    }

    private fun kickSelected() {
        val player = getSelectedPlayer() ?: return
        // The stored name goes into the command text exactly as it was parsed from the list reply.
        runCommand("kick $player", true)
    }

    private fun banSelected() {
        val player = getSelectedPlayer() ?: return
        runCommand("ban $player", true)
    }

    private fun opSelected() {
        val player = getSelectedPlayer() ?: return
        runCommand("op $player", true)
    }

    private fun deopSelected() {
        val player = getSelectedPlayer() ?: return
        runCommand("deop $player", true)
    }

    /**
     * All four action methods pass refreshAfter = true. On failure only a notification appears and
     * statusText is left alone; on success the list is fetched again to show the change.
     */
    private fun runCommand(command: String, refreshAfter: Boolean) {
        val host = entry?.host ?: ""
        val future = CompletableFuture.supplyAsync {
            DlcRconClient.execute(host, port, password, command, 15000)
        }
        future.whenComplete { response, _ ->
            Minecraft.getInstance().execute {
                if (response == null) {
                    DlcScreenCompat.addOrUpdatePeriodicNotification(
                        Minecraft.getInstance().toasts,
                        Component.translatable("dlc_manager.server.rcon_exec_failed"),
                        Component.empty()
                    )
                } else if (refreshAfter) {
                    refreshPlayers()
                }
            }
        }
    }

    private fun getSelectedPlayer(): String? {
        // Returns null both for -1 and for an index left over from a list that has since shrunk.
        return if (selected in players.indices) players[selected] else null
    }

    /**
     * Refresh and back are never changed here, so they stay active whatever the selection.
     */
    private fun updateButtonStates() {
        val hasPlayer = getSelectedPlayer() != null
        kickButton?.active = hasPlayer
        banButton?.active = hasPlayer
        opButton?.active = hasPlayer
        deopButton?.active = hasPlayer
    }

    companion object {
        /**
         * Shared by row drawing, click-to-row mapping, wheel scrolling and the scrollbar maths.
         */
        private const val ROW_HEIGHT = 18
    }
}
