/*
 * Shows the self-update state and lets the user download the update, skip this version, or go back
 * to the parent screen. Without a preset result, init starts a background check. Checks and
 * downloads run on their own threads and apply their results via Minecraft.execute on the client
 * thread. The checking and downloading flags choose the status line drawn by render, and through
 * updateButtons after each change they decide which buttons are active. A successful download
 * opens a restart confirmation.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.selfupdate.DlcSelfUpdateService
import com.selladex.dlc_manager.client.selfupdate.DlcSelfUpdateService.SelfUpdateResult
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.screens.ConfirmScreen
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

class DlcSelfUpdateScreen @JvmOverloads constructor(
    private val parent: Screen?,
    preset: SelfUpdateResult?,
    private val showSkipThisUpdateButton: Boolean = false
) : Screen(Component.translatable("dlc_manager.self_update.title")) {
    /**
     * Stays null until a check finishes; a non-null preset makes init skip the check.
     */
    private var result: SelfUpdateResult? = preset
    private var downloadButton: Button? = null
    private var skipThisUpdateButton: Button? = null
    private var backButton: Button? = null
    private var checking = false
    private var downloading = false
    private var statusText: String? = null
    private var errorText: String? = null

    override fun init() {
        // With the skip button, three 110-wide buttons plus two 6-pixel gaps give 342, so startX
        // is width/2 - 171. Without it, two 140-wide buttons plus one gap give 286.
        val buttonWidth = if (showSkipThisUpdateButton) 110 else 140
        val buttonHeight = 20
        val gap = 6
        val y = this.height - 40
        val buttonCount = if (showSkipThisUpdateButton) 3 else 2
        val totalWidth = buttonWidth * buttonCount + gap * (buttonCount - 1)
        val startX = this.width / 2 - totalWidth / 2
        downloadButton = Button.builder(Component.translatable("dlc_manager.self_update.download")) {
            startDownload()
        }.bounds(startX, y, buttonWidth, buttonHeight).build()
        skipThisUpdateButton = if (showSkipThisUpdateButton) Button.builder(
            Component.translatable("dlc_manager.self_update.skip_this_update")
        ) {
            skipThisUpdate()
        }.bounds(startX + buttonWidth + gap, y, buttonWidth, buttonHeight).build() else null
        // The back button takes the last slot: with three buttons its x is startX + 232, and with
        // two it is startX + 146.
        backButton = Button.builder(
            Component.translatable("dlc_manager.self_update.skip")
        ) {
            Minecraft.getInstance().setScreen(this.parent)
        }.bounds(startX + (buttonWidth + gap) * (buttonCount - 1), y, buttonWidth, buttonHeight).build()
        this.downloadButton?.let { addRenderableWidget(it) }
        this.skipThisUpdateButton?.let { addRenderableWidget(it) }
        this.backButton?.let { addRenderableWidget(it) }
        // New buttons start in their default state, so they are synced here to the current flags
        // and result.
        this.updateButtons()
        // A later re-init keeps an existing result, and startCheck's guard stops a second check
        // while one is running.
        if (this.result == null) {
            this.startCheck()
        }
    }

    override fun render(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick)

        val centerX = this.width / 2
        var y = 30
        guiGraphics.drawCenteredString(this.font, this.title, centerX, y, 0xFFFFFF)
        y += 18

        // Read once into a local so the null checks hold for the whole frame.
        val current = result
        if (current != null && !current.currentVersion.isNullOrBlank()) {
            guiGraphics.drawCenteredString(
                this.font,
                Component.translatable("dlc_manager.self_update.current", current.currentVersion),
                centerX,
                y,
                0xC8C8C8
            )
            // Each version line moves y down by 14, so the status line lands under whatever was
            // drawn above it.
            y += 14
        }

        if (current != null && !current.latestVersion.isNullOrBlank() && current.hasUpdate) {
            guiGraphics.drawCenteredString(
                this.font,
                Component.translatable("dlc_manager.self_update.latest", current.latestVersion),
                centerX,
                y,
                0xC8C8C8
            )
            y += 14
        }

        // Only one status line is drawn, chosen by priority: checking, downloading, error, then
        // no-update. With no result and no activity, nothing shows.
        if (checking) {
            guiGraphics.drawCenteredString(
                this.font,
                Component.translatable("dlc_manager.self_update.checking"),
                centerX,
                y,
                0xE6E6E6
            )
        } else if (downloading) {
            guiGraphics.drawCenteredString(this.font, statusText ?: "", centerX, y, 0xE6E6E6)
        } else if (!errorText.isNullOrBlank()) {
            guiGraphics.drawCenteredString(this.font, errorText ?: "", centerX, y, 0xFF6B6B)
        } else if (current != null && !current.hasUpdate) {
            guiGraphics.drawCenteredString(this.font, Component.translatable("dlc_manager.self_update.none"), centerX, y, 0xC8C8C8)
        }

        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)
    }

    private fun startCheck() {
        if (checking) return
        checking = true
        errorText = null
        statusText = null
        this.updateButtons()
        // The service call runs off the client thread; its outcome is applied through execute, on
        // the thread where render and updateButtons read the same fields.
        Thread({
            val check = DlcSelfUpdateService.checkForUpdate()
            Minecraft.getInstance().execute {
                this.checking = false
                this.result = check
                this.updateButtons()
            }
        }, "dlc-self-update-check").start()
    }

    private fun startDownload() {
        val current = result
        // Uses the same conditions as the download button's active state, so a stale click does
        // nothing.
        if (downloading || checking || current == null || !current.hasUpdate) return
        downloading = true
        errorText = null
        statusText = Component.translatable("dlc_manager.self_update.downloading").string
        this.updateButtons()
        Thread({
            // Uses the result captured before the thread started, not whatever result holds later.
            val download = DlcSelfUpdateService.downloadUpdate(current)
            Minecraft.getInstance().execute {
                this.downloading = false
                if (download.success) {
                    this.showRestartPrompt()
                } else {
                    // After a failure, result still reports an update, so updateButtons re-enables
                    // download for a retry.
                    this.errorText = Component.translatable("dlc_manager.self_update.failed").string
                }
                this.updateButtons()
            }
        }, "dlc-self-update-download").start()
    }

    private fun showRestartPrompt() {
        // Confirming stops the client; declining returns to the parent, not to this screen.
        Minecraft.getInstance().setScreen(
            ConfirmScreen(
                { choice ->
                    if (choice) Minecraft.getInstance().stop()
                    else Minecraft.getInstance().setScreen(this.parent)
                },
                Component.translatable("dlc_manager.self_update.title"),
                Component.translatable("dlc_manager.self_update.restart"),
                Component.translatable("dlc_manager.restart_now"),
                Component.translatable("dlc_manager.restart_later")
            )
        )
    }

    private fun skipThisUpdate() {
        val current = result
        // The skip is recorded only when an update exists; the screen returns to the parent either
        // way.
        if (current != null && current.hasUpdate) {
            DlcSelfUpdateService.skipPromptForUpdate(current)
        }
        Minecraft.getInstance().setScreen(this.parent)
    }

    private fun updateButtons() {
        downloadButton?.apply {
            // result is a mutable property, so !! is needed after the null check. Download needs
            // an idle screen and an available update.
            active = !checking && !downloading && result != null && result!!.hasUpdate
            visible = true
        }
        skipThisUpdateButton?.apply {
            active = !downloading && !checking && result != null && result!!.hasUpdate
            visible = true
        }
        // Leaving through this button is blocked while a check or download runs.
        backButton?.apply { active = !downloading && !checking }
    }
}
