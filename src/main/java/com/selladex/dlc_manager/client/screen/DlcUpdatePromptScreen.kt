/*
 * Shows the DLC updates found by a check, lets the player confirm and apply them on a background
 * thread, then moves to a result, missing-files or follow-up download screen. If any update
 * manifest is hidden, the screen is in forced mode: only an apply button is shown and Esc does
 * nothing. Each render rebuilds the wrapped update lines and draws the window of them that starts
 * at `scrollIndex`; the scroll handler moves that same index. Applying runs confirm dialog, then
 * `DlcUpdatePackGuard.confirmBeforeUpdate`, then `startApply`, then a worker thread, and finally
 * `handleApplyResult`, which runs back on the client thread.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.core.DlcMarkdownRenderer
import com.selladex.dlc_manager.client.pack.DlcPackUpdateCoordinator
import com.selladex.dlc_manager.client.pack.DlcPackUpdateGuard
import com.selladex.dlc_manager.client.remote.DlcRemoteManager
import com.selladex.dlc_manager.client.required.DlcRequiredManager
import com.selladex.dlc_manager.client.update.DlcUpdatePackage
import com.selladex.dlc_manager.client.update.DlcUpdateService
import com.selladex.dlc_manager.core.DlcPaths
import com.selladex.dlc_manager.platform.CrossPlatformRuntime

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.screens.ConfirmScreen
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.util.FormattedCharSequence

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Modal prompt for one update check result; `parent` is the screen restored on cancel or skip, and
 * it is passed on to every follow-up screen.
 */
class DlcUpdatePromptScreen : DlcScreenCompat.MouseScroll {
    private val parent: Screen?
    private val result: DlcUpdateService.UpdateCheckResult?
    private val allowSkipThisUpdate: Boolean
    /**
     * Computed once in the constructor from the manifests' hidden flags; it decides the button
     * layout and blocks Esc.
     */
    private val forceUpdate: Boolean
    /**
     * Buttons a layout does not use are left null, and `render` toggles them with safe calls, so
     * missing buttons are simply skipped.
     */
    private var applyButton: Button? = null
    private var skipThisUpdateButton: Button? = null
    private var cancelButton: Button? = null
    /**
     * Index of the first visible update line; both `drawUpdateList` and `handleMouseScrolled`
     * clamp it to their own maximum.
     */
    private var scrollIndex = 0
    /**
     * Set by `startApply`; while true, every button is disabled on each frame and `onClose` is
     * ignored. Only the exception path sets it back to false.
     */
    private var applying = false
    private var statusText: String? = null
    /**
     * A negative value means no numeric progress is known yet, so `render` shows the status text
     * but no bar or percentage.
     */
    private var progress = -1f

    @JvmOverloads
    constructor(
        parent: Screen?,
        result: DlcUpdateService.UpdateCheckResult?,
        allowSkipThisUpdate: Boolean = false
    ) : super(Component.translatable("dlc_manager.update.title")) {
        this.parent = parent
        this.result = result
        this.allowSkipThisUpdate = allowSkipThisUpdate
        forceUpdate = hasHiddenUpdates(result)
    }

    /**
     * Builds one of three layouts 40 px above the bottom edge: a single centred apply button when
     * forced, apply/skip/cancel when skipping is allowed, or apply/cancel otherwise.
     */
    override fun init() {
        val buttonW = 120
        val buttonH = 20
        val y = height - 40
        if (forceUpdate) {
            applyButton = Button.builder(
                Component.translatable("dlc_manager.update.apply")
            ) { confirmApply() }
                .bounds((width / 2) - (buttonW / 2), y, buttonW, buttonH)
                .build()
            skipThisUpdateButton = null
            cancelButton = null
            addRenderableWidget(applyButton)
        } else if (allowSkipThisUpdate) {
            val gap = 6
            val skipW = 108
            // The row is 120*2 + 108 + 6*2 = 360 px wide, so on a 400 px wide screen it starts at
            // x = 200 - 180 = 20.
            val totalW = buttonW * 2 + skipW + gap * 2
            val startX = (width / 2) - (totalW / 2)
            applyButton = Button.builder(
                Component.translatable("dlc_manager.update.apply")
            ) { confirmApply() }
                .bounds(startX, y, buttonW, buttonH)
                .build()
            skipThisUpdateButton = Button.builder(
                Component.translatable("dlc_manager.self_update.skip_this_update")
            ) { skipThisUpdate() }
                .bounds(startX + buttonW + gap, y, skipW, buttonH)
                .build()
            cancelButton = Button.builder(
                Component.translatable("dlc_manager.update.cancel")
            ) { Minecraft.getInstance().setScreen(parent) }
                .bounds(startX + buttonW + gap + skipW + gap, y, buttonW, buttonH)
                .build()
            addRenderableWidget(applyButton)
            addRenderableWidget(skipThisUpdateButton)
            addRenderableWidget(cancelButton)
        } else {
            applyButton = Button.builder(
                Component.translatable("dlc_manager.update.apply")
            ) { confirmApply() }
                .bounds((width / 2) - buttonW - 6, y, buttonW, buttonH)
                .build()
            cancelButton = Button.builder(
                Component.translatable("dlc_manager.update.cancel")
            ) { Minecraft.getInstance().setScreen(parent) }
                .bounds((width / 2) + 6, y, buttonW, buttonH)
                .build()
            skipThisUpdateButton = null
            addRenderableWidget(applyButton)
            addRenderableWidget(cancelButton)
        }
    }

