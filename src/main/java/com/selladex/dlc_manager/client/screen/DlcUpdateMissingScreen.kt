/*
 * Shows a modal that lists paths an update check reported missing, and lets the player either go
 * back to the parent screen or force the update anyway. Rendering and wheel scrolling share
 * scrollIndex, and both work out the visible window from the same 12-pixel lines between y=48 and
 * height-70. Forcing goes through DlcUpdatePackGuard for pack confirmation. It then runs the pack
 * session and DlcUpdateService.applyUpdates on a background thread and hands the outcome back to
 * the client thread, which picks a result or download screen. While applying is set, the screen
 * ignores Esc and close requests.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.pack.DlcPackUpdateCoordinator
import com.selladex.dlc_manager.client.pack.DlcPackUpdateGuard
import com.selladex.dlc_manager.client.remote.DlcRemoteManager
import com.selladex.dlc_manager.client.required.DlcRequiredManager
import com.selladex.dlc_manager.client.update.DlcUpdateService
import com.selladex.dlc_manager.core.DlcPaths

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

import kotlin.math.max
import kotlin.math.min

class DlcUpdateMissingScreen(
    private val parent: Screen?,
    private val updateResult: DlcUpdateService.UpdateCheckResult,
    missingPaths: List<String>?
) : DlcScreenCompat.MouseScroll(Component.translatable("dlc_manager.update.missing_title")) {

    /**
     * A null list becomes empty, so the list and scroll code see zero lines: nothing is drawn, no
     * bar appears and scrolling returns false.
     */
    private val missingPaths: List<String> = missingPaths ?: emptyList()

    /**
     * Kept so startApply can disable both buttons once an update starts.
     */
    private var forceButton: Button? = null
    private var cancelButton: Button? = null
    /**
     * Index of the first visible path; render clamps it when the window grows, and the wheel
     * handler moves it one line per event.
     */
    private var scrollIndex: Int = 0
    /**
     * Set by startApply; it blocks Esc and onClose and stops a second apply from starting.
     */
    private var applying: Boolean = false

    override fun init() {
        val buttonWidth = 120
        val buttonHeight = 20
        // Buttons sit 40 px above the bottom, below the list, which stops at height-70.
        val y = this.height - 40

        val force = Button.builder(Component.translatable("dlc_manager.update.force")) {
            confirmApply()
        }.bounds(this.width / 2 - buttonWidth - 6, y, buttonWidth, buttonHeight).build()

        val cancel = Button.builder(
            Component.translatable("dlc_manager.update.cancel")
        ) { Minecraft.getInstance().setScreen(parent) }
            .bounds(this.width / 2 + 6, y, buttonWidth, buttonHeight).build()

        forceButton = force
        cancelButton = cancel
        this.addRenderableWidget(force)
        this.addRenderableWidget(cancel)
    }

    override fun render(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick)

        val centerX = this.width / 2
        var y = 20
        val titleX = (this.width - this.font.width(this.title)) / 2
        // Title at y=20 and description at 36, so the list starts at 48, the same top that
        // handleCompatibleMouseScrolled hard-codes.
        guiGraphics.drawString(this.font, this.title, titleX, y, 0xFFFFFF, false)
        y += 16

        guiGraphics.drawCenteredString(
            this.font,
            Component.translatable("dlc_manager.update.missing_desc"),
            centerX,
            y,
            0xE6E6E6
        )
        y += 12

        drawMissingList(guiGraphics, y)

        // Widgets are drawn last so the buttons stay on top of the list.
        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)
    }

    private fun drawMissingList(guiGraphics: GuiGraphics, startY: Int) {
        val listTop = startY
        val listBottom: Int = this.height - 70
        val lineHeight = 12
        val totalLines = missingPaths.size
        // At least one line counts as visible even on a very short screen. For example, at height
        // 240: (170-48)/12 = 10 lines, and with 25 paths maxScroll = 15.
        val maxVisible = max(1, (listBottom - listTop) / lineHeight)
        val maxScroll = max(0, totalLines - maxVisible)

        // Clamped here because a resize can shrink maxScroll below an index set earlier.
        if (scrollIndex > maxScroll) {
            scrollIndex = maxScroll
        }

        var y = listTop
        val end = min(totalLines, scrollIndex + maxVisible)
        for (i in scrollIndex..<end) {
            val path = missingPaths[i]
            guiGraphics.drawString(this.font, "- $path", 24, y, 0xE6E6E6, false)
            y += lineHeight
        }

        drawScrollBar(guiGraphics, listTop, listBottom, totalLines, maxVisible, maxScroll)
    }

    private fun drawScrollBar(
        guiGraphics: GuiGraphics,
        top: Int,
        bottom: Int,
        totalLines: Int,
        maxVisible: Int,
        maxScroll: Int
    ) {
        // No bar is drawn when every path fits.
        if (maxScroll <= 0 || totalLines <= maxVisible) {
            return
        }

        val barX = this.width - 12
        val barWidth = 4
        // Bar length is the visible share of the track, at least 12 px. With the numbers above:
        // track 122, bar 122*10/25 = 48, free travel 74; at scrollIndex 15, barY = 48+74 = 122, so
        // the bar ends at the track bottom, 170.
        val barHeight = max(12, (bottom - top) * maxVisible / totalLines)
        val trackHeight = bottom - top
        val maxTrack = max(1, trackHeight - barHeight)
        val barY = top + ((scrollIndex.toFloat() / maxScroll) * maxTrack).toInt()

        guiGraphics.fill(barX, top, barX + barWidth, bottom, 0xFF2B2B2B.toInt())
        guiGraphics.fill(barX, barY, barX + barWidth, barY + barHeight, 0xFF6B6B6B.toInt())
    }

    override fun handleCompatibleMouseScrolled(mouseX: Double, mouseY: Double, deltaY: Double): Boolean {
        // Must match the startY that render passes to drawMissingList (20+16+12); if the header
        // changes, both places must change or the wheel limits and the drawn window disagree.
        val listTop = 48
        val listBottom: Int = this.height - 70
        val lineHeight = 12
        val totalLines = missingPaths.size
        val maxVisible = max(1, (listBottom - listTop) / lineHeight)
        val maxScroll = max(0, totalLines - maxVisible)
        // Returning false when nothing can scroll lets the event go on to other handlers.
        if (maxScroll <= 0) {
            return false
        }

        // Wheel up (positive delta) moves toward the first path; each event moves one line
        // whatever its size.
        val step = if (deltaY > 0) -1 else 1
        scrollIndex = max(0, min(maxScroll, scrollIndex + step))
        return true
    }

    override fun shouldCloseOnEsc(): Boolean {
        return !applying
    }

    override fun onClose() {
        if (!applying) {
            super.onClose()
        }
    }

    private fun confirmApply() {
        // The guard may call back at once or only after a confirm screen; either way startApply
        // gets the pack check and whether incompatible packs may be uninstalled. Declining leaves
        // this screen without applying.
        DlcUpdatePackGuard.confirmBeforeUpdate(this, updateResult.updates) { packCheck: DlcPackUpdateGuard.CheckResult?, uninstallIncompatible: Boolean ->
            this.startApply(
                packCheck,
                uninstallIncompatible
            )
        }
    }

    private fun startApply(packCheck: DlcPackUpdateGuard.CheckResult?, uninstallIncompatible: Boolean) {
        // Guards against a second start, for example a repeated callback.
        if (applying) {
            return
        }

        applying = true
        forceButton?.active = false
        cancelButton?.active = false

        // The work runs off the client thread; every screen change is posted back through
        // Minecraft.execute.
        Thread({
            var packSession: DlcPackUpdateCoordinator.UpdateSession? = null
            try {
                val coordinator = DlcPackUpdateCoordinator(DlcPaths.gameDir(), DlcPaths.dlcRoot())
                // The pack session is prepared before any update files change, so it can be
                // finished or rolled back depending on how the update ends.
                packSession = coordinator.prepareForUpdate(packCheck, uninstallIncompatible)
                val result = DlcUpdateService.applyUpdates(updateResult.updates, true)
                // A null result counts as failure and triggers the pack restore.
                if (result != null && result.isSuccess) {
                    packSession.finishAfterSuccessfulUpdate()
                } else {
                    packSession.restoreAfterFailedUpdate()
                }
                Minecraft.getInstance().execute { handleResult(result) }
            } catch (ex: Exception) {
                // Null here means prepareForUpdate itself threw, so there is nothing to restore. A
                // restore failure is attached to the original exception rather than replacing it.
                if (packSession != null) {
                    try {
                        packSession.restoreAfterFailedUpdate()
                    } catch (restoreError: Exception) {
                        ex.addSuppressed(restoreError)
                    }
                }
                val message = ex.message ?: "Failed to apply update"
                Minecraft.getInstance().execute {
                    // Cleared so the screen could close again, since it is being replaced with a
                    // failure result screen.
                    this.applying = false
                    Minecraft.getInstance().setScreen(
                        DlcUpdateResultScreen(
                            parent, false, Component.literal(message)
                        )
                    )
                }
            }
        }, "dlc-update-force").start()
    }

    private fun handleResult(result: DlcUpdateService.UpdateApplyResult?) {
        // Null or unsuccessful results get a failure screen built by
        // DlcUpdateService.toFailureComponent.
        if (result == null || !result.isSuccess) {
            val component = DlcUpdateService.toFailureComponent(result)
            Minecraft.getInstance().setScreen(DlcUpdateResultScreen(parent, false, component))
            return
        }

        if (tryShowPostUpdateDownloads(result)) {
            return
        }

        // A scheduled helper means the update completes after a restart, so the message says so.
        val message = if (result.isHelperScheduled)
            Component.translatable("dlc_manager.update.deferred_restart")
        else
            Component.translatable("dlc_manager.update.success")

        Minecraft.getInstance().setScreen(DlcUpdateResultScreen(parent, true, message))
    }

    private fun tryShowPostUpdateDownloads(result: DlcUpdateService.UpdateApplyResult?): Boolean {
        if (result == null || !result.isSuccess) {
            return false
        }

        // Required downloads are checked first, and at most one download prompt is shown. The
        // required screen receives the parent and the result, while the remote screen receives a
        // prepared success screen to continue to.
        if (result.hasRequiredAdd()) {
            val missing = DlcRequiredManager.collectMissingDownloadsForPrompt()
            if (missing.isNotEmpty()) {
                Minecraft.getInstance().setScreen(
                    DlcRequiredDownloadScreen(parent, missing, result)
                )
                return true
            }
        }

        return if (result.hasRemoteAdd()) {
            val missing = DlcRemoteManager.collectMissing()
            if (missing.isNotEmpty()) {
                Minecraft.getInstance().setScreen(
                    DlcRemoteDownloadScreen(createSuccessResultScreen(result), missing)
                )
                return true
            } else {
                false
            }
        } else {
            false
        }
    }

    /**
     * Same message choice as handleResult; used as the screen a remote download prompt moves on
     * to.
     */
    private fun createSuccessResultScreen(result: DlcUpdateService.UpdateApplyResult?): Screen {
        val message = if (result != null && result.isHelperScheduled)
            Component.translatable("dlc_manager.update.deferred_restart")
        else
            Component.translatable("dlc_manager.update.success")
        return DlcUpdateResultScreen(parent, true, message)
    }
}
