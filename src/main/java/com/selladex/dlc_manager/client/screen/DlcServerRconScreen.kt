/*
 * Shows an RCON screen for one saved server entry, first as a connect panel with port and password
 * fields, then, after a successful probe, as a hub that opens the player, console and
 * quick-command screens. init() rebuilds the widgets from the connectOnly flag, so flipping that
 * flag and calling init() again switches panels. Network work runs on CompletableFuture background
 * threads, and results are applied back on the client thread through Minecraft.execute, where they
 * update connected, statusText and the button states. A successful connection writes the port and
 * password into the entry and into the persisted server list.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.server.DlcServerConnection
import com.selladex.dlc_manager.client.server.DlcServerEntry
import com.selladex.dlc_manager.client.server.DlcServerList
import com.selladex.dlc_manager.client.server.DlcServerRconInfo
import com.selladex.dlc_manager.server.DlcRconClient
import java.util.concurrent.CompletableFuture
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

/**
 * parent is where both Back buttons return; entry supplies the host and the saved RCON settings,
 * and when it is null the host is blank, so connect does nothing.
 */
class DlcServerRconScreen(
    private val parent: Screen?,
    private val entry: DlcServerEntry?
) : Screen(Component.translatable("dlc_manager.server.rcon_title")) {
    private var portField: EditBox? = null
    private var passwordField: EditBox? = null
    private var connectButton: Button? = null
    private var backButton: Button? = null
    private var playersButton: Button? = null
    private var consoleButton: Button? = null
    private var quickButton: Button? = null
    private var rconEnabled: Boolean = false
    private var passwordSet: Boolean = false
    private var connected: Boolean = false
    private var loadingInfo: Boolean = false
    /**
     * Starts true and is set to false only by a successful connect; nothing sets it back, so later
     * re-inits, such as on resize, keep showing the hub.
     */
    private var connectOnly: Boolean = true
    /**
     * Keeps the automatic connect to one attempt, because initConnectPanel runs again whenever
     * init is repeated.
     */
    private var autoConnectAttempted: Boolean = false
    private var connectingRcon: Boolean = false
    private var statusText: String? = null
    /**
     * Used when the entry has no positive saved port.
     */
    private var rconPort: Int = 25575
    private var rconPassword: String = ""

    override fun init() {
        // connect calls init() directly to swap panels, so the previous panel's widgets are
        // removed first, or the connect fields would remain beside the hub buttons.
        clearWidgets()
        // Runs on every init; after a successful connect the entry already holds the values just
        // saved, so the reload keeps them.
        loadSavedRcon()
        if (connectOnly) {
            initConnectPanel()
        } else {
            initHubPanel()
        }
    }

    private fun initConnectPanel() {
        val centerX = width / 2
        val topY = 60
        // Narrow screens shrink the fields, e.g. width 250 gives 250 - 80 = 170 instead of 220.
        val fieldWidth = 220.coerceAtMost(width - 80)
        val fieldX = centerX - fieldWidth / 2

        portField = EditBox(font, fieldX, topY + 18, fieldWidth, 20, Component.translatable("dlc_manager.server.rcon_port")).apply {
            setMaxLength(16)
            value = rconPort.toString()
        }
        passwordField = EditBox(font, fieldX, topY + 44, fieldWidth, 20, Component.translatable("dlc_manager.server.rcon_password")).apply {
            setMaxLength(256)
            value = rconPassword
        }
        addRenderableWidget(portField!!)
        addRenderableWidget(passwordField!!)

        val buttonY = topY + 76
        val buttonWidth = 90
        val gap = 8
        val totalWidth = buttonWidth * 2 + gap
        // Both buttons together span 90 + 8 + 90 = 188 pixels, so starting at centerX - 94 centres
        // the pair.
        val startX = centerX - totalWidth / 2
        connectButton = addRenderableWidget(
            Button.builder(Component.translatable("dlc_manager.server.rcon_connect")) {
                connect()
            }.bounds(startX, buttonY, buttonWidth, 20).build()
        )
        backButton = addRenderableWidget(
            Button.builder(Component.translatable("gui.back")) {
                Minecraft.getInstance().setScreen(parent)
            }.bounds(startX + buttonWidth + gap, buttonY, buttonWidth, 20).build()
        )

        // The fetch may later overwrite the port field with the server-reported port.
        loadRconInfo()
        updateButtonStates()
        // Try a saved password once without waiting for the user.
        if (!autoConnectAttempted && rconPassword.isNotBlank()) {
            // Set before connecting so a failed attempt is not retried automatically when the
            // panel is rebuilt.
            autoConnectAttempted = true
            connect()
        }
    }

    private fun initHubPanel() {
        val centerX = width / 2
        val startY = 80
        val buttonWidth = 140
        val buttonHeight = 20
        val gap = 8

        playersButton = addRenderableWidget(
            Button.builder(Component.translatable("dlc_manager.server.rcon_players")) {
                openPlayers()
            }.bounds(centerX - buttonWidth / 2, startY, buttonWidth, buttonHeight).build()
        )

        consoleButton = addRenderableWidget(
            Button.builder(Component.translatable("dlc_manager.server.rcon_console")) {
                openConsole()
            }.bounds(centerX - buttonWidth / 2, startY + (buttonHeight + gap), buttonWidth, buttonHeight).build()
        )

        quickButton = addRenderableWidget(
            Button.builder(Component.translatable("dlc_manager.server.rcon_common")) {
                openQuickCommands()
            }.bounds(centerX - buttonWidth / 2, startY + (buttonHeight + gap) * 2, buttonWidth, buttonHeight).build()
        )

        backButton = addRenderableWidget(
            Button.builder(Component.translatable("gui.back")) {
                Minecraft.getInstance().setScreen(parent)
            }.bounds(centerX - buttonWidth / 2, startY + (buttonHeight + gap) * 3 + 6, buttonWidth, buttonHeight).build()
        )

        updateButtonStates()
    }

    override fun render(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick)
        guiGraphics.drawCenteredString(font, title, width / 2, 20, 0xFFFFFF)
        val hostLabel = entry?.host ?: ""
        val hostText = Component.translatable("dlc_manager.server.rcon_host")
        val hostTextWidth = font.width(hostText)
        val startX = width / 2 - 120
        guiGraphics.drawString(font, hostText, startX, 42, 0xC8C8C8, false)
        guiGraphics.drawString(font, hostLabel, startX + hostTextWidth + 6, 42, 0xE6E6E6, false)
        // Status is drawn only when it has visible text, e.g. not before the first info fetch
        // finishes.
        if (statusText != null && statusText!!.isNotBlank()) {
            guiGraphics.drawCenteredString(font, statusText ?: "", width / 2, 60, 0xC8C8C8)
        }
        if (connectOnly) {
            portField?.let {
                val label = Component.translatable("dlc_manager.server.rcon_port")
                // Right-aligns each label so it ends 6 pixels left of its field and sits roughly
                // centred in the 20-pixel height.
                val labelX = it.x - font.width(label) - 6
                guiGraphics.drawString(font, label, labelX, it.y + 6, 0xC8C8C8, false)
            }
            passwordField?.let {
                val label = Component.translatable("dlc_manager.server.rcon_password")
                val labelX = it.x - font.width(label) - 6
                guiGraphics.drawString(font, label, labelX, it.y + 6, 0xC8C8C8, false)
            }
        }
        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)
    }

    override fun tick() {
        // Re-applies the same enable rules as updateButtonStates every tick, so widget states
        // follow flags changed by the background callbacks.
        if (connectOnly) {
            connectButton?.active = !connectingRcon
        } else {
            playersButton?.active = connected
            consoleButton?.active = connected
            quickButton?.active = connected
        }
    }

    private fun connect() {
        val host = entry?.host ?: ""
        val port = parsePort()
        val password = passwordField?.value ?: ""
        // Returning before connectingRcon is set leaves the Connect button enabled when there is
        // no host.
        if (host.isBlank()) return
        connectingRcon = true
        // The values are stored before the probe, so a later saveRconConfig or child screen uses
        // exactly what was tried.
        rconPort = port
        rconPassword = password
        updateButtonStates()
        // Probe the connection with a harmless command.
        CompletableFuture.supplyAsync {
            // Any non-null response counts as success; the reply text itself is not inspected.
            DlcRconClient.execute(host, port, password, "list", 8000)
        }.whenComplete { response, _ ->
            Minecraft.getInstance().execute {
                connectingRcon = false
                if (response == null) {
                    connected = false
                    statusText = Component.translatable("dlc_manager.server.rcon_connect_failed").string
                    DlcScreenCompat.addOrUpdatePeriodicNotification(
                        Minecraft.getInstance().toasts,
                        Component.translatable("dlc_manager.server.rcon_connect_failed"),
                        Component.empty()
                    )
                } else {
                    connected = true
                    statusText = Component.translatable("dlc_manager.server.rcon_connected").string
                    saveRconConfig()
                    // Flipping the flag and then re-running init() replaces the connect panel with
                    // the hub buttons.
                    connectOnly = false
                    init()
                }
                updateButtonStates()
            }
        }
    }

    private fun openPlayers() {
        // Passing this as parent lets the child screen return here, together with the port and
        // password that connected.
        Minecraft.getInstance().setScreen(DlcServerRconPlayersScreen(this, entry, rconPort, rconPassword))
    }

    private fun openConsole() {
        Minecraft.getInstance().setScreen(DlcServerRconConsoleScreen(this, entry, rconPort, rconPassword))
    }

    private fun openQuickCommands() {
        Minecraft.getInstance().setScreen(DlcServerRconQuickScreen(this, entry, rconPort, rconPassword))
    }

    private fun parsePort(): Int {
        // In hub mode the field may be absent, so the current port is kept.
        val portField = this.portField ?: return rconPort
        var value = portField.value.trim().toIntOrNull()
        // Invalid input falls back to 25575, not to the saved port; e.g. "abc" or "70000" both
        // give 25575.
        if (value == null || value < 1 || value > 65535) {
            value = 25575
        }
        return value
    }

    private fun loadRconInfo() {
        // Prevents overlapping fetches when the connect panel is rebuilt before the previous fetch
        // finishes.
        if (loadingInfo) return
        loadingInfo = true
        CompletableFuture.supplyAsync {
            fetchRconInfo()
        }.whenComplete { info, _ ->
            Minecraft.getInstance().execute {
                loadingInfo = false
                if (info != null) {
                    rconEnabled = info.enabled
                    passwordSet = info.passwordSet
                    // This replaces whatever the user typed in the port field with the
                    // server-reported port.
                    portField?.value = info.port.toString()
                }
                // A connection made while the info was loading keeps its "connected" status.
                statusText = if (connected) statusText else if (!rconEnabled) {
                    // When the fetch fails, rconEnabled keeps its previous value, which starts
                    // false, so the disabled message shows; a disabled server is reported before a
                    // missing password.
                    Component.translatable("dlc_manager.server.rcon_disabled").string
                } else {
                    if (!passwordSet) {
                        Component.translatable("dlc_manager.server.rcon_password_missing").string
                    } else {
                        Component.translatable("dlc_manager.server.rcon_disconnected").string
                    }
                }
                updateButtonStates()
            }
        }
    }

    private fun fetchRconInfo(): DlcServerRconInfo? {
        return try {
            DlcServerConnection.fetchRconInfo(entry, 8000)
        } catch (e: Exception) {
            null
        }
    }

    private fun updateButtonStates() {
        if (connectOnly) {
            connectButton?.active = !connectingRcon
        } else {
            playersButton?.active = connected
            consoleButton?.active = connected
            quickButton?.active = connected
        }
    }

    private fun loadSavedRcon() {
        val current = entry ?: return
        // A zero or negative saved port keeps the current default.
        if (current.rconPort > 0) rconPort = current.rconPort
        if (current.rconPassword != null) rconPassword = current.rconPassword ?: ""
    }

    private fun saveRconConfig() {
        val current = entry ?: return
        current.rconPort = rconPort
        current.rconPassword = rconPassword
        // Reloads from storage first so the write starts from the latest saved list rather than a
        // stale copy.
        DlcServerList.load()
        val list = DlcServerList.getEntries().toMutableList()
        var updated = false
        for (item in list) {
            if (item == null) continue
            // Entries are matched by key; only the first match is updated.
            if (current.key == item.key) {
                item.rconPort = rconPort
                item.rconPassword = rconPassword
                updated = true
                break
            }
        }
        if (!updated) {
            // An entry not yet in the list is appended, so its RCON settings are still saved.
            list.add(current)
        }
        DlcServerList.setEntries(list)
        DlcServerList.save()
    }
}