    /**
     * The skip is recorded only when the result actually has updates, but the screen returns to
     * `parent` in every case.
     */
    private fun skipThisUpdate() {
        if (result != null && result.hasUpdates()) {
            DlcUpdateService.skipPromptForUpdate(result)
        }
        Minecraft.getInstance().setScreen(parent)
    }

    /**
     * On "yes", the pack guard is given this screen and the pending updates, and it calls back
     * with a pack check result and an uninstall flag that go straight into `startApply` with
     * `forceMissing` false. On "no", this screen is shown again.
     */
    private fun confirmApply() {
        Minecraft.getInstance().setScreen(
            ConfirmScreen(
                { ok ->
                    if (ok) {
                        DlcUpdatePackGuard.confirmBeforeUpdate(
                            this,
                            result?.updates
                        ) { check, uninstall ->
                            startApply(false, check, uninstall)
                        }
                    } else {
                        Minecraft.getInstance().setScreen(this)
                    }
                },
                Component.translatable("dlc_manager.update.title"),
                DlcConfirmUtil.buildUpdateConfirmApplyMessage(),
                DlcConfirmUtil.confirmYes(),
                DlcConfirmUtil.confirmNo()
            )
        )
    }

    override fun render(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick)
        // Button states are synced to `applying` on every frame, so they follow changes made on
        // the worker thread's callbacks without any extra bookkeeping.
        applyButton?.active = !applying
        cancelButton?.active = !applying
        skipThisUpdateButton?.active = !applying

        val centerX = width / 2
        // Vertical layout: title at 20, current version at 36, the status or description at 50.
        // The list then starts at 62, or at 86 while a progress bar is shown.
        var y = 20
        val titleX = (width - font.width(title)) / 2
        guiGraphics.drawString(font, title, titleX, y, 0xFFFFFF, false)
        y += 16

        // With no current version, `normalizeVersion` turns both blanks into defaults, so the line
        // reads "1.0.0+1.0.0".
        val currentVersion = if (result?.current == null) formatVersionPair("", "")
        else formatVersionPair(result?.current?.base, result?.current?.dlc)
        guiGraphics.drawCenteredString(
            font,
            Component.translatable("dlc_manager.update.current_full", currentVersion),
            centerX,
            y,
            0xC8C8C8
        )
        y += 14

        if (applying) {
            guiGraphics.drawCenteredString(
                font,
                statusText ?: "",
                centerX,
                y,
                0xE6E6E6
            )
            y += 12
            if (progress >= 0f) {
                drawProgressBar(guiGraphics, centerX - 120, y, 240, 8, progress)
                // Clamps before rounding; a progress of 0.456 is shown as 46%.
                val percent = (max(0f, min(1f, progress)) * 100f).roundToInt()
                guiGraphics.drawCenteredString(font, percent.toString() + "%", centerX, y + 12, 0xC8C8C8)
                y += 24
            }
        } else {
            guiGraphics.drawCenteredString(
                font,
                Component.translatable("dlc_manager.update.desc"),
                centerX,
                y,
                0xE6E6E6
            )
            y += 12
        }

