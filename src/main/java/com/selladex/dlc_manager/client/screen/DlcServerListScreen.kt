/*
 * Shows the saved server entries as a scrollable, selectable list and lets the user add, edit,
 * delete or connect to one. init reloads the entries from DlcServerList into a local mutable copy
 * and restores the last selected key. Each change to that copy is pushed back with setEntries and
 * then save. A double left-click or the connect button fetches server info off the client thread,
 * then returns through Minecraft.execute to cache it and open DlcServerMaLiLibScreen. The list
 * bounds, row height and visible-row count are recomputed the same way in render, mouseClicked and
 * handleMouseScrolled, so all three must change together.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.core.DlcTextFormatter
import com.selladex.dlc_manager.client.server.DlcServerCache
import com.selladex.dlc_manager.client.server.DlcServerConnection
import com.selladex.dlc_manager.client.server.DlcServerEntry
import com.selladex.dlc_manager.client.server.DlcServerInfo
import com.selladex.dlc_manager.client.server.DlcServerList
import java.util.concurrent.CompletableFuture
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.screens.ConfirmScreen
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

class DlcServerListScreen(
    private val parent: Screen?
) : DlcScreenCompat.MouseScroll(Component.translatable("dlc_manager.server.list_title")) {

    /**
     * Working copy of the entries; selectedIndex, lastClickIndex and scrollIndex are all indices
     * into this list.
     */
    private var servers: MutableList<DlcServerEntry> = mutableListOf()
    private var scrollIndex = 0
    /**
     * -1 means nothing is selected; getSelectedEntry treats any index outside servers.indices the
     * same way.
     */
    private var selectedIndex = -1
    /**
     * Row and timestamp of the previous left click, used by mouseClicked to detect a double click.
     */
    private var lastClickIndex = -1
    private var lastClickTime = 0L

    private var addButton: Button? = null
    private var connectButton: Button? = null
    private var deleteButton: Button? = null
    private var editButton: Button? = null
    private var backButton: Button? = null
    /**
     * Set on the client thread and cleared inside Minecraft.execute once the async fetch ends; it
     * blocks a second connect and disables the connect button.
     */
    @Volatile private var connecting = false

    override fun init() {
        DlcServerList.load()
        servers = DlcServerList.getEntries().toMutableList()
        val lastKey = DlcServerList.getLastSelectedKey()
        // If no entry has the stored key, selectedIndex keeps the value it had before, for example
        // across a resize.
        if (lastKey != null) {
            for (i in servers.indices) {
                if (lastKey == servers[i].key) {
                    selectedIndex = i
                    break
                }
            }
        }

        val w = 110
        val h = 20
        val centerX = width / 2
        val row1Y = height - 52
        val row2Y = height - 28
        val gap = 6

        // Example: 3*110 + 2*6 = 342, so at width 400 the first row starts at x = 200 - 171 = 29.
        val row1Total = w * 3 + gap * 2
        val row2Total = w * 2 + gap
        val row1X = centerX - row1Total / 2
        val row2X = centerX - row2Total / 2

        val deleteBtn = Button.builder(Component.translatable("selectServer.delete")) { _ -> deleteSelected() }
            .bounds(row1X, row1Y, w, h).build()
        val editBtn = Button.builder(Component.translatable("selectServer.edit")) { _ -> editSelected() }
            .bounds(row1X + w + gap, row1Y, w, h).build()
        val addBtn = Button.builder(Component.translatable("selectServer.add")) { _ -> openAdd() }
            .bounds(row1X + (w + gap) * 2, row1Y, w, h).build()
        val connectBtn = Button.builder(Component.translatable("dlc_manager.server.connect")) { _ -> connectSelected() }
            .bounds(row2X, row2Y, w, h).build()
        // With no parent screen, back opens a new DlcMaLiLibScreen instead.
        val backBtn = Button.builder(Component.translatable("gui.back")) {
            if (parent != null) Minecraft.getInstance().setScreen(parent)
            else Minecraft.getInstance().setScreen(DlcMaLiLibScreen(null))
        }.bounds(row2X + w + gap, row2Y, w, h).build()

        deleteButton = deleteBtn
        editButton = editBtn
        addButton = addBtn
        connectButton = connectBtn
        backButton = backBtn

        addRenderableWidget(deleteBtn)
        addRenderableWidget(editBtn)
        addRenderableWidget(addBtn)
        addRenderableWidget(connectBtn)
        addRenderableWidget(backBtn)

        // Runs after the button fields are assigned, so the states apply to the buttons just
        // built.
        updateButtonStates()
    }

    override fun render(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick)

        val centerX = width / 2
        guiGraphics.drawCenteredString(font, title, centerX, 20, 0xFFFFFF)

        val listTop = 50
        val listBottom = height - 70
        // Example: height 240 gives listBottom 170 and (170-50)/22 = 5 rows; at least one row is
        // shown on very small windows.
        val maxVisible = Math.max(1, (listBottom - listTop) / ROW_HEIGHT)
        val totalLines = servers.size
        val maxScroll = Math.max(0, totalLines - maxVisible)
        // Clamps the scroll after the list shrinks or the window grows, so the last rows are not
        // left blank.
        if (scrollIndex > maxScroll) scrollIndex = maxScroll

        // y advances only for drawn rows, so the first visible entry lands at listTop.
        var y = listTop
        for (i in servers.indices) {
            val visible = i >= scrollIndex && i < scrollIndex + maxVisible
            if (!visible) continue
            val entry = servers[i]

            val selected = i == selectedIndex
            if (selected) {
                val rowLeft = 28
                val rowRight = width - 28
                val rowTop = y + 2
                val rowBottom = y + ROW_HEIGHT
                // A translucent fill, then four 1-pixel white strips that outline the selected
                // row.
                guiGraphics.fill(rowLeft, rowTop, rowRight, rowBottom, 0x33222222)
                guiGraphics.fill(rowLeft, rowTop, rowRight, rowTop + 1, 0xFFFFFFFF.toInt())
                guiGraphics.fill(rowLeft, rowBottom - 1, rowRight, rowBottom, 0xFFFFFFFF.toInt())
                guiGraphics.fill(rowLeft, rowTop, rowLeft + 1, rowBottom, 0xFFFFFFFF.toInt())
                guiGraphics.fill(rowRight - 1, rowTop, rowRight, rowBottom, 0xFFFFFFFF.toInt())
            }

            guiGraphics.drawString(font, DlcTextFormatter.parse(entry.displayName), 36, y + 4, 0xE6E6E6, false)
            guiGraphics.drawString(font, entry.key, 36, y + 13, 0x9A9A9A, false)
            y += ROW_HEIGHT
        }

        drawScrollBar(guiGraphics, listTop, listBottom, totalLines, maxVisible, maxScroll)

        if (connecting) {
            guiGraphics.drawCenteredString(font, Component.translatable("dlc_manager.server.connecting"), centerX, listBottom + 4, 0xC8C8C8)
        }

        // Widgets are drawn last so the buttons sit above the list.
        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)
    }

    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        val listTop = 50
        val listBottom = height - 70
        // Clicks outside the list area fall through to the buttons.
        if (mouseY < listTop || mouseY > listBottom) return super.mouseClicked(mouseX, mouseY, button)

        // Example: mouseY 95 gives (95-50)/22 = 2, plus scrollIndex. The row is checked against
        // the rows drawn and the result against servers.size.
        val row = ((mouseY - listTop) / ROW_HEIGHT).toInt()
        if (row >= Math.max(1, (listBottom - listTop) / ROW_HEIGHT)) return super.mouseClicked(mouseX, mouseY, button)
        val index = row + scrollIndex
        if (index < 0 || index >= servers.size) return super.mouseClicked(mouseX, mouseY, button)

        // Any mouse button selects the row, and the choice is saved at once so init can restore it
        // later.
        selectedIndex = index
        DlcServerList.setLastSelectedKey(servers[index].key)
        DlcServerList.save()
        updateButtonStates()

        // Only left clicks count toward a double click, for example two clicks on the same row
        // less than DOUBLE_CLICK_INTERVAL_MS apart.
        if (button == 0) {
            val now = System.currentTimeMillis()
            if (lastClickIndex == index && now - lastClickTime < DlcListEntry.DOUBLE_CLICK_INTERVAL_MS) {
                // Cleared so a third quick click starts a new pair instead of connecting again.
                lastClickIndex = -1
                lastClickTime = 0
                connectSelected()
                return true
            }
            lastClickIndex = index
            lastClickTime = now
        }
        return true
    }

    override fun handleCompatibleMouseScrolled(mouseX: Double, mouseY: Double, deltaY: Double): Boolean {
        return handleMouseScrolled(mouseX, mouseY, deltaY)
    }

    private fun handleMouseScrolled(mouseX: Double, mouseY: Double, deltaY: Double): Boolean {
        val listTop = 50
        val listBottom = height - 70
        if (mouseY < listTop || mouseY > listBottom) return false
        val maxVisible = Math.max(1, (listBottom - listTop) / ROW_HEIGHT)
        val maxScroll = Math.max(0, servers.size - maxVisible)
        // Returns false when every entry fits, so the scroll is not consumed.
        if (maxScroll <= 0) return false
        // Each wheel event moves exactly one row, up for positive deltaY, whatever its size.
        val delta = if (deltaY > 0) -1 else 1
        scrollIndex = Math.max(0, Math.min(maxScroll, scrollIndex + delta))
        return true
    }

    override fun resize(minecraft: Minecraft, width: Int, height: Int) {
        super.resize(minecraft, width, height)
        // Widgets are cleared first so init does not add a second set of buttons; init also
        // reloads the entries from DlcServerList.
        clearWidgets()
        init()
    }

    private fun openAdd() {
        // A null entry opens the editor for a new server; the callback appends it, saves, and
        // selects the new last row.
        Minecraft.getInstance().setScreen(DlcServerEditScreen(this, null) { entry ->
            servers.add(entry)
            DlcServerList.setEntries(servers)
            DlcServerList.save()
            selectedIndex = servers.size - 1
            updateButtonStates()
        })
    }

    private fun editSelected() {
        val entry = getSelectedEntry() ?: return
        Minecraft.getInstance().setScreen(DlcServerEditScreen(this, entry) { updated ->
            if (selectedIndex >= 0 && selectedIndex < servers.size) {
                servers[selectedIndex] = updated
                DlcServerList.setEntries(servers)
                DlcServerList.save()
            }
            updateButtonStates()
        })
    }

    private fun deleteSelected() {
        val entry = getSelectedEntry() ?: return
        val title = Component.translatable("selectServer.deleteQuestion")
        val message = Component.translatable("selectServer.deleteWarning", entry.displayName)
        val confirm = ConfirmScreen({ result ->
            if (result && selectedIndex in servers.indices) {
                servers.removeAt(selectedIndex)
                if (selectedIndex >= servers.size) selectedIndex = servers.size - 1
                DlcServerList.setEntries(servers)
                DlcServerList.save()
            }
            updateButtonStates()
            // The confirm dialog replaced this screen, so it has to be reopened explicitly.
            Minecraft.getInstance().setScreen(this)
        }, title, message)
        Minecraft.getInstance().setScreen(confirm)
    }

    private fun connectSelected() {
        if (connecting) return
        val entry = getSelectedEntry()
        if (entry == null) {
            DlcScreenCompat.addOrUpdatePeriodicNotification(Minecraft.getInstance().toasts, Component.translatable("dlc_manager.server.select_required"), Component.empty())
            return
        }
        connecting = true
        updateButtonStates()
        // The exception argument is ignored: fetchInfo already turns failures into null, which
        // reaches the failure toast below.
        CompletableFuture.supplyAsync { fetchInfo(entry) }.whenComplete { info, _ ->
            Minecraft.getInstance().execute {
                // Minecraft.execute runs this on the client thread, where the flag reset, button
                // updates and screen change take place.
                connecting = false
                updateButtonStates()
                if (info == null) {
                    DlcScreenCompat.addOrUpdatePeriodicNotification(Minecraft.getInstance().toasts, Component.translatable("dlc_manager.server.connect_failed"), Component.empty())
                    return@execute
                }
                DlcServerCache.put(entry.key, info)
                // The server screen opens only while this list is still shown.
                if (Minecraft.getInstance().screen === this) Minecraft.getInstance().setScreen(DlcServerMaLiLibScreen(this, entry, info))
            }
        }
    }

    private fun fetchInfo(entry: DlcServerEntry): DlcServerInfo? {
        return try {
            // Any exception from the fetch becomes null, which connectSelected reports as a failed
            // connection.
            DlcServerConnection.fetchServerInfo(entry, 5000)
        } catch (e: Exception) {
            null
        }
    }

    private fun updateButtonStates() {
        val has = getSelectedEntry() != null
        deleteButton?.active = has
        editButton?.active = has
        // Connect stays disabled while a request is in flight, even with an entry selected.
        connectButton?.active = has && !connecting
    }

    private fun getSelectedEntry(): DlcServerEntry? {
        return if (selectedIndex in servers.indices) servers[selectedIndex] else null
    }

    private fun drawScrollBar(guiGraphics: GuiGraphics, top: Int, bottom: Int, totalLines: Int, maxVisible: Int, maxScroll: Int) {
        // No bar is drawn when every entry fits.
        if (totalLines <= maxVisible) return
        val barX = width - 20
        val barW = 6
        val trackH = bottom - top
        // Example: trackH 120, maxVisible 5, totalLines 10 gives thumbH 60; scrollIndex 3 of
        // maxScroll 5 then gives thumbY = top + 60*3/5 = top + 36.
        val thumbH = Math.max(20, (trackH * maxVisible) / Math.max(1, totalLines))
        val thumbY = top + (trackH - thumbH) * scrollIndex / Math.max(1, maxScroll)
        guiGraphics.fill(barX, top, barX + barW, bottom, 0xFF3B3B3B.toInt())
        guiGraphics.fill(barX, thumbY, barX + barW, thumbY + thumbH, 0xFF9B9B9B.toInt())
    }

    companion object {
        /**
         * Row pitch shared by the drawing, hit-testing and scrolling calculations.
         */
        private const val ROW_HEIGHT = 22
    }
}
