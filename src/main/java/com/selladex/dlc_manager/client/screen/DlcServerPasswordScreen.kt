/*
 * Shows a modal prompt for a DLC server's port and password, then fetches the server's info off
 * the client thread before opening the next screen. init builds two fields and two buttons from
 * the entry's stored values and, if autoConnect is set and a non-blank password is stored, starts
 * connecting at once. startConnect checks the port with parsePort, writes the port and trimmed
 * password into the shared entry, and runs fetchInfo in a CompletableFuture whose result is
 * handled back on the client thread. The connecting flag blocks overlapping attempts and disables
 * both buttons. On success the entry is saved and the info cached before the next screen opens; on
 * failure a toast is shown.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.server.DlcServerCache
import com.selladex.dlc_manager.client.server.DlcServerConnection
import com.selladex.dlc_manager.client.server.DlcServerEntry
import com.selladex.dlc_manager.client.server.DlcServerInfo
import com.selladex.dlc_manager.client.server.DlcServerList
import java.util.concurrent.CompletableFuture
import kotlin.math.min
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

/**
 * parent is the screen that the back button returns to, and it is also passed on to whichever
 * screen opens after a successful fetch.
 */
class DlcServerPasswordScreen @JvmOverloads constructor(
    private val parent: Screen?,
    private val entry: DlcServerEntry,
    private val autoConnect: Boolean,
    private val openServerManagerOnSuccess: Boolean = false,
) : Screen(Component.translatable("dlc_manager.server.password_title")) {
    private var portField: EditBox? = null
    private var passwordField: EditBox? = null
    private var connectButton: Button? = null
    private var backButton: Button? = null
    /**
     * True from the start of a connection attempt until its result is handled on the client
     * thread; while it is true, startConnect returns early and both buttons stay inactive.
     */
    private var connecting = false

    override fun init() {
        val fieldWidth = min(260, width - 40)
        val fieldHeight = 18
        val centerX = width / 2
        // For example, a height of 240 gives a startY of 88, so the password field sits at 112 and
        // the buttons at 144.
        val startY = height / 2 - 32

        portField = EditBox(font, centerX - fieldWidth / 2, startY, fieldWidth, fieldHeight, Component.empty()).apply {
            value = entry.port.toString()
            // Only digit characters are accepted, but an empty value still passes; parsePort
            // treats empty text as the entry's stored port.
            setFilter { s -> s.chars().allMatch { Character.isDigit(it) } }
        }
        addRenderableWidget(portField!!)

        passwordField = EditBox(font, centerX - fieldWidth / 2, startY + 24, fieldWidth, fieldHeight, Component.empty())
            .apply { entry.password?.let { value = it } }
        addRenderableWidget(passwordField!!)

        val buttonWidth = 90
        val buttonHeight = 20
        val buttonY = startY + 56
        connectButton = Button.builder(Component.translatable("dlc_manager.server.connect")) {
            startConnect()
        }.bounds(centerX - buttonWidth - 6, buttonY, buttonWidth, buttonHeight).build()
        backButton = Button.builder(Component.translatable("gui.back")) {
            Minecraft.getInstance().setScreen(parent)
        }.bounds(centerX + 6, buttonY, buttonWidth, buttonHeight).build()

        addRenderableWidget(connectButton!!)
        addRenderableWidget(backButton!!)
        updateButtonState()

        // Auto-connect is skipped when no password is stored, so the user can type one first.
        if (autoConnect && !entry.password.isNullOrBlank()) {
            startConnect()
        }
    }

    override fun render(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick)
        val centerX = width / 2
        guiGraphics.drawCenteredString(font, title, centerX, height / 2 - 60, 0xFFFFFF)
        val address = entry.host.orEmpty()
        guiGraphics.drawCenteredString(font, Component.translatable("dlc_manager.server.address", address), centerX, height / 2 - 48, 0xC8C8C8)

        portField?.let { drawFieldLabel(guiGraphics, "dlc_manager.server.port", it) }
        passwordField?.let { drawFieldLabel(guiGraphics, "dlc_manager.server.password", it) }

        // Runs every frame so the buttons follow the connecting flag, which is changed from the
        // completion callback.
        updateButtonState()
        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)
    }

    private fun drawFieldLabel(guiGraphics: GuiGraphics, key: String, field: EditBox) {
        val labelWidth = font.width(Component.translatable(key))
        var x = field.x - labelWidth - 8
        // The label sits 8 pixels left of the field and is clamped to the screen edge; a field at
        // x 30 with a 40-pixel label gives -18, which becomes 8.
        if (x < 8) x = 8
        val y = field.y + (field.height - font.lineHeight) / 2
        guiGraphics.drawString(font, Component.translatable(key), x, y, 0xC8C8C8, false)
    }

    private fun updateButtonState() {
        connectButton?.active = !connecting
        backButton?.active = !connecting
    }

    private fun startConnect() {
        if (connecting) return
        val port = parsePort()
        // parsePort has already shown a toast for an invalid value, so this only stops the
        // attempt.
        if (port <= 0) return

        connecting = true
        entry.port = port
        // The trimmed password is written into the entry before the fetch, because fetchInfo
        // receives this same entry.
        entry.password = passwordField?.value?.trim().orEmpty()
        updateButtonState()

        CompletableFuture.supplyAsync { fetchInfo(entry) }
            .whenComplete { info, _ ->
                Minecraft.getInstance().execute {
                    connecting = false
                    updateButtonState()
                    if (info == null) {
                        showConnectFailedToast()
                        return@execute
                    }
                    saveEntry(entry)
                    DlcServerCache.put(entry.key, info)
                    if (openServerManagerOnSuccess) {
                        Minecraft.getInstance().setScreen(
                            DlcServerManagerScreen(parent, entry, info, DlcServerManagerScreen.Tab.SERVERS, true),
                        )
                    } else {
                        Minecraft.getInstance().setScreen(DlcServerMaLiLibScreen(parent, entry, info))
                    }
                }
            }
    }

    private fun fetchInfo(entry: DlcServerEntry): DlcServerInfo? {
        return try {
            // Passes 5000 as the second argument to fetchServerInfo.
            DlcServerConnection.fetchServerInfo(entry, 5000)
        } catch (e: Exception) {
            null
        }
    }

    private fun saveEntry(entry: DlcServerEntry) {
        DlcServerList.load()
        val list = ArrayList(DlcServerList.getEntries())
        var replaced = false
        // Matches by key and updates the stored item in place. Its name is replaced only if the
        // new name is not blank; if no item matches, the entry is appended.
        for (item in list) {
            if (item == null || item.key != entry.key) continue
            item.password = entry.password
            item.port = entry.port
            if (!entry.name.isNullOrBlank()) {
                item.name = entry.name
            }
            replaced = true
            break
        }
        if (!replaced) {
            list.add(entry)
        }
        DlcServerList.setEntries(list)
        DlcServerList.setLastSelectedKey(entry.key)
        // Saves only after the list and last-selected key are both set.
        DlcServerList.save()
    }

    private fun parsePort(): Int {
        val text = portField?.value?.trim().orEmpty()
        if (text.isEmpty()) {
            return entry.port
        }
        return try {
            val value = text.toInt()
            if (value in 1..65535) {
                value
            } else {
                showPortInvalidToast()
                -1
            }
        } catch (e: NumberFormatException) {
            showPortInvalidToast()
            -1
        }
    }

    private fun showPortInvalidToast() {
        DlcScreenCompat.addOrUpdatePeriodicNotification(
            Minecraft.getInstance().toasts,
            Component.translatable("dlc_manager.server.port_invalid"),
            Component.empty(),
        )
    }

    private fun showConnectFailedToast() {
        DlcScreenCompat.addOrUpdatePeriodicNotification(
            Minecraft.getInstance().toasts,
            Component.translatable("dlc_manager.server.connect_failed"),
            Component.empty(),
        )
    }

}