        drawUpdateList(guiGraphics, y)
        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)
    }

    /**
     * Example: with height 240 and a list top of 62, the list ends at 170, which fits 108 / 12 = 9
     * lines. With 20 lines the largest start index is 11.
     */
    private fun drawUpdateList(guiGraphics: GuiGraphics, listTop: Int) {
        val lines = buildUpdateLines()
        val listBottom = this.height - 70
        val lineH = 12
        val maxLines = max(1, (listBottom - listTop) / lineH)
        val total = lines.size
        val maxIndex = max(0, total - maxLines)
        // The line count and available height can change between frames (resize, progress bar
        // appearing), so the stored index is clamped before it is used.
        if (scrollIndex > maxIndex) {
            scrollIndex = maxIndex
        }
        var y = listTop
        val end = min(total, scrollIndex + maxLines)
        for (i in scrollIndex until end) {
            guiGraphics.drawString(font, lines[i], 24, y, 0xE6E6E6, false)
            y += lineH
        }
        drawScrollBar(guiGraphics, listTop, listBottom, total, maxLines, maxIndex)
    }

    /**
     * Rebuilt on every render and scroll event. Each update adds its wrapped version line, then a
     * changelog heading and its markdown lines when the changelog is not blank, then one empty
     * separator line.
     */
    private fun buildUpdateLines(): MutableList<FormattedCharSequence> {
        val lines: MutableList<FormattedCharSequence> = ArrayList()
        val updates = result?.updates ?: emptyList()
        if (updates.isEmpty()) {
            return lines
        }
        val lang = CrossPlatformRuntime.languageCode()
        // The wrap width never drops below 120 px; on a 300 px wide screen it is 244.
        val maxW = max(120, width - 56)
        for (update in updates) {
            val entry = "- " + formatUpdateLine(update)
            lines.addAll(font.split(Component.literal(entry), maxW))

            // The changelog is chosen for the current language; null manifests or changelogs
            // become empty and are skipped.
            val changelog = update?.manifest?.resolveChangelog(lang).orEmpty()
            if (!changelog.isBlank()) {
                lines.addAll(
                    font.split(
                        Component.translatable("dlc_manager.update.changelog_tooltip_title"),
                        maxW
                    )
                )

                lines.addAll(
                    DlcMarkdownRenderer.wrapMarkdown(
                        font,
                        changelog,
                        maxW
                    )
                )
            }
            lines.add(FormattedCharSequence.EMPTY)
        }
        return lines
    }

    /**
     * Returns an empty string when the manifest or its version is missing, so that entry appears
     * as just "- ".
     */
    private fun formatUpdateLine(update: DlcUpdatePackage?): String {
        val manifest = update?.manifest ?: return ""
        val version = manifest.version ?: return ""

        val normalizedOldBase = normalizeVersion(version.base)
        val normalizedOldDlc = normalizeVersion(version.dlcOld)

        var normalizedNewBase = normalizeVersion(version.baseNew)
        var normalizedNewDlc = normalizeVersion(version.dlcNew)

        // A blank new value means that component did not change, so it falls back to the old value
        // and the two compare equal below.
        if (normalizedNewBase.isBlank()) normalizedNewBase = normalizedOldBase
        if (normalizedNewDlc.isBlank()) normalizedNewDlc = normalizedOldDlc

        val compact = compactTransition(
            normalizedOldBase,
            normalizedOldDlc,
            normalizedNewBase,
            normalizedNewDlc
        )
        val oldV = compact[0]
        val newV = compact[1]

        // Example: base 1.2 to 1.3 with dlc 5 unchanged gives "1.2 -> 1.3"; if neither component
        // changed, only "1.2+5" is shown.
        return if (oldV == newV) oldV else "$oldV -> $newV"
    }

    private fun formatVersionPair(base: String?, dlc: String?): String {
        return normalizeVersion(base) + "+" + normalizeVersion(dlc)
    }

    /**
     * Shows only the component that changed, or the full base+dlc pair when both changed or
     * neither did. The two array slots are the old and new text.
     */
    private fun compactTransition(
        oldBase: String?,
        oldDlc: String?,
        newBase: String?,
        newDlc: String?
    ): Array<String> {
        // Normalizing again is harmless: an already trimmed, non-blank value is returned
        // unchanged.
        val fromBase = normalizeVersion(oldBase)
        val fromDlc = normalizeVersion(oldDlc)
        val toBase = normalizeVersion(newBase)
        val toDlc = normalizeVersion(newDlc)

        val baseChanged = fromBase != toBase
        val dlcChanged = fromDlc != toDlc

        if (baseChanged && dlcChanged) {
            return arrayOf(
                formatVersionPair(fromBase, fromDlc),
                formatVersionPair(toBase, toDlc)
            )
        }
        if (baseChanged) {
            return arrayOf(fromBase, toBase)
        }
        if (dlcChanged) {
            return arrayOf(fromDlc, toDlc)
        }
        return arrayOf(
            formatVersionPair(fromBase, fromDlc),
            formatVersionPair(toBase, toDlc)
        )
    }

    /**
     * Null or blank versions become "1.0.0"; any other value is only trimmed.
     */
    private fun normalizeVersion(value: String?): String {
        if (value == null || value.isBlank()) {
            return "1.0.0"
        }
        return value.trim()
    }

    private fun drawScrollBar(
        guiGraphics: GuiGraphics,
        top: Int,
        bottom: Int,
        total: Int,
        maxLines: Int,
        maxIndex: Int
    ) {
        // Nothing is drawn when all lines fit. This also keeps the division by `maxIndex` below
        // from seeing zero.
        if (maxIndex <= 0 || total <= maxLines) {
            return
        }
        val barX = width - 12
        val barW = 4
        // Example: a 108 px track showing 9 of 20 lines gives a 48 px thumb (at least 12), 60 px
        // of travel, and at index 11 the thumb's top sits 60 px below the track top.
        val barH = max(12, (bottom - top) * maxLines / total)
        val maxTrack = max(1, (bottom - top) - barH)
        val barY = top + ((scrollIndex.toFloat() / maxIndex) * maxTrack).toInt()
        guiGraphics.fill(barX, top, barX + barW, bottom, 0xFF2B2B2B.toInt())
        guiGraphics.fill(barX, barY, barX + barW, barY + barH, 0xFF6B6B6B.toInt())
    }

    override fun handleCompatibleMouseScrolled(mouseX: Double, mouseY: Double, deltaY: Double): Boolean {
        return handleMouseScrolled(deltaY)
    }

    /**
     * Moves the list by one line per wheel event; a positive delta scrolls up. It returns false
     * when there is nothing to scroll, reporting the event as unhandled.
     */
    private fun handleMouseScrolled(delta: Double): Boolean {
        // List top as laid out by render when no update is being applied
        val listTop = 62
        val listBottom = this.height - 70
        val lineH = 12
        val lines = buildUpdateLines()
        val maxLines = max(1, (listBottom - listTop) / lineH)
        val maxIndex = max(0, lines.size - maxLines)
        if (maxIndex <= 0) {
            return false
        }
        scrollIndex = max(0, min(maxIndex, scrollIndex + if (delta > 0) -1 else 1))
        return true
    }

    override fun shouldCloseOnEsc(): Boolean {
        // Esc is refused in forced mode and while an update is being applied.
        return !forceUpdate && !applying
    }

    override fun onClose() {
        if (!applying) {
            super.onClose()
        }
    }

    /**
     * Runs only once: a second call while applying returns at once. The UI is locked right away,
     * and the work moves to the "dlc-update-apply" thread.
     */
    private fun startApply(
        forceMissing: Boolean,
        packCheck: DlcPackUpdateGuard.CheckResult?,
        uninstallIncompatiblePacks: Boolean
    ) {
        if (applying) {
            return
        }
        applying = true
        statusText = Component.translatable("dlc_manager.update.applying").string
        progress = -1f
        applyButton?.active = false
        cancelButton?.active = false
        skipThisUpdateButton?.active = false

        Thread({
            // Kept outside the `try` so the catch block can roll back pack changes if a session
            // was already prepared.
            var packSession: DlcPackUpdateCoordinator.UpdateSession? = null
            try {
                val coordinator = DlcPackUpdateCoordinator(DlcPaths.gameDir(), DlcPaths.dlcRoot())
                // Packs are prepared before any files are applied, so the session can later either
                // finish or restore them.
                packSession = coordinator.prepareForUpdate(packCheck, uninstallIncompatiblePacks)
                val applyResult = DlcUpdateService.applyUpdates(
                    result?.updates,
                    forceMissing
                ) { status: String?, value: Float ->
                    Minecraft.getInstance().execute {
                        statusText = status
                        progress = value
                    }
                }

                // A null apply result counts as a failure and restores the packs.
                if (applyResult != null && applyResult.isSuccess) {
                    packSession.finishAfterSuccessfulUpdate()
                } else {
                    packSession.restoreAfterFailedUpdate()
                }

                Minecraft.getInstance().execute {
                    handleApplyResult(applyResult)
                }
            } catch (ex: Exception) {
                if (packSession != null) {
                    try {
                        packSession.restoreAfterFailedUpdate()
                    } catch (restoreEx: Exception) {
                        // A failed restore is attached to the original exception so that
                        // exception's message is still the one shown.
                        ex.addSuppressed(restoreEx)
                    }
                }
                // Falls back to a fixed text when the exception has no message.
                val message = ex.message ?: "Failed to apply update"
                Minecraft.getInstance().execute {
                    applying = false
                    Minecraft.getInstance().setScreen(
                        DlcUpdateResultScreen(
                            parent,
                            false,
                            Component.literal(message)
                        )
                    )
                }
            }
        }, "dlc-update-apply").start()
    }

    /**
     * Draws a dark track and a green fill; at width 240 and value 0.5, 120 px are filled. Values
     * outside 0..1 are clamped.
     */
    private fun drawProgressBar(
        guiGraphics: GuiGraphics,
        barX: Int,
        barY: Int,
        barW: Int,
        barH: Int,
        value: Float
    ) {
        val clamped = max(0f, min(1f, value))
        val filled = (barW * clamped).toInt()
        guiGraphics.fill(barX, barY, barX + barW, barY + barH, 0xFF2B2B2B.toInt())
        guiGraphics.fill(barX, barY, barX + filled, barY + barH, 0xFF4CAF50.toInt())
    }

    /**
     * Checked in order: missing files open the missing screen with the original check result;
     * success may open follow-up downloads or the success screen; anything else, including a null
     * result, gets the service's failure text.
     */
    private fun handleApplyResult(result: DlcUpdateService.UpdateApplyResult?) {
        if (result != null && result.isMissing) {
            val prompt = this@DlcUpdatePromptScreen.result ?: return
            Minecraft.getInstance().setScreen(
                DlcUpdateMissingScreen(parent, prompt, result.missingPaths)
            )
            return
        }
        if (result != null && result.isSuccess) {
            if (tryShowPostUpdateDownloads(result)) {
                return
            }
            // The deferred-restart text is used when a helper was scheduled to finish the update;
            // otherwise the plain success text.
            val message =
                if (result.isHelperScheduled) Component.translatable("dlc_manager.update.deferred_restart")
                else Component.translatable("dlc_manager.update.success")
            Minecraft.getInstance().setScreen(
                DlcUpdateResultScreen(parent, true, message)
            )
            return
        }
        val message = DlcUpdateService.toFailureComponent(result)
        Minecraft.getInstance().setScreen(
            DlcUpdateResultScreen(parent, false, message)
        )
    }

    /**
     * Returns true only when it has switched to a download screen. Required downloads are checked
     * before remote ones, and each is checked only if the result reports additions of that kind.
     */
    private fun tryShowPostUpdateDownloads(result: DlcUpdateService.UpdateApplyResult?): Boolean {
        if (result == null || !result.isSuccess) {
            return false
        }
        if (result.hasRequiredAdd()) {
            val missing = DlcRequiredManager.collectMissingDownloadsForPrompt()
            if (missing.isNotEmpty()) {
                // The required-download screen receives the apply result itself rather than a
                // prebuilt success screen.
                Minecraft.getInstance().setScreen(DlcRequiredDownloadScreen(parent, missing, result))
                return true
            }
        }
        if (result.hasRemoteAdd()) {
            val missing = DlcRemoteManager.collectMissing()
            if (missing.isNotEmpty()) {
                // The remote-download screen gets a ready-made success screen to show afterwards.
                Minecraft.getInstance().setScreen(
                    DlcRemoteDownloadScreen(createSuccessResultScreen(result), missing)
                )
                return true
            }
        }
        return false
    }

    /**
     * Chooses the message the same way as the success branch of `handleApplyResult`.
     */
    private fun createSuccessResultScreen(result: DlcUpdateService.UpdateApplyResult?): Screen {
        val message =
            if (result != null && result.isHelperScheduled) Component.translatable("dlc_manager.update.deferred_restart")
            else Component.translatable("dlc_manager.update.success")
        return DlcUpdateResultScreen(parent, true, message)
    }

    companion object {
        /**
         * True as soon as any update has a non-null manifest marked hidden; a null result, a null
         * update list or an empty list gives false.
         */
        private fun hasHiddenUpdates(result: DlcUpdateService.UpdateCheckResult?): Boolean {
            val updates = result?.updates ?: return false
            for (update in updates) {
                val manifest = update?.manifest
                if (manifest != null && manifest.isHidden) {
                    return true
                }
            }
            return false
        }
    }
}
