/*
 * Lists the DLC pack zip archives in the pack folder and groups them by pack identifier, with each
 * group holding every version found. The user stages installs, uninstalls, version choices and
 * load order, then applies them in one run. Staged work lives in pendingInstalls,
 * pendingUninstalls and three order lists. refreshEntries rescans the archives and reloads
 * installed metadata while keeping what is staged, and init rebuilds the widgets from that state.
 * Import, apply and uninstall-with-delete run on worker threads, which publish progress through
 * volatile fields that render reads and hand results back through Minecraft.execute. Rows are
 * drawn by hand, and every hit test repeats the drawing arithmetic, so both sides must change
 * together.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.core.DlcFilePicker
import com.selladex.dlc_manager.client.core.DlcTextFormatter
import com.selladex.dlc_manager.client.download.DlcDownloadService
import com.selladex.dlc_manager.client.pack.DlcPackArchive
import com.selladex.dlc_manager.client.pack.DlcPackCFResolver
import com.selladex.dlc_manager.client.pack.DlcPackInstallPlan
import com.selladex.dlc_manager.client.pack.DlcPackInstaller
import com.selladex.dlc_manager.client.pack.DlcPackMeta
import com.selladex.dlc_manager.client.pack.DlcPackMetadata
import com.selladex.dlc_manager.client.pack.DlcPackOrder
import com.selladex.dlc_manager.client.pack.DlcPackPackage
import com.selladex.dlc_manager.client.pack.DlcPackUpdateCoordinator
import com.selladex.dlc_manager.client.remote.DlcRemoteManager
import com.selladex.dlc_manager.core.DlcConfig
import com.selladex.dlc_manager.core.DlcPaths
import com.selladex.dlc_manager.platform.CrossPlatformRuntime
import com.mojang.blaze3d.platform.NativeImage
import net.minecraft.Util
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.screens.ConfirmScreen
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.renderer.texture.DynamicTexture
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * handleCompatibleMouseScrolled from DlcScreenCompat.MouseScroll is overridden below to scroll the
 * pack list. parent may be null and is passed straight to setScreen when the screen is left.
 */
class DlcPackManagerScreen(private val parent: Screen?) : DlcScreenCompat.MouseScroll(Component.translatable("dlc_manager.pack.manager_title")) {
    private var importButton: Button? = null
    private var urlButton: Button? = null
    private var applyButton: Button? = null
    private var backButton: Button? = null
    private var completeButton: Button? = null
    /**
     * Maps a pack identifier to the exact archive entry (one version) chosen for install. Callers
     * compare values with === against the displayed entry, so a pending install counts only while
     * that same entry object is shown. Only one version per identifier can be pending at a time.
     */
    private val pendingInstalls = LinkedHashMap<String, PackArchiveEntry>()
    /**
     * Identifiers staged for uninstall. toggleInstall and selectPackVersion remove the identifier
     * from pendingInstalls whenever they touch this set, so toggling does not leave one identifier
     * staged both ways.
     */
    private val pendingUninstalls = LinkedHashSet<String>()
    /**
     * Groups in display order, sorted by currentArchiveOrder. releaseIconTextures empties this
     * list, so it must be rebuilt by a scan before drawing again.
     */
    private var archiveGroups: List<PackArchiveGroup> = emptyList()
    /**
     * Order snapshot taken when the screen first scanned, or at the last apply. hasOrderChanges
     * and pairOrderChanged compare against it, and cancelling changes restores it.
     */
    private var entryArchiveOrder: List<String> = emptyList()
    /**
     * Order written at the last apply or refresh. It is replaced together with currentArchiveOrder
     * whenever changes are committed.
     */
    private var committedArchiveOrder: List<String> = emptyList()
    /**
     * Live order, including moves not yet applied. moveEntry writes it to the order file at once,
     * so the file can hold unapplied moves until they are applied or cancelled.
     */
    private var currentArchiveOrder: List<String> = emptyList()
    /**
     * Lets only the first refreshEntries call seed entryArchiveOrder from the saved file, so later
     * rescans keep the baseline of this visit.
     */
    private var orderSnapshotInitialized = false
    /**
     * Installed pack metadata keyed by identifier, read from the meta files of installed packs. It
     * is reloaded only in refreshEntries and so stays fixed for the whole of an apply run.
     */
    private var installedByIdentifier: Map<String, DlcPackMeta> = emptyMap()
    /**
     * Remembers the user's chosen version per identifier across rescans. After
     * normalizeGroupSelections runs, every value is a full entry key.
     */
    private val selectedVersionByIdentifier = LinkedHashMap<String, String>()
    private var selectedIndex = -1
    /**
     * Identifier of the group whose inline version dropdown is open; null when no dropdown is
     * shown.
     */
    private var versionDropdownIdentifier: String? = null
    private var scrollOffset = 0
    private var draggingScrollbar = false
    /**
     * Vertical distance from the scrollbar thumb top to the grab point. Keeping it stops the thumb
     * from jumping under the cursor while it is dragged.
     */
    private var scrollbarDragOffset = 0.0
    /**
     * Key of the entry clicked last and the time of that click. Together they detect a double
     * click within 350 ms.
     */
    private var lastClickKey: String? = null
    private var lastClickAt = 0L
    private var status: Component? = null
    /**
     * The volatile fields are written by worker threads and read on the render thread. busy
     * switches the whole screen into the progress view.
     */
    @Volatile private var busy = false
    /**
     * Polled by checkCanceled and by the installer's cancel checker. During an apply it means
     * pause, unless cancelApplyRequested is also set.
     */
    @Volatile private var cancelRequested = false
    /**
     * Turns a stop request during an apply into a real cancel instead of a pause.
     */
    @Volatile private var cancelApplyRequested = false
    @Volatile private var paused = false
    @Volatile private var busyOperation = BusyOperation.NONE
    /**
     * A negative value means progress is unknown and an animated bar is drawn. Otherwise the value
     * runs from 0 to 1.
     */
    @Volatile private var operationProgress = -1f
    @Volatile private var operationStatus: Component? = null
    /**
     * The runtime-change consent from the confirm dialog, kept so a resumed apply runs under the
     * same terms without asking again.
     */
    private var pausedAllowRuntimeChanges = false
    /**
     * Reinstall identifiers carried over a pause. Packs that the first phase already uninstalled
     * no longer look installed after the rescan, so this set keeps them scheduled for install.
     */
    private val pausedReinstallIdentifiers = LinkedHashSet<String>()
    /**
     * Reinstall set of the running apply, published by the worker so that pauseApplyOperation can
     * copy it on the client thread.
     */
    @Volatile private var activeReinstallIdentifiers = emptySet<String>()
    /**
     * Incremented for every icon, so each registered texture gets a new name.
     */
    private var iconTextureSerial = 0
    /**
     * rebuildPackWidgets also re-enters here, so every widget rebuild while idle rescans and
     * re-extracts all archives through refreshEntries. While busy, the list is left alone and only
     * the two operation buttons are built.
     */
    override fun init() {
        if (!busy) refreshEntries()
        clearWidgets()
        val w = 104
        val h = 20
        val y = height - 28
        if (busy) {
            val gap = 8
            val x = width / 2 - w - gap / 2
            // A paused apply shows Continue. The primary button's label otherwise reflects whether
            // a pause or cancel has already been requested.
            val canContinue = paused && busyOperation == BusyOperation.APPLY
            val applying = busyOperation == BusyOperation.APPLY
            val primary = Button.builder(
                if (canContinue) Component.translatable("dlc_manager.pack.continue_install")
                else if (applying && cancelRequested && !cancelApplyRequested) Component.translatable("dlc_manager.pack.pausing")
                else if (applying) Component.translatable("dlc_manager.pack.pause_install")
                else if (cancelRequested) Component.translatable("dlc_manager.pack.canceling")
                else Component.translatable("dlc_manager.pack.cancel")
            ) {
                if (canContinue) resumePausedApply()
                else if (applying) requestPauseApplyOperation()
                else onBackOrCancel()
            }.bounds(x, y, w, h).build()
            // Once a stop has been requested, the primary button stays inactive until the worker
            // reacts. During a delete it can never be pressed, because uninstall-and-delete cannot
            // be interrupted.
            primary.active = canContinue || !cancelRequested && busyOperation != BusyOperation.DELETE
            val cancelButton = Button.builder(
                if (applying) Component.translatable("dlc_manager.pack.cancel_install")
                else Component.translatable("dlc_manager.pack.back")
            ) {
                if (applying) requestCancelApplyOperation()
                else returnToParent()
            }.bounds(x + w + gap, y, w, h).build()
            // The second button cancels an apply, running or paused. During import or delete it is
            // an inactive Back button.
            cancelButton.active = applying || canContinue
            backButton = primary
            addRenderableWidget(primary)
            addRenderableWidget(cancelButton)
            return
        }
        // The complete button sits above the list, at the top left, outside the bottom row.
        addCompleteButton()

        val gap = 8
        // Four 104-pixel buttons with 8-pixel gaps take 440 pixels, centred. On an 854-pixel
        // screen, for example, they start at x = 207.
        val total = w * 4 + gap * 3
        val x = width / 2 - total / 2
        val import = Button.builder(Component.translatable("dlc_manager.pack.import")) { importPackArchive() }.bounds(x, y, w, h).build()
        import.active = DlcConfig.isPackFuncOn() && !busy
        val importUrl = Button.builder(Component.translatable("dlc_manager.pack.import_url")) {
            Minecraft.getInstance().setScreen(DlcPackUrlScreen(this))
        }.bounds(x + w + gap, y, w, h).build()
        importUrl.active = DlcConfig.isPackFuncOn() && !busy
        val apply = Button.builder(Component.translatable("dlc_manager.pack.apply")) { applyPendingChanges() }.bounds(x + (w + gap) * 2, y, w, h).build()
        // Apply is enabled only when something is staged, either a pack operation or a reordering.
        apply.active = DlcConfig.isPackFuncOn() && hasPendingChanges() && !busy
        val cancel = Button.builder(
            when {
                busy -> Component.translatable("dlc_manager.pack.cancel")
                // The last button reads "cancel changes" while anything is staged; in that case
                // onBackOrCancel throws the staged work away before leaving.
                hasPendingChanges() -> Component.translatable("dlc_manager.pack.cancel_changes")
                else -> Component.translatable("dlc_manager.pack.back")
            }
        ) { onBackOrCancel() }.bounds(x + (w + gap) * 3, y, w, h).build()
        cancel.active = true
        importButton = import
        urlButton = importUrl
        applyButton = apply
        backButton = cancel
        addRenderableWidget(import)
        addRenderableWidget(importUrl)
        addRenderableWidget(apply)
        addRenderableWidget(cancel)
    }
    private fun addCompleteButton() {
        // The button only appears when the pack feature is on and the remote manager reports
        // missing packs. Otherwise the field is cleared, so no stale reference is kept.
        if (!DlcConfig.isPackFuncOn() || !DlcRemoteManager.hasMissingDlcPacks()) {
            completeButton = null
            return
        }
        val label = Component.translatable("dlc_manager.pack.complete")
        // The button is at least 76 pixels wide and grows with its label plus 8 pixels of padding.
        val width = max(76, font.width(label) + 8)
        val button = Button.builder(label) { openCompletePacks() }.bounds(12, 8, width, 16).build()
        completeButton = button
        addRenderableWidget(button)
    }

    private fun openCompletePacks() {
        // The missing list is fetched again at click time, since it may have emptied after the
        // button was built. An empty list only sets a status message.
        val missing = DlcRemoteManager.collectMissingDlcPacks()
        if (missing.isEmpty()) {
            status = Component.translatable("dlc_manager.pack.complete_none")
            rebuildPackWidgets()
            return
        }
        Minecraft.getInstance().setScreen(
            DlcRemoteDownloadScreen(
                this,
                missing,
                "dlcpack",
                Component.translatable("dlc_manager.pack.complete_title")
            )
        )
    }
    override fun render(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick)
        guiGraphics.drawCenteredString(font, title, width / 2, 18, 0xFFFFFF)
        // While busy, only the title, the progress block and the two operation buttons are drawn;
        // the list stays hidden until the work ends.
        if (busy) {
            renderOperation(guiGraphics)
            DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)
            return
        }
        if (!DlcConfig.isPackFuncOn()) {
            guiGraphics.drawCenteredString(font, Component.translatable("dlc_manager.pack.disabled"), width / 2, height / 2 - 8, 0xFFCC66)
        } else {
            renderPackList(guiGraphics, mouseX, mouseY)
        }
        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)
    }
    private fun renderOperation(guiGraphics: GuiGraphics) {
        val centerX = width / 2
        var y = height / 2 - 44
        // Progress is clamped and rounded for display: for example 0.456 shows "46%". A negative
        // value shows "..." instead.
        val progressText = if (operationProgress >= 0.0f) "${(operationProgress.coerceIn(0.0f, 1.0f) * 100.0f).roundToInt()}%" else "..."
        // The title text prefers the worker's operationStatus, then the screen status, and finally
        // a generic applying message.
        val message = operationStatus ?: status ?: Component.translatable("dlc_manager.pack.applying")
        guiGraphics.drawCenteredString(font, formatOperationTitle(message, operationProgress, progressText), centerX, y, 0xE6E6E6)
        y += 24
        drawProgressBar(guiGraphics, centerX - 120, y, 240, 8, operationProgress)
        guiGraphics.drawCenteredString(font, progressText, centerX, y + 14, 0xC8C8C8)
    }
    private fun renderPackList(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int) {
        val left = listLeft()
        val right = listRight()
        val top = listTop()
        guiGraphics.drawString(font, Component.translatable("dlc_manager.pack.archive_count", archiveGroups.size), left, 38, 0xE6E6E6, false)
        status?.let { guiGraphics.drawString(font, it, left + 150, 38, 0xFFCC66, false) }
        if (archiveGroups.isEmpty()) {
            guiGraphics.drawCenteredString(font, Component.translatable("dlc_manager.pack.none_archived"), width / 2, top + 36, 0x9A9A9A)
            return
        }
        // The scroll offset is clamped before drawing, since a rescan or a resize may have
        // shortened the content.
        clampScroll()
        var y = top - scrollOffset
        // 6 pixels for the scrollbar plus a 4-pixel gap. The hit tests use the same listRight() -
        // 6 - 4, so this value must stay in step with them.
        val scrollbarReserve = 6
        val textRight = right - scrollbarReserve - 4
        // Rows are clipped to the list area. Rows wholly above the top are skipped by adding up
        // their heights, and drawing stops at the first row that starts below the bottom.
        guiGraphics.enableScissor(left, top, textRight, listBottom())
        for (index in archiveGroups.indices) {
            val group = archiveGroups[index]
            val rowHeight = rowHeight(group, textRight)
            if (y + rowHeight <= top) {
                y += rowHeight
                continue
            }
            if (y >= listBottom()) break
            renderEntry(guiGraphics, group, index, left, textRight, y, rowHeight, mouseX, mouseY)
            y += rowHeight
        }
        guiGraphics.disableScissor()
        drawScrollBar(guiGraphics)
        // The dropdown is drawn last and outside the scissor, so it covers the rows beneath it.
        renderVersionDropdown(guiGraphics, mouseX, mouseY)
    }
    private fun renderEntry(guiGraphics: GuiGraphics, group: PackArchiveGroup, index: Int, left: Int, textRight: Int, y: Int, rowHeight: Int, mouseX: Int, mouseY: Int) {
        val entry = group.displayEntry
        val selected = index == selectedIndex
        val bg = if (selected) 0x66335566 else 0x55202020
        // The background stops 4 pixels short of the row height, leaving a visible gap between
        // rows.
        guiGraphics.fill(left, y, textRight, y + rowHeight - 4, bg)

        // The 58-pixel action column plus 18 pixels keeps wrapped text clear of the buttons.
        // rowHeight and versionLineY use the same reserve.
        val buttonRightReserve = 58 + 18
        val orderX = left + 4
        drawOrderButtons(guiGraphics, group, index, orderX, y, rowHeight, mouseX, mouseY)

        // Columns from the left: order buttons at left+4, 18 wide, then the 32-pixel icon at
        // left+30, then text at left+70.
        var x = left + 18 + 12
        val iconTop = y + 6
        val iconTexture = entry.iconTexture
        if (iconTexture != null) {
            // The whole source image is scaled into a 32×32 box, using the icon's own pixel size
            // as both the region and the texture size.
            guiGraphics.blit(iconTexture, x, iconTop, 32, 32, 0.0f, 0.0f, entry.iconWidth, entry.iconHeight, entry.iconWidth, entry.iconHeight)
        } else {
            guiGraphics.fill(x, iconTop, x + 32, iconTop + 32, 0xFF3B3B3B.toInt())
            // Without an icon, a grey square shows the first character of the display name in
            // upper case, or "P" when the name is blank.
            val initial = entry.displayNameText.ifBlank { "P" }.substring(0, 1).uppercase()
            guiGraphics.drawCenteredString(font, Component.literal(initial), x + 16, iconTop + 12, 0xFFFFFF)
        }

        x += 32 + 8
        val textWidth = textRight - x - buttonRightReserve
        val homepagePrompt = homepagePrompt(entry)
        // The prompt width is its text width scaled by 0.85, capped at half the text width. For
        // example, a 100-pixel prompt takes 85 pixels, but only 60 when the text width is 120.
        val promptWidth = homepagePrompt?.let { min((font.width(it) * 0.85f).roundToInt(), max(1, textWidth / 2)) } ?: 0
        val promptReserve = if (homepagePrompt != null) promptWidth + 12 else 0
        val maxTitleWidth = max(1, textWidth - promptReserve)
        var textY = y + 6
        // The title wraps inside the width left after the prompt reserve, so it never runs under
        // the prompt at the top right.
        textY = drawMultiline(guiGraphics, entry.displayName, x, textY, maxTitleWidth, 0xFFFFFF)
        textY += 4
        if (homepagePrompt != null) {
            val promptScale = 0.85f
            guiGraphics.pose().pushPose()
            // Under the 0.85 scale, coordinates are divided by the scale so the text lands at the
            // intended screen position: for example, promptX 340 becomes 400 before scaling.
            guiGraphics.pose().scale(promptScale, promptScale, 1.0f)
            val promptX = textRight - buttonRightReserve - promptWidth
            val promptY = y + 6 + 1
            guiGraphics.drawString(font, homepagePrompt, (promptX / promptScale).roundToInt(), (promptY / promptScale).roundToInt(), 0x8FA8C8, false)
            guiGraphics.pose().popPose()
        }
        // The vertical stack is title, 4-pixel gap, authors, 4-pixel gap, an 18-pixel version
        // line, then the description. versionLineY and rowHeight repeat these numbers.
        textY = drawAuthorLines(guiGraphics, entry, x, textY, textWidth, 0xC8C8C8)
        textY += 4
        drawVersionLine(guiGraphics, group, x, textY, textWidth, mouseX, mouseY)
        textY += 18
        drawMultiline(guiGraphics, entry.description, x, textY, textWidth, 0xB0B0B0)

        drawActionButtons(guiGraphics, group, textRight - 58 - 6, y, rowHeight, mouseX, mouseY)
    }
    private fun drawOrderButtons(guiGraphics: GuiGraphics, group: PackArchiveGroup, index: Int, x: Int, rowY: Int, rowHeight: Int, mouseX: Int, mouseY: Int) {
        // The column is always centred as if both buttons were present, so the arrows keep their
        // places on the first and last rows.
        val buttonY = centeredButtonColumnY(rowY, rowHeight, 2)
        if (canMoveUp(index)) drawSizedButton(guiGraphics, x, buttonY, 18, Component.literal("▲"), mouseX, mouseY)
        if (canMoveDown(index)) drawSizedButton(guiGraphics, x, buttonY + 16 + 4, 18, Component.literal("▼"), mouseX, mouseY)
    }
    private fun drawActionButtons(guiGraphics: GuiGraphics, group: PackArchiveGroup, x: Int, rowY: Int, rowHeight: Int, mouseX: Int, mouseY: Int) {
        val actions = actionButtons(group)
        val startY = centeredButtonColumnY(rowY, rowHeight, actions.size)
        // Action buttons are 16 pixels tall on a 20-pixel pitch. actionButtonAt uses the same
        // pitch for hits.
        actions.forEachIndexed { index, action -> drawRowButton(guiGraphics, x, startY + index * 20, actionLabel(group, action), mouseX, mouseY) }
    }
    private fun drawRowButton(guiGraphics: GuiGraphics, x: Int, y: Int, label: Component, mouseX: Int, mouseY: Int) {
        drawSizedButton(guiGraphics, x, y, 58, label, mouseX, mouseY)
    }
    /**
     * These buttons are only painted rectangles with no widget behind them. Clicks reach them
     * through mouseClicked and the matching ...At hit tests, and the height is fixed at 16.
     */
    private fun drawSizedButton(guiGraphics: GuiGraphics, x: Int, y: Int, w: Int, label: Component, mouseX: Int, mouseY: Int, textColor: Int = 0xFFFFFF) {
        val hovered = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + 16
        guiGraphics.fill(x, y, x + w, y + 16, if (hovered) 0xFF5A5A5A.toInt() else 0xFF404040.toInt())
        guiGraphics.drawCenteredString(font, label, x + w / 2, y + 4, textColor)
    }
    private fun drawVersionLine(guiGraphics: GuiGraphics, group: PackArchiveGroup, x: Int, y: Int, width: Int, mouseX: Int, mouseY: Int) {
        val prefix = Component.translatable("dlc_manager.pack.version_prefix")
        val prefixWidth = font.width(prefix)
        val buttonX = x + prefixWidth + 6
        guiGraphics.drawString(font, prefix, x, y + 4, 0xAFC8FF, false)
        // With a single version the version is plain text, and versionButtonAt reports no button
        // for it.
        if (group.versions.size <= 1) {
            guiGraphics.drawString(font, Component.literal(group.displayEntry.metadata.version), buttonX, y + 4, 0xAFC8FF, false)
            return
        }
        // The button is drawn 6 pixels left of the text position, which is exactly where
        // versionButtonX places its hit area.
        drawSizedButton(guiGraphics, buttonX - 6, y, versionButtonWidth(group), versionButtonLabel(group), mouseX, mouseY, 0xAFC8FF)
    }
    private fun centeredButtonColumnY(rowY: Int, rowHeight: Int, count: Int): Int {
        // With no buttons, the point is the middle of the row minus its 4-pixel gap.
        if (count <= 0) return rowY + (rowHeight - 4) / 2
        // Example: an 80-pixel row with two buttons has content 36, so it starts at rowY + (76 −
        // 36) / 2 = rowY + 20. With four buttons the content is 76, so it starts at rowY.
        val contentHeight = count * 16 + (count - 1) * 4
        return rowY + max(0, (rowHeight - 4 - contentHeight) / 2)
    }
    private fun drawMultiline(guiGraphics: GuiGraphics, text: Component, x: Int, y: Int, width: Int, color: Int): Int {
        // The width is kept at 1 or more so split never gets zero. Lines are spaced 10 pixels
        // apart, and the returned y lies just under the last line.
        val lines = font.split(text, max(1, width))
        lines.forEachIndexed { index, line -> guiGraphics.drawString(font, line, x, y + index * 10, color, false) }
        return y + lines.size * 10
    }
    private fun drawAuthorLines(guiGraphics: GuiGraphics, entry: PackArchiveEntry, x: Int, y: Int, width: Int, color: Int): Int {
        val lines = authorLines(entry, width)
        lines.forEachIndexed { lineIndex, line ->
            var cursor = x
            // Each line holds several parts, drawn left to right with the cursor moving by each
            // part's width.
            line.forEach { part ->
                guiGraphics.drawString(font, part, cursor, y + lineIndex * 10, color, false)
                cursor += font.width(part)
            }
        }
        return y + lines.size * 10
    }
    /**
     * Staged states come first: a pending install of this exact entry reads as install, upgrade or
     * downgrade against the installed version, and a staged uninstall reads as pending. With
     * nothing staged, the installed version offers uninstall and any other version offers upgrade
     * or downgrade. For example, installed 1.2 with 1.3 shown gives upgrade.
     */
    private fun installButtonLabel(group: PackArchiveGroup): Component {
        val entry = group.displayEntry
        val installed = installedByIdentifier[entry.metadata.identifier]
        val comparison = if (installed != null) DlcPackMetadata.compareVersionStrings(entry.metadata.version, installed.version) else 0
        return if (pendingInstalls[entry.metadata.identifier] === entry) {
            when {
                installed == null -> Component.translatable("dlc_manager.pack.pending_install")
                comparison > 0 -> Component.translatable("dlc_manager.pack.pending_upgrade")
                comparison < 0 -> Component.translatable("dlc_manager.pack.pending_downgrade")
                else -> Component.translatable("dlc_manager.pack.pending_install")
            }
        } else if (pendingUninstalls.contains(entry.metadata.identifier)) {
            Component.translatable("dlc_manager.pack.pending_uninstall")
        } else if (installed != null && comparison == 0) {
            Component.translatable("dlc_manager.pack.uninstall")
        } else if (installed != null) {
            if (comparison > 0) Component.translatable("dlc_manager.pack.upgrade") else Component.translatable("dlc_manager.pack.downgrade")
        } else {
            Component.translatable("dlc_manager.pack.install")
        }
    }
    override fun handleCompatibleMouseScrolled(mouseX: Double, mouseY: Double, deltaY: Double): Boolean {
        // Returning false outside the list, while busy or with nothing to scroll leaves the event
        // to other handlers.
        if (busy || archiveGroups.isEmpty() || mouseY < listTop() || mouseY > listBottom()) return false
        val maxScroll = maxScroll()
        if (maxScroll <= 0) return false
        // The dropdown is closed because its position is tied to its row and would drift from it
        // once scrolled.
        versionDropdownIdentifier = null
        // Each wheel notch moves 24 pixels; scrolling up has a positive deltaY and lowers the
        // offset.
        scrollOffset = max(0, min(maxScroll, scrollOffset + if (deltaY > 0.0) -24 else 24))
        return true
    }
    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (busy || button != 0) return super.mouseClicked(mouseX, mouseY, button)
        // The dropdown is checked first, since it lies over other rows and must take the click
        // before them.
        if (handleVersionDropdownClick(mouseX, mouseY)) return true
        if (isInsideScrollbar(mouseX, mouseY)) {
            versionDropdownIdentifier = null
            draggingScrollbar = true
            // The grab offset is computed before the scroll position is updated. A press on the
            // thumb keeps its grip point; a press on the track centres the thumb on the cursor.
            scrollbarDragOffset = scrollbarDragOffset(mouseY)
            updateScrollFromMouse(mouseY)
            return true
        }
        val index = entryAt(mouseY)
        // Clicks outside any row go to super. This covers the real Button widgets, which sit
        // outside listTop..listBottom.
        if (index !in archiveGroups.indices) return super.mouseClicked(mouseX, mouseY, button)
        return handleEntryClick(archiveGroups[index], index, mouseX, mouseY)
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
        scrollbarDragOffset = 0.0
        return super.mouseReleased(mouseX, mouseY, button)
    }
    private fun handleEntryClick(group: PackArchiveGroup, index: Int, mouseX: Double, mouseY: Double): Boolean {
        val entry = group.displayEntry
        // The row is selected before anything else, so any button press inside it also selects it.
        selectedIndex = index
        val left = listLeft()
        // The right edge equals renderEntry's textRight, so the hit geometry matches what was
        // drawn.
        val right = listRight() - 6 - 4
        // Rows outside the visible list give no position; the click is swallowed with no further
        // effect.
        val y = rowTop(index, right) ?: return true
        val rowHeight = rowHeight(group, right)
        val orderX = left + 4
        val orderAction = orderButtonAt(index, orderX, y, rowHeight, mouseX, mouseY)
        if (orderAction != null) {
            moveEntry(index, if (orderAction == RowAction.MOVE_UP) -1 else 1)
            return true
        }
        val actionX = right - 58 - 6
        val versionAction = versionButtonAt(group, versionButtonX(), versionLineY(group, y, right), mouseX, mouseY)
        if (versionAction) {
            // If the dropdown fits above or below the button inside the list it is toggled in
            // place. Otherwise a separate version screen opens, given all version keys, the
            // current selection and the installed version.
            if (canShowVersionDropdown(group, y, right)) {
                versionDropdownIdentifier = if (versionDropdownIdentifier == group.identifier) null else group.identifier
            } else {
                versionDropdownIdentifier = null
                Minecraft.getInstance().setScreen(
                    DlcPackVersionSelectScreen(
                        this,
                        group.identifier,
                        group.displayEntry.displayName,
                        group.versions.map { it.key },
                        group.selectedVersionKey,
                        installedByIdentifier[group.identifier]?.version
                    )
                )
            }
            return true
        }
        val action = actionButtonAt(group, actionX, y, rowHeight, mouseX, mouseY)
        if (action != null) {
            when (action) { RowAction.INSTALL -> toggleInstall(group); RowAction.DELETE -> confirmDeleteArchive(group); RowAction.FEEDBACK -> confirmOpenLink(entry, "issue"); RowAction.SUPPORT -> confirmOpenLink(entry, "sponsor"); else -> {} }
            return true
        }
        val now = Util.getMillis()
        // A second click on the same entry within 350 ms asks to open its homepage link.
        if (entry.key == lastClickKey && now - lastClickAt < 350L) confirmOpenLink(entry, "homepage")
        // Every click rebuilds the widgets, which also rescans the archives.
        lastClickKey = entry.key; lastClickAt = now; rebuildPackWidgets()
        return true
    }

    private fun toggleInstall(group: PackArchiveGroup) {
        val entry = group.displayEntry
        val identifier = entry.metadata.identifier
        // The checks run in this order: cancel a staged uninstall; stage an uninstall of the
        // shown, installed version; cancel this entry's own pending install; otherwise stage this
        // entry for install. Staging a new version replaces any other version staged for the
        // identifier, because the map holds one value per key.
        if (pendingUninstalls.remove(identifier)) {
            pendingInstalls.remove(identifier)
        } else if (isEntryCurrentlyInstalled(entry)) {
            pendingUninstalls.add(identifier)
            pendingInstalls.remove(identifier)
        } else if (pendingInstalls[identifier] === entry) {
            pendingInstalls.remove(identifier)
        } else {
            val installed = installedByIdentifier[identifier]
            if (installed != null && entry.metadata.version == installed.version) {
                pendingUninstalls.add(identifier)
                pendingInstalls.remove(identifier)
            } else {
                pendingInstalls[identifier] = entry
            }
        }
        rebuildPackWidgets()
    }

    private fun confirmDeleteArchive(group: PackArchiveGroup) {
        val entry = group.displayEntry
        // Whether an uninstall is needed is fixed before the dialog, from whether the shown
        // version is the installed one. Deleting another version's archive leaves the installed
        // pack alone.
        val needsUninstall = isEntryCurrentlyInstalled(entry)
        Minecraft.getInstance().setScreen(
            ConfirmScreen(
                { confirmed ->
                    Minecraft.getInstance().setScreen(this)
                    if (confirmed) startDeleteArchive(group, needsUninstall)
                },
                Component.translatable("dlc_manager.pack.delete_confirm_title"),
                Component.translatable(
                    if (needsUninstall) "dlc_manager.pack.delete_confirm_uninstall"
                    else "dlc_manager.pack.delete_confirm",
                    entry.displayName
                ),
                DlcConfirmUtil.confirmYes(),
                DlcConfirmUtil.confirmNo()
            )
        )
    }

    private fun startDeleteArchive(group: PackArchiveGroup, uninstall: Boolean) {
        val entry = group.displayEntry
        // With an uninstall the work runs on a worker thread, removing the pack and then the
        // archive, and ends with a restart prompt. The installer's message text is ignored and
        // only its progress is shown.
        if (uninstall) {
            setBusy(true, Component.translatable("dlc_manager.pack.operation_uninstalling"), BusyOperation.DELETE)
            Thread({
                try {
                    val installer = DlcPackInstaller(DlcPaths.gameDir(), DlcPaths.dlcRoot())
                    installer.uninstall(entry.metadata.identifier) { message, progress ->
                        updateOperationProgress(Component.translatable("dlc_manager.pack.operation_uninstalling"), progress)
                    }
                    deleteArchiveFile(group)
                    finishBusy(Component.translatable("dlc_manager.pack.delete_uninstalled_success", entry.displayName), true)
                } catch (ex: Exception) {
                    finishBusy(Component.translatable("dlc_manager.pack.delete_failed", ex.describeFailure()), false)
                }
            }, "dlc-pack-delete").start()
            return
        }
        // Without an uninstall, the file is deleted at once on the client thread and the list is
        // rescanned.
        try {
            deleteArchiveFile(group)
            status = Component.translatable("dlc_manager.pack.delete_success", entry.displayName)
            refreshEntries()
            rebuildPackWidgets()
        } catch (ex: Exception) {
            status = Component.translatable("dlc_manager.pack.delete_failed", ex.message ?: ex.javaClass.simpleName)
        }
    }

    private fun deleteArchiveFile(group: PackArchiveGroup) {
        val entry = group.displayEntry
        // A missing file is not an error here. The pending install is dropped only when it targets
        // this exact entry.
        Files.deleteIfExists(entry.archivePath)
        if (pendingInstalls[entry.metadata.identifier] === entry) pendingInstalls.remove(entry.metadata.identifier)
        pendingUninstalls.remove(entry.metadata.identifier)
        // Versions are sorted newest first, so the replacement is the newest version other than
        // the one deleted, or null when none remains.
        val replacementKey = group.versions.firstOrNull { it.key != entry.key }?.key
        currentArchiveOrder = currentArchiveOrder.replaceOrRemoveDeletedOrderKey(entry, replacementKey)
        committedArchiveOrder = committedArchiveOrder.replaceOrRemoveDeletedOrderKey(entry, replacementKey)
        entryArchiveOrder = entryArchiveOrder.replaceOrRemoveDeletedOrderKey(entry, replacementKey)
        // All three order lists are rewritten so the group keeps its place under another version's
        // key. The live order is then saved.
        saveLiveOrder(currentArchiveOrder)
    }

    private fun List<String>.replaceOrRemoveDeletedOrderKey(entry: PackArchiveEntry, replacementKey: String?): List<String> {
        val output = ArrayList<String>(size)
        for (key in this) {
            if (!orderKeyMatchesIdentifier(key, entry.metadata.identifier)) {
                output += key
                continue
            }
            if (replacementKey != null && replacementKey !in output) {
                output += if (key == entry.key) replacementKey else key
            }
        }
        return output
    }

    private fun confirmOpenLink(entry: PackArchiveEntry, key: String) {
        val url = entry.metadata.links[key]
        // A missing or blank link does nothing. The URL is shown in the dialog before it is
        // opened.
        if (url.isNullOrBlank()) return
        Minecraft.getInstance().setScreen(
            ConfirmScreen(
                { confirmed ->
                    Minecraft.getInstance().setScreen(this)
                    if (confirmed) Util.getPlatform().openUri(url)
                },
                Component.translatable("dlc_manager.pack.open_link_title"),
                Component.translatable("dlc_manager.pack.open_link_prompt", url),
                DlcConfirmUtil.confirmYes(),
                DlcConfirmUtil.confirmNo()
            )
        )
    }
    private fun openLink(entry: PackArchiveEntry, key: String) { val url = entry.metadata.links[key]; if (!url.isNullOrBlank()) Util.getPlatform().openUri(url) }
    private fun orderButtons(index: Int): List<RowAction> { val result = ArrayList<RowAction>(2); if (canMoveUp(index)) result += RowAction.MOVE_UP; if (canMoveDown(index)) result += RowAction.MOVE_DOWN; return result }
    private fun actionButtons(group: PackArchiveGroup): List<RowAction> {
        val entry = group.displayEntry
        val result = ArrayList<RowAction>(4)
        // Install and Delete are always present; Feedback and Support appear only when their links
        // are set. The count changes both the centring of the column and the minimum row height.
        result += RowAction.INSTALL
        result += RowAction.DELETE
        if (!entry.metadata.links["issue"].isNullOrBlank()) result += RowAction.FEEDBACK
        if (!entry.metadata.links["sponsor"].isNullOrBlank()) result += RowAction.SUPPORT
        return result
    }
    private fun actionLabel(group: PackArchiveGroup, action: RowAction): Component { val entry = group.displayEntry; return when (action) { RowAction.INSTALL -> installButtonLabel(group); RowAction.DELETE -> Component.translatable("dlc_manager.pack.delete"); RowAction.FEEDBACK -> Component.translatable("dlc_manager.pack.feedback"); RowAction.SUPPORT -> Component.translatable("dlc_manager.pack.support_author"); RowAction.MOVE_UP -> Component.literal("▲"); RowAction.MOVE_DOWN -> Component.literal("▼") } }
    /**
     * Repeats drawOrderButtons: up at the column start, down 20 pixels lower, each 18×16. An arrow
     * that is not drawn cannot be hit.
     */
    private fun orderButtonAt(index: Int, x: Int, rowY: Int, rowHeight: Int, mouseX: Double, mouseY: Double): RowAction? { val startY = centeredButtonColumnY(rowY, rowHeight, 2); if (canMoveUp(index) && mouseX >= x && mouseX < x + 18 && mouseY >= startY && mouseY < startY + 16) return RowAction.MOVE_UP; val downY = startY + 16 + 4; if (canMoveDown(index) && mouseX >= x && mouseX < x + 18 && mouseY >= downY && mouseY < downY + 16) return RowAction.MOVE_DOWN; return null }
    /**
     * The y positions match drawActionButtons, so the first button under the cursor is returned.
     */
    private fun actionButtonAt(group: PackArchiveGroup, x: Int, rowY: Int, rowHeight: Int, mouseX: Double, mouseY: Double): RowAction? { val actions = actionButtons(group); val startY = centeredButtonColumnY(rowY, rowHeight, actions.size); actions.forEachIndexed { index, action -> val y = startY + index * 20; if (mouseX >= x && mouseX < x + 58 && mouseY >= y && mouseY < y + 16) return action }; return null }
    private fun versionButtonAt(group: PackArchiveGroup, x: Int, y: Int, mouseX: Double, mouseY: Double): Boolean { if (group.versions.size <= 1) return false; val width = versionButtonWidth(group); return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + 16 }
    private fun renderVersionDropdown(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int) { val group = dropdownGroup() ?: return; val bounds = versionDropdownBounds(group) ?: return; guiGraphics.fill(bounds.x-1, bounds.y-1, bounds.x+bounds.width+1, bounds.y+bounds.height+1, 0xFF202020.toInt()); guiGraphics.fill(bounds.x, bounds.y, bounds.x+bounds.width, bounds.y+bounds.height, 0xFF303030.toInt()); group.versions.forEachIndexed { index, entry -> val y = bounds.y+1+index*18; val hovered = mouseX >= bounds.x && mouseX < bounds.x+bounds.width && mouseY >= y && mouseY < y+18; val selected = entry.key == group.selectedVersionKey; if (hovered || selected) guiGraphics.fill(bounds.x+1, y, bounds.x+bounds.width-1, y+18, if (hovered) 0xFF5A5A5A.toInt() else 0xFF454545.toInt()); guiGraphics.drawString(font, versionOptionLabel(entry), bounds.x+6, y+5, 0xAFC8FF, false) } }
    /**
     * The option row is (mouseY − top − 1) / 18: with the top at 100, a click at 120 gives 19 / 18
     * = 1, the second version. A click elsewhere closes the dropdown, except on the version button
     * itself. That click returns false so handleEntryClick can toggle it.
     */
    private fun handleVersionDropdownClick(mouseX: Double, mouseY: Double): Boolean { val group = dropdownGroup() ?: return false; val bounds = versionDropdownBounds(group); if (bounds != null && mouseX >= bounds.x && mouseX < bounds.x+bounds.width && mouseY >= bounds.y && mouseY < bounds.y+bounds.height) { val index = ((mouseY-bounds.y-1)/18).toInt(); if (index in group.versions.indices) { val versionKey = group.versions[index].key; versionDropdownIdentifier = null; selectPackVersion(group.identifier, versionKey); return true } }; if (!activeVersionButtonAt(group, mouseX, mouseY)) versionDropdownIdentifier = null; return false }
    private fun activeVersionButtonAt(group: PackArchiveGroup, mouseX: Double, mouseY: Double): Boolean { val index = archiveGroups.indexOfFirst { it.identifier == group.identifier }; if (index < 0) return false; val right = listRight() - 6 - 4; val y = rowTop(index, right) ?: return false; return versionButtonAt(group, versionButtonX(), versionLineY(group, y, right), mouseX, mouseY) }
    /**
     * Yields null when the group is gone after a rescan or now has only one version, so no
     * dropdown is drawn.
     */
    private fun dropdownGroup(): PackArchiveGroup? = versionDropdownIdentifier?.let(::findGroup)?.takeIf { it.versions.size > 1 }
    /**
     * The width covers the button or the widest label plus 12, and the height is 18 per version
     * plus 2, so three versions take 56. x is kept inside the list. The box opens below the button
     * when it fits above listBottom, otherwise above it, clamped to listTop.
     */
    private fun versionDropdownBounds(group: PackArchiveGroup): VersionDropdownBounds? { val index = archiveGroups.indexOfFirst { it.identifier == group.identifier }; if (index < 0) return null; val right = listRight() - 6 - 4; val y = rowTop(index, right) ?: return null; if (!canShowVersionDropdown(group, y, right)) return null; val buttonX = versionButtonX(); val buttonY = versionLineY(group, y, right); val labelWidth = group.versions.maxOfOrNull { font.width(versionOptionLabel(it)) } ?: return null; val width = max(versionButtonWidth(group), labelWidth + 12); val height = group.versions.size * 18 + 2; val x = max(listLeft(), min(buttonX, right - width)); val below = buttonY + 16 + 2; val drawY = if (below + height <= listBottom()) below else max(listTop(), buttonY - height - 2); return VersionDropdownBounds(x, drawY, width, height) }
    /**
     * Uses the same height and 2-pixel gaps as versionDropdownBounds, so a dropdown that passes
     * here is never clipped at either edge.
     */
    private fun canShowVersionDropdown(group: PackArchiveGroup, rowY: Int, right: Int): Boolean { val buttonY = versionLineY(group, rowY, right); val height = group.versions.size * 18 + 2; val spaceBelow = listBottom() - (buttonY + 16 + 2); val spaceAbove = buttonY - 2 - listTop(); return height <= spaceBelow || height <= spaceAbove }
    /**
     * The installed version is wrapped in a "current" label, both on the button and in the
     * options.
     */
    private fun versionButtonLabel(group: PackArchiveGroup): Component { val version = Component.literal(group.displayEntry.metadata.version); return if (isInstalledVersion(group.displayEntry)) Component.translatable("dlc_manager.pack.version_current_short", version) else version }
    private fun versionOptionLabel(entry: PackArchiveEntry): Component { val version = Component.literal(entry.metadata.version); return if (isInstalledVersion(entry)) Component.translatable("dlc_manager.pack.version_current_short", version) else version }
    private fun versionButtonWidth(group: PackArchiveGroup): Int = font.width(versionButtonLabel(group)) + 12
    /**
     * The text column is at left+70; adding the prefix width and then taking off the same 6 pixels
     * as drawVersionLine gives the button's drawn left edge.
     */
    private fun versionButtonX(): Int { val left = listLeft(); val x = left + 18 + 12 + 32 + 8; return x + font.width(Component.translatable("dlc_manager.pack.version_prefix")) + 6 - 6 }
    /**
     * Walks renderEntry's vertical layout without drawing it: 6 pixels of top padding, title lines
     * × 10 + 4, author lines × 10 + 4. The result is the version line's top, so changing either
     * layout means changing both.
     */
    private fun versionLineY(group: PackArchiveGroup, rowY: Int, right: Int): Int { val entry = group.displayEntry; val left = listLeft(); var x = left + 18 + 12 + 32 + 8; val buttonRightReserve = 58 + 18; val maxTitleWidth = right - buttonRightReserve - x; val homepagePrompt = homepagePrompt(entry); val promptWidth = homepagePrompt?.let { min((font.width(it) * 0.85f).roundToInt(), max(1, (right - buttonRightReserve - x) / 2)) } ?: 0; val promptReserve = if (homepagePrompt != null) promptWidth + 12 else 0; val titleWidth = max(1, maxTitleWidth - promptReserve); var textY = rowY + 6; val titleLines = font.split(entry.displayName, max(1, titleWidth)).size; textY += max(1, titleLines) * 10 + 4; val authorLines = authorLines(entry, right - buttonRightReserve - x).size * 10 + 4; textY += authorLines; return textY }
    private fun moveEntry(index: Int, direction: Int) {
        // Moving past either end does nothing; the arrows are not drawn there, so this only guards
        // direct calls.
        val targetIndex = index + direction
        if (targetIndex !in archiveGroups.indices) return

        val newGroups = archiveGroups.toMutableList()
        val movingItem = newGroups.removeAt(index)
        newGroups.add(targetIndex, movingItem)

        archiveGroups = newGroups
        // Only the live order changes and is saved at once. entryArchiveOrder stays as it was, so
        // hasOrderChanges turns true and Apply becomes active.
        currentArchiveOrder = collectArchiveKeys(archiveGroups)
        saveLiveOrder(currentArchiveOrder)
        selectedIndex = targetIndex
        // The selection follows the moved row and the view scrolls so it stays on screen.
        ensureSelectionVisible()
        rebuildPackWidgets()
    }
    private fun importPackArchive() {
        if (!DlcConfig.isPackFuncOn()) { status = Component.translatable("dlc_manager.pack.disabled"); return }
        // A dismissed picker returns null and nothing starts. Only the copy runs on the worker
        // thread.
        val selected = DlcFilePicker.pickUpdateZip(Component.translatable("dlc_manager.pack.import").string) ?: return
        setBusy(true, Component.translatable("dlc_manager.pack.importing"), BusyOperation.IMPORT)
        updateOperationProgress(Component.translatable("dlc_manager.pack.importing"), -1.0f)
        Thread({
            var copiedPath: Path? = null
            try {
                // Cancellation is checked before and after the copy. If it arrives after the copy,
                // the copied file is deleted again in the cancel handler.
                checkCanceled(); val copied = copyArchiveToPackRoot(selected); copiedPath = copied; checkCanceled()
                finishBusy(Component.translatable("dlc_manager.pack.import_staged", copied.fileName.toString()))
            } catch (_: DlcDownloadService.DownloadCanceledException) { copiedPath?.let { try { Files.deleteIfExists(it) } catch (_: IOException) { } }; finishBusy(Component.translatable("dlc_manager.pack.canceled")) }
            catch (ex: Exception) { finishBusy(Component.translatable("dlc_manager.pack.import_failed", ex.message ?: ex.javaClass.simpleName)) }
        }, "dlc-pack-import-copy").start()
    }
    /**
     * Does not copy anything; it only reports the file name and rescans the pack folder. A null
     * path is ignored.
     */
    fun importDownloadedPack(zip: Path?) {
        if (zip == null) return
        status = Component.translatable("dlc_manager.pack.import_staged", zip.fileName.toString())
        refreshEntries()
        rebuildPackWidgets()
    }
    /**
     * The copy keeps the source file name and appends ".zip" unless the name already ends with it
     * in any case, so "foo.ZIP" is kept as it is. A source already at the target is left alone. A
     * file of the same name in the pack folder is overwritten.
     */
    private fun copyArchiveToPackRoot(source: Path): Path { val target = DlcPaths.dlcRoot().resolve("pack"); Files.createDirectories(target); val targetName = source.fileName?.toString() ?: "pack.zip"; val output = target.resolve(if (targetName.lowercase().endsWith(".zip")) targetName else "$targetName.zip"); if (source.toAbsolutePath().normalize() == output.toAbsolutePath().normalize()) return output; Files.copy(source, output, StandardCopyOption.REPLACE_EXISTING); return output }
    private fun applyPendingChanges() {
        if (!hasPendingChanges() || busy) return
        // Order-only changes are committed directly, with no worker thread, no confirmation and no
        // restart.
        if (!hasPackOperationChanges()) {
            commitCurrentOrderWithoutRestart()
            return
        }
        // Up to two confirmations come in turn: first one for replacing installed versions, then
        // one for runtime changes. Declining either leaves all staged work as it was.
        buildReplacementConfirmText()?.let { replaceMessage ->
            Minecraft.getInstance().setScreen(
                ConfirmScreen(
                    { confirmed ->
                        Minecraft.getInstance().setScreen(this)
                        if (confirmed) {
                            continueApplyAfterReplacementConfirm()
                        }
                    },
                    Component.translatable("dlc_manager.pack.apply_confirm_title"),
                    Component.literal(replaceMessage),
                    DlcConfirmUtil.confirmYes(),
                    DlcConfirmUtil.confirmNo()
                )
            )
            return
        }
        continueApplyAfterReplacementConfirm()
    }
    private fun continueApplyAfterReplacementConfirm() {
        // Any runtime message means the run starts with runtime changes allowed once confirmed.
        // With no messages, the run is strict.
        buildRuntimeConfirmText()?.let { runtimeMessage ->
            Minecraft.getInstance().setScreen(
                ConfirmScreen(
                    { confirmed ->
                        Minecraft.getInstance().setScreen(this)
                        if (confirmed) {
                            startApplyPendingChanges(true)
                        }
                    },
                    Component.translatable("dlc_manager.pack.runtime_confirm_title"),
                    Component.literal(runtimeMessage),
                    DlcConfirmUtil.confirmYes(),
                    DlcConfirmUtil.confirmNo()
                )
            )
            return
        }
        startApplyPendingChanges(false)
    }
    private fun commitCurrentOrderWithoutRestart() {
        // All three lists become equal, so hasOrderChanges turns false after the save.
        committedArchiveOrder = currentArchiveOrder.toList()
        entryArchiveOrder = committedArchiveOrder.toList()
        DlcPackOrder.save(packOrderPath(), committedArchiveOrder)
        status = Component.translatable("dlc_manager.pack.order_applied")
        rebuildPackWidgets()
    }

    private fun startApplyPendingChanges(allowRuntimeChanges: Boolean) {
        // Kept so resumePausedApply can restart with the same consent.
        pausedAllowRuntimeChanges = allowRuntimeChanges
        setBusy(true, Component.translatable("dlc_manager.pack.applying"), BusyOperation.APPLY)
        updateOperationProgress(Component.translatable("dlc_manager.pack.applying"), 0.0f)
        Thread({
            try {
                val installer = DlcPackInstaller(DlcPaths.gameDir(), DlcPaths.dlcRoot())
                applyOrderedChanges(installer, allowRuntimeChanges)
                // The staged sets and the remembered reinstall set are cleared only on full
                // success.
                pendingUninstalls.clear()
                pendingInstalls.clear()
                pausedReinstallIdentifiers.clear()
                activeReinstallIdentifiers = emptySet()
                finishBusy(Component.translatable("dlc_manager.pack.apply_success"), true)
            } catch (_: DlcDownloadService.DownloadCanceledException) {
                // A stop is a cancel only when it was explicitly requested; otherwise it pauses
                // with busy still set. After a cancel or an error, the staged sets stay as they
                // are, and refreshEntries trims them to what still applies.
                if (cancelApplyRequested) {
                    finishBusy(Component.translatable("dlc_manager.pack.canceled"))
                } else {
                    pauseApplyOperation()
                }
            } catch (ex: Exception) {
                finishBusy(Component.translatable("dlc_manager.pack.apply_failed", ex.describeFailure()))
            }
        }, "dlc-pack-apply").start()
    }
    private fun applyOrderedChanges(installer: DlcPackInstaller, allowRuntimeChanges: Boolean) {
        // Each group becomes the entry that matters for the run, in live order. Reinstalls cover
        // conflicting packs whose relative order changed, plus those left from a pause.
        val orderedGroups = archiveGroups.sortedBy { group -> orderIndex(group.orderKey) }
        val ordered = orderedGroups.map(::effectiveApplyEntry)
        val reinstallIdentifiers = LinkedHashSet<String>(collectAffectedReinstallIdentifiers(ordered)).also { it.addAll(pausedReinstallIdentifiers) }
        activeReinstallIdentifiers = reinstallIdentifiers.toSet()
        val mode = determineOperationDisplayMode(reinstallIdentifiers)
        // An upgrade or downgrade is not uninstalled first: its effective entry is the pending
        // version, which is not the installed one. installArchive instead passes replaceExisting
        // for it.
        val hasUninstallWork = ordered.any { entry -> val id = entry.metadata.identifier; isEntryCurrentlyInstalled(entry) && (pendingUninstalls.contains(id) || reinstallIdentifiers.contains(id)) }
        // When uninstalls run, they take the first 35% of the bar and installs the rest. For
        // example, install progress 0.5 then shows 0.35 + 0.5 × 0.65 = 0.675.
        val installPhaseStart = if (hasUninstallWork) 0.35f else 0.0f
        val installPhaseSpan = if (hasUninstallWork) 0.65f else 1.0f
        val uninstalledIdentifiers = LinkedHashSet<String>()
        ordered.forEach { entry ->
            val identifier = entry.metadata.identifier
            if (uninstalledIdentifiers.contains(identifier)) return@forEach
            if (isEntryCurrentlyInstalled(entry) && (pendingUninstalls.contains(identifier) || reinstallIdentifiers.contains(identifier))) {
                checkCanceled()
                updateOperationProgress(operationStatusFor(mode, entry), -1.0f)
                installer.uninstall(identifier) { message, progress ->
                    updateOperationProgress(
                        operationStatusFor(mode, entry, message),
                        normalizePhaseProgress(0.0f, 0.35f, progress)
                    )
                }
                uninstalledIdentifiers.add(identifier)
            }
        }
        val installedIdentifiers = LinkedHashSet<String>()
        // Install from the end of the order back to the front.
        for (index in ordered.indices.reversed()) {
            val entry = ordered[index]
            val identifier = entry.metadata.identifier
            if (installedIdentifiers.contains(identifier)) continue
            // Staged uninstalls were handled in the first phase and are never installed again.
            if (pendingUninstalls.contains(identifier)) continue
            // installedByIdentifier is not reloaded during the run. An entry uninstalled in the
            // first phase for reinstalling still counts as currently installed here, so it is
            // installed again; one uninstalled before a pause is no longer installed after it.
            if (pendingInstalls[identifier] === entry || reinstallIdentifiers.contains(identifier) && (isEntryCurrentlyInstalled(entry) || identifier in pausedReinstallIdentifiers && identifier !in installedByIdentifier)) {
                checkCanceled()
                updateOperationProgress(operationStatusFor(mode, entry), installPhaseStart)
                installArchive(installer, entry, allowRuntimeChanges, mode, installPhaseStart, installPhaseSpan)
                installedIdentifiers.add(identifier)
            }
        }
        // A final check before the order is committed, so a stop after the last install still
        // leaves the order uncommitted.
        checkCanceled()
        // The committed order is built from the post-apply keys and saved, and the baseline moves
        // with it.
        committedArchiveOrder = finalAppliedOrder()
        currentArchiveOrder = committedArchiveOrder.toList()
        entryArchiveOrder = committedArchiveOrder.toList()
        DlcPackOrder.save(packOrderPath(), committedArchiveOrder)
    }

    private fun effectiveApplyEntry(group: PackArchiveGroup): PackArchiveEntry {
        // Priority goes to the pending install, then the archive whose version is installed, then
        // the shown entry. For example, with 1.0 installed and 1.2 shown but not staged, the 1.0
        // entry is used, so uninstall and conflict checks act on what is really installed.
        pendingInstalls[group.identifier]?.let { return it }
        val installedVersion = installedByIdentifier[group.identifier]?.version
        if (installedVersion != null) group.versions.firstOrNull { it.metadata.version == installedVersion }?.let { return it }
        return group.displayEntry
    }

    /**
     * Maps every key in the live order to the key its group will hold after the run: a pending
     * install's key, the newest version's key for an uninstall, or otherwise the group's orderKey.
     * Groups that the live order lacks are appended. Repeated keys are skipped.
     */
    private fun finalAppliedOrder(): List<String> {
        val groupsByIdentifier = archiveGroups.associateBy { it.identifier }
        val result = ArrayList<String>()
        currentArchiveOrder.forEach { key ->
            val identifier = identifierFromOrderKey(key) ?: return@forEach
            val group = groupsByIdentifier[identifier] ?: return@forEach
            val effectiveKey = pendingInstalls[identifier]?.key
                ?: if (pendingUninstalls.contains(identifier)) group.versions.first().key else group.orderKey
            if (effectiveKey !in result) result.add(effectiveKey)
        }
        archiveGroups.forEach { group ->
            val effectiveKey = pendingInstalls[group.identifier]?.key
                ?: if (pendingUninstalls.contains(group.identifier)) group.versions.first().key else group.orderKey
            if (effectiveKey !in result) result.add(effectiveKey)
        }
        return result
    }

    private fun determineOperationDisplayMode(reinstallIdentifiers: Set<String>): OperationDisplayMode {
        val hasInstall = pendingInstalls.isNotEmpty() || reinstallIdentifiers.isNotEmpty()
        // A pending install of an identifier that is already installed counts as uninstall work
        // too, since it replaces the pack. Reinstalls count as both.
        val hasUninstall = pendingUninstalls.isNotEmpty() || reinstallIdentifiers.isNotEmpty() || pendingInstalls.keys.any { installedByIdentifier.containsKey(it) }
        return when {
            // For example, only staged uninstalls give UNINSTALLING. A mix of uninstalls and
            // installs, or any reinstall, gives APPLYING.
            hasUninstall && !hasInstall -> OperationDisplayMode.UNINSTALLING
            hasInstall && !hasUninstall -> OperationDisplayMode.INSTALLING
            else -> OperationDisplayMode.APPLYING
        }
    }

    private fun collectAffectedReinstallIdentifiers(ordered: List<PackArchiveEntry>): Set<String> {
        // Only entries that will be present after the run are kept: pending installs and installed
        // versions, minus staged uninstalls.
        val installEntries = ordered.filter { entry ->
            val identifier = entry.metadata.identifier
            !pendingUninstalls.contains(identifier) && (pendingInstalls[identifier] === entry || isEntryCurrentlyInstalled(entry))
        }
        val affected = LinkedHashSet<String>()
        // Every pair is checked. Both members are reinstalled when they share a target file and
        // their relative order differs from the snapshot. Each pair check extracts both archives
        // again.
        for (leftIndex in installEntries.indices) {
            val left = installEntries[leftIndex]
            for (rightIndex in leftIndex + 1 until installEntries.size) {
                val right = installEntries[rightIndex]
                if (packsHaveFileConflict(left, right) && pairOrderChanged(left, right)) {
                    affected.add(left.metadata.identifier)
                    affected.add(right.metadata.identifier)
                }
            }
        }
        return affected
    }

    private fun packsHaveFileConflict(left: PackArchiveEntry, right: PackArchiveEntry): Boolean {
        val leftFiles = inspectArchiveFiles(left)
        if (leftFiles.isEmpty()) return false
        val rightFiles = inspectArchiveFiles(right)
        // Conflict means at least one equal relative path in the two merged install plans. An
        // archive with no files never conflicts.
        return leftFiles.any(rightFiles::contains)
    }

    /**
     * installEntries keep the live order, so left is ahead of right now. The pair has changed when
     * left was behind right in the snapshot: for example, snapshot [A, B] and live [B, A]. A key
     * missing from the snapshot, such as a newly chosen version, also counts as changed.
     */
    private fun pairOrderChanged(left: PackArchiveEntry, right: PackArchiveEntry): Boolean {
        val leftCommittedIndex = committedOrderIndex(left.key)
        val rightCommittedIndex = committedOrderIndex(right.key)
        return if (leftCommittedIndex >= 0 && rightCommittedIndex >= 0) {
            leftCommittedIndex > rightCommittedIndex
        } else {
            true
        }
    }

    private fun isEntryCurrentlyInstalled(entry: PackArchiveEntry): Boolean {
        val installed = installedByIdentifier[entry.metadata.identifier] ?: return false
        // An exact string match of versions. The labels use compareVersionStrings instead, so the
        // two tests may disagree for differently written versions.
        return entry.metadata.version == installed.version
    }
    private fun isInstalledVersion(entry: PackArchiveEntry): Boolean = installedByIdentifier[entry.metadata.identifier]?.version == entry.metadata.version
    /**
     * Extracts the archive, validates it and merges its own install plan with the manifest targets
     * to list every relative path it would write. The staging folder is removed even on failure,
     * and an invalid pack throws IOException, which ends the apply run with that message.
     */
    private fun inspectArchiveFiles(entry: PackArchiveEntry): Set<String> {
        var staging: Path? = null
        return try {
            staging = DlcPackArchive.extractToStaging(entry.archivePath, DlcPaths.dlcRoot()).stagingDir
            val packResult = DlcPackPackage.inspect(staging)
            val pack = packResult.pack
            if (!packResult.valid || pack == null) {
                throw IOException(packResult.error ?: "invalid DLC Pack")
            }
            val plan = DlcPackInstallPlan.merge(
                DlcPackInstallPlan.build(pack, DlcPaths.gameDir(), DlcPaths.dlcRoot()),
                DlcPackCFResolver.resolveManifestTargets(pack),
                DlcPaths.gameDir(),
                DlcPaths.dlcRoot()
            )
            plan.files.mapTo(LinkedHashSet()) { it.relativePath }
        } finally {
            DlcPackArchive.deleteRecursive(staging)
        }
    }

    private fun buildReplacementConfirmText(): String? {
        val lines = ArrayList<String>()
        archiveGroups.forEach { group ->
            val entry = group.displayEntry
            // Only entries staged for install over an installed identifier produce a line. The
            // line says upgrade, downgrade or same-version replace.
            if (pendingInstalls[entry.metadata.identifier] !== entry) return@forEach
            val installed = installedByIdentifier[entry.metadata.identifier] ?: return@forEach
            val comparison = DlcPackMetadata.compareVersionStrings(entry.metadata.version, installed.version)
            lines += when {
                comparison > 0 -> Component.translatable(
                    "dlc_manager.pack.apply_confirm_upgrade",
                    entry.displayNameText,
                    installed.version,
                    entry.metadata.version
                ).string
                comparison < 0 -> Component.translatable(
                    "dlc_manager.pack.apply_confirm_downgrade",
                    entry.displayNameText,
                    installed.version,
                    entry.metadata.version
                ).string
                else -> Component.translatable(
                    "dlc_manager.pack.apply_confirm_replace",
                    entry.displayNameText,
                    installed.version
                ).string
            }
        }
        // null when no replacement is staged, so the caller skips the dialog.
        return lines.takeIf { it.isNotEmpty() }?.joinToString("\n")
    }
    private fun buildRuntimeConfirmText(): String? {
        val messages = ArrayList<String>()
        val installer = DlcPackInstaller(DlcPaths.gameDir(), DlcPaths.dlcRoot())
        archiveGroups.forEach { group ->
            val entry = group.displayEntry
            // Each staged archive is extracted on the client thread and prechecked here. Invalid
            // packs and exceptions add their text, so any problem still brings up the dialog.
            if (pendingInstalls[entry.metadata.identifier] !== entry) return@forEach
            var staging: Path? = null
            try {
                staging = DlcPackArchive.extractToStaging(entry.archivePath, DlcPaths.dlcRoot()).stagingDir
                val packResult = DlcPackPackage.inspect(staging)
                val pack = packResult.pack
                if (!packResult.valid || pack == null) {
                    messages += packResult.error ?: "invalid DLC Pack"
                    return@forEach
                }
                val result = installer.precheck(pack)
                when {
                    // Blocking issues are listed too. Confirming still starts the run, and
                    // installArchive then stops it with the same precheck text.
                    result.hasBlockingIssues() -> messages += DlcConfirmUtil.describePackBlockingPrecheck(result)
                    result.requiresRuntimeConfirmation() -> messages += Component.translatable(
                        "dlc_manager.pack.runtime_confirm_entry",
                        entry.displayNameText,
                        DlcConfirmUtil.describePackBlockingPrecheck(result)
                    ).string
                }
            } catch (ex: Exception) {
                messages += ex.describeFailure()
            } finally {
                DlcPackArchive.deleteRecursive(staging)
            }
        }
        // Blocks are separated by a blank line; null means nothing needs confirming.
        return messages.takeIf { it.isNotEmpty() }?.joinToString("\n\n")
    }
    private fun installArchive(
        installer: DlcPackInstaller,
        entry: PackArchiveEntry,
        allowRuntimeChanges: Boolean,
        mode: OperationDisplayMode,
        installPhaseStart: Float,
        installPhaseSpan: Float
    ) {
        var staging: Path? = null
        try {
            // The archive is extracted and prechecked again at install time, since state may have
            // changed after the confirmations.
            staging = DlcPackArchive.extractToStaging(entry.archivePath, DlcPaths.dlcRoot()).stagingDir
            val packResult = DlcPackPackage.inspect(staging)
            val pack = packResult.pack
            if (!packResult.valid || pack == null) {
                throw IOException(packResult.error ?: "invalid DLC Pack")
            }
            val precheck = installer.precheck(pack)
            // A pack that needs runtime changes is refused unless the user consented.
            if (precheck.hasBlockingIssues() || precheck.requiresRuntimeConfirmation() && !allowRuntimeChanges) {
                throw IOException(DlcConfirmUtil.describePackBlockingPrecheck(precheck))
            }
            // Judged from the snapshot taken before the run: any installed version of the
            // identifier, even one uninstalled in the first phase, makes this a replacement.
            val replaceExisting = installedByIdentifier.containsKey(pack.metadata.identifier)
            // The cancel checker reads cancelRequested live, so the installer can see a pause or
            // cancel while a pack is being installed.
            val options = (if (allowRuntimeChanges) DlcPackInstaller.InstallOptions.applyConfirmedRuntimeChanges() else DlcPackInstaller.InstallOptions.strict())
                .withCancelChecker({ cancelRequested })
                .withProgressListener { message, progress ->
                    updateOperationProgress(
                        operationStatusFor(mode, entry, message),
                        normalizePhaseProgress(installPhaseStart, installPhaseSpan, progress)
                    )
                }
            installer.install(pack, replaceExisting, options)
        } finally { DlcPackArchive.deleteRecursive(staging) }
    }
    /**
     * DownloadCanceledException serves as the common stop signal; the import and apply workers
     * catch it.
     */
    private fun checkCanceled() { if (cancelRequested) throw DlcDownloadService.DownloadCanceledException("canceled") }
    /**
     * A negative value stays as −1, meaning unknown. Otherwise the value is clamped and placed in
     * its phase: offset 0.35 with span 0.65 maps 1.2 to 1.0.
     */
    private fun normalizePhaseProgress(offset: Float, span: Float, progress: Float): Float = if (progress < 0.0f) -1.0f else offset + progress.coerceIn(0.0f, 1.0f) * span
    private fun operationStatusFor(mode: OperationDisplayMode, entry: PackArchiveEntry, fallback: String? = null): Component {
        // The installer's message is dropped unless it is this one key; otherwise the title
        // follows the mode.
        if (fallback == "dlc_manager.pack.selecting_source") return Component.translatable("dlc_manager.pack.selecting_source")
        return when (mode) {
            OperationDisplayMode.UNINSTALLING -> Component.translatable("dlc_manager.pack.operation_uninstalling")
            OperationDisplayMode.INSTALLING -> Component.translatable("dlc_manager.pack.operation_installing")
            OperationDisplayMode.APPLYING -> Component.translatable("dlc_manager.pack.operation_applying")
        }
    }
    private fun formatOperationTitle(message: Component, progress: Float, progressText: String): Component {
        // Trailing ASCII dots, the CJK full stop and the ellipsis character are trimmed so the
        // suffix is not doubled. For example, "Applying..." at 0.5 becomes "Applying：50%", with a
        // full-width colon.
        val text = message.string.trimEnd('.', '。', '…')
        return if (progress >= 0.0f) {
            Component.literal("$text：$progressText")
        } else {
            Component.literal("$text...")
        }
    }
    /**
     * A blank message falls back to the exception's simple class name.
     */
    private fun Exception.describeFailure(): String = message?.takeIf { it.isNotBlank() } ?: javaClass.simpleName
    /**
     * Starting resets the stop flags and progress, so an old request cannot stop the new run. The
     * rebuild switches between the busy and normal button rows.
     */
    private fun setBusy(value: Boolean, message: Component, operation: BusyOperation = BusyOperation.NONE) { if (value) { cancelRequested = false; cancelApplyRequested = false; paused = false; busyOperation = operation; operationProgress = -1.0f; operationStatus = message } else { paused = false; busyOperation = BusyOperation.NONE }; busy = value; status = message; rebuildPackWidgets() }
    /**
     * Worker threads call this, so all state changes run on the client thread through execute. It
     * clears the stop flags, progress and runtime consent, rescans, and shows the restart prompt
     * only when asked.
     */
    private fun finishBusy(message: Component, promptRestart: Boolean = false) { Minecraft.getInstance().execute { busy = false; cancelRequested = false; cancelApplyRequested = false; paused = false; busyOperation = BusyOperation.NONE; operationProgress = -1f; operationStatus = null; pausedAllowRuntimeChanges = false; status = message; refreshEntries(); rebuildPackWidgets(); if (promptRestart) showRestartPrompt() } }
    private fun pauseApplyOperation() {
        Minecraft.getInstance().execute {
            // busy stays set with paused and APPLY, so init shows Continue and Cancel instead of
            // the normal buttons.
            busy = true
            cancelRequested = false
            cancelApplyRequested = false
            paused = true
            busyOperation = BusyOperation.APPLY
            operationProgress = -1.0f
            operationStatus = Component.translatable("dlc_manager.pack.paused")
            status = operationStatus
            pausedReinstallIdentifiers.clear()
            // The reinstall set is kept for the next run, because the rescan below no longer shows
            // packs already uninstalled.
            pausedReinstallIdentifiers.addAll(activeReinstallIdentifiers)
            // The rescan drops pending installs that are now installed and uninstalls that are
            // already done, so a resumed run only does what is left.
            refreshEntries()
            rebuildPackWidgets()
        }
    }
    private fun resumePausedApply() {
        if (!paused || busyOperation != BusyOperation.APPLY) return
        // Consent comes from the paused run, so no confirmation is asked again. Staged sets and
        // pausedReinstallIdentifiers are not touched.
        val allowRuntimeChanges = pausedAllowRuntimeChanges
        busy = false
        paused = false
        cancelRequested = false
        cancelApplyRequested = false
        busyOperation = BusyOperation.NONE
        startApplyPendingChanges(allowRuntimeChanges)
    }
    private fun requestPauseApplyOperation() {
        // A second request while one is pending is ignored. Without cancelApplyRequested, the
        // worker pauses instead of finishing.
        if (busyOperation != BusyOperation.APPLY || cancelRequested) return
        cancelApplyRequested = false
        cancelRequested = true
        status = Component.translatable("dlc_manager.pack.pausing")
        operationStatus = status
        rebuildPackWidgets()
    }
    private fun requestCancelApplyOperation() {
        if (busyOperation != BusyOperation.APPLY) return
        cancelApplyRequested = true
        // A paused run has no worker left, so it is finished here directly. A running one is told
        // to stop and ends through its catch block.
        if (paused) {
            finishBusy(Component.translatable("dlc_manager.pack.canceled"))
            return
        }
        cancelRequested = true
        status = Component.translatable("dlc_manager.pack.canceling")
        operationStatus = status
        rebuildPackWidgets()
    }
    private fun showRestartPrompt() {
        val mc = Minecraft.getInstance()
        // Yes stops the client through Minecraft.stop; no returns to this screen.
        mc.setScreen(ConfirmScreen({ confirmed -> if (confirmed) mc.stop() else mc.setScreen(this) }, Component.translatable("dlc_manager.title"), Component.translatable("dlc_manager.pack.restart_prompt"), Component.translatable("dlc_manager.restart_now"), Component.translatable("dlc_manager.restart_later")))
    }
    /**
     * While busy: a paused apply is cancelled, a delete cannot be stopped, and any other run gets
     * a stop request, which for an apply means pause. While idle: staged operations are dropped
     * and the order snapshot is restored to both lists and to the order file before leaving.
     */
    private fun onBackOrCancel() { if (busy) { if (paused && busyOperation == BusyOperation.APPLY) { requestCancelApplyOperation(); return }; if (busyOperation == BusyOperation.DELETE) return; cancelRequested = true; status = if (busyOperation == BusyOperation.APPLY) Component.translatable("dlc_manager.pack.pausing") else Component.translatable("dlc_manager.pack.canceling"); operationStatus = status; rebuildPackWidgets(); return }; if (hasPendingChanges()) { pendingInstalls.clear(); pendingUninstalls.clear(); currentArchiveOrder = entryArchiveOrder.toList(); committedArchiveOrder = entryArchiveOrder.toList(); saveLiveOrder(entryArchiveOrder); sortArchiveGroupsByCurrentOrder(); returnToParent(); return }; returnToParent() }
    /**
     * Clears the busy flags and frees icon textures, which also empties the group list, before
     * handing the screen back to parent.
     */
    private fun returnToParent() { busy = false; paused = false; cancelRequested = false; cancelApplyRequested = false; busyOperation = BusyOperation.NONE; activeReinstallIdentifiers = emptySet(); releaseIconTextures(); Minecraft.getInstance().setScreen(parent) }

    /**
     * Public; an unknown identifier or version key does nothing. Changing the version drops any
     * staged install or uninstall for the identifier, but orderKey stays as it was, so the group
     * keeps its place.
     */
    fun selectPackVersion(identifier: String, versionKey: String) {
        val group = findGroup(identifier) ?: return
        val selected = group.versions.firstOrNull { it.key == versionKey } ?: return
        versionDropdownIdentifier = null
        selectedVersionByIdentifier[identifier] = selected.key
        pendingInstalls.remove(identifier)
        pendingUninstalls.remove(identifier)
        archiveGroups = archiveGroups.map { item -> if (item.identifier == identifier) item.copy(selectedVersionKey = selected.key) else item }
        rebuildPackWidgets()
    }
    private fun refreshEntries() {
        // Pending installs are remembered by key, because the rescan creates new entry objects and
        // the identity checks would otherwise fail.
        val previousInstalls = pendingInstalls.mapValues { it.value.key }
        releaseIconTextures()
        // Incompatible installed packs are removed before the installed map is read, so the map
        // reflects the result.
        uninstallIncompatibleInstalledPacks()
        installedByIdentifier = loadInstalledPacks()
        val scanned = scanPackArchives()
        val savedOrder = DlcPackOrder.load(packOrderPath())
        // When the user has unapplied moves, the live order is kept over the saved file.
        val preserveCurrentOrder = currentArchiveOrder.isNotEmpty() && hasOrderChanges()
        val normalizedSavedOrder = normalizeGroupOrder(savedOrder, scanned)
        // Only the first scan sets the baseline from the file; later scans keep it unless no moves
        // are pending.
        if (!orderSnapshotInitialized) {
            entryArchiveOrder = normalizedSavedOrder.toList()
            orderSnapshotInitialized = true
        }
        committedArchiveOrder = if (preserveCurrentOrder) normalizeGroupOrder(currentArchiveOrder, scanned) else normalizedSavedOrder
        if (!preserveCurrentOrder) entryArchiveOrder = committedArchiveOrder.toList()
        // The merged order is written back, so the file lists every group present now.
        saveLiveOrder(committedArchiveOrder)
        currentArchiveOrder = committedArchiveOrder
        archiveGroups = scanned.toList()
        normalizeGroupSelections()
        sortArchiveGroupsByCurrentOrder()
        pendingInstalls.clear()
        // A staged install comes back only when the same archive and version is shown and is still
        // not installed. Finished installs and changed selections drop out.
        archiveGroups.forEach { group ->
            val entry = group.displayEntry
            if (!isEntryCurrentlyInstalled(entry) && entry.key == previousInstalls[entry.metadata.identifier])
                pendingInstalls[entry.metadata.identifier] = entry
        }
        // Uninstalls of packs that are no longer installed are dropped.
        pendingUninstalls.removeIf { it !in installedByIdentifier }
        // The selection is clamped to the last row, or −1 when the list is empty.
        if (selectedIndex >= archiveGroups.size) selectedIndex = if (archiveGroups.isEmpty()) -1 else archiveGroups.size - 1
        clampScroll()
    }
    private fun packOrderPath(): Path = CrossPlatformRuntime.configDir().resolve("dlc_manager").resolve("order.dc")
    private fun saveLiveOrder(order: List<String>) { DlcPackOrder.save(packOrderPath(), order) }
    /**
     * Yields the archive's path relative to the pack folder, with forward slashes; for example,
     * pack/foo.zip gives "foo.zip". When relativize throws, the bare file name is used.
     */
    private fun archiveOrderPath(archive: Path): String {
        val root = DlcPaths.dlcRoot().resolve("pack").toAbsolutePath().normalize()
        val normalized = archive.toAbsolutePath().normalize()
        return try {
            root.relativize(normalized).toString().replace('\\', '/')
        } catch (_: IllegalArgumentException) {
            archive.fileName.toString()
        }
    }

    private fun collectArchiveKeys(groups: List<PackArchiveGroup>): List<String> = groups.map { it.orderKey }

    /**
     * Keys missing from the live order sort last, after all known keys.
     */
    private fun orderIndex(key: String): Int {
        val index = currentArchiveOrder.indexOf(key)
        return if (index < 0) Int.MAX_VALUE else index
    }
    /**
     * Reads entryArchiveOrder, the snapshot, and returns −1 for unknown keys; pairOrderChanged
     * relies on that.
     */
    private fun committedOrderIndex(key: String): Int = entryArchiveOrder.indexOf(key)
    private fun sortArchiveGroupsByCurrentOrder() { archiveGroups = archiveGroups.sortedBy { group -> orderIndex(group.orderKey) } }
    private fun scanPackArchives(): List<PackArchiveGroup> {
        val root = DlcPaths.dlcRoot().resolve("pack")
        try {
            // A failure to create the folder is ignored; the directory check below then returns an
            // empty list.
            Files.createDirectories(root)
        } catch (_: IOException) {
        }
        if (!Files.isDirectory(root)) return emptyList()
        val entries = ArrayList<PackArchiveEntry>()
        try {
            // Only regular .zip files are read, in lower-case name order. Archives that fail
            // inspection are skipped, and a listing error keeps whatever was collected before it.
            Files.list(root).use { paths -> paths.filter { Files.isRegularFile(it) && it.fileName.toString().lowercase().endsWith(".zip") }.sorted(compareBy<Path> { it.fileName.toString().lowercase() }).forEach { path -> inspectArchive(path)?.let { entries.add(it) } } }
        } catch (_: Exception) {
        }
        return groupArchiveEntries(entries)
    }
    private fun groupArchiveEntries(entries: List<PackArchiveEntry>): List<PackArchiveGroup> {
        val grouped = LinkedHashMap<String, MutableList<PackArchiveEntry>>()
        entries.forEach { entry -> grouped.computeIfAbsent(entry.metadata.identifier) { ArrayList() }.add(entry) }
        return grouped.entries.map { (identifier, values) ->
            val versions = values.sortedWith { left, right -> val compare = DlcPackMetadata.compareVersionStrings(right.metadata.version, left.metadata.version); if (compare != 0) compare else left.archiveOrderPath.compareTo(right.archiveOrderPath, ignoreCase = true) }
            // The group's orderKey comes from the installed version's archive when one matches,
            // otherwise the newest.
            val displayEntry = installedByIdentifier[identifier]?.let { installed -> versions.firstOrNull { it.metadata.version == installed.version } ?: versions.first() } ?: versions.first()
            val selectedVersion = selectedVersionByIdentifier[identifier]
            // A remembered selection may match a key or a bare version; without one, the order
            // entry is shown.
            val selectedEntry = versions.firstOrNull { it.key == selectedVersion || it.metadata.version == selectedVersion } ?: displayEntry
            PackArchiveGroup(identifier, versions, displayEntry.key, selectedEntry.key)
        }
    }
    private fun normalizeGroupSelections() {
        val identifiers = archiveGroups.mapTo(HashSet()) { it.identifier }
        // Selections for identifiers no longer present are forgotten.
        selectedVersionByIdentifier.keys.removeIf { it !in identifiers }
        archiveGroups = archiveGroups.map { group ->
            val selected = selectedVersionByIdentifier[group.identifier]
            val selectedEntry = group.versions.firstOrNull { it.key == selected || it.metadata.version == selected } ?: group.displayEntry
            // Each selection is written back as a full key, so later lookups match by key.
            selectedVersionByIdentifier[group.identifier] = selectedEntry.key
            group.copy(selectedVersionKey = selectedEntry.key)
        }
    }
    /**
     * Saved keys are matched by identifier and replaced with the group's current orderKey, so a
     * saved key for an older version still places its group. Unknown identifiers are dropped, and
     * new groups are appended in scan order. For example, a saved key a.zip#demo@1 maps to the
     * demo group's current key.
     */
    private fun normalizeGroupOrder(savedOrder: Collection<String>?, groups: List<PackArchiveGroup>): List<String> {
        val normalized = ArrayList<String>()
        savedOrder?.forEach { key ->
            val identifier = identifierFromOrderKey(key) ?: return@forEach
            val group = groups.firstOrNull { it.identifier == identifier } ?: return@forEach
            if (group.orderKey !in normalized) normalized.add(group.orderKey)
        }
        groups.forEach { group -> if (group.orderKey !in normalized) normalized.add(group.orderKey) }
        return normalized
    }
    private fun orderKeyMatchesIdentifier(key: String, identifier: String): Boolean = identifierFromOrderKey(key) == identifier
    // Order keys have the form "<archive path>#<identifier>@<version>".
    private fun identifierFromOrderKey(key: String?): String? {
        if (key.isNullOrBlank()) return null
        val versionSeparator = key.lastIndexOf('@')
        val identifierSeparator = key.lastIndexOf('#')
        // There must be at least one character between the separators; otherwise the key has no
        // identifier and is ignored by the callers.
        if (identifierSeparator >= 0 && versionSeparator > identifierSeparator + 1) {
            val identifier = key.substring(identifierSeparator + 1, versionSeparator)
            if (identifier.isNotBlank()) return identifier
        }
        return null
    }
    private fun findGroup(identifier: String): PackArchiveGroup? = archiveGroups.firstOrNull { it.identifier == identifier }
    private fun inspectArchive(archive: Path): PackArchiveEntry? {
        var staging: Path? = null
        return try {
            staging = DlcPackArchive.extractToStaging(archive, DlcPaths.dlcRoot()).stagingDir
            val result = DlcPackPackage.inspect(staging)
            // A missing or invalid pack yields null, so the archive does not appear in the list.
            val pack = result.pack ?: return null
            if (!result.valid) return null
            // Name and description are localized for the client's current language code.
            val language = Minecraft.getInstance().options.languageCode
            val displayName = pack.metadata.displayNameComponent(language)
            val description = pack.metadata.descriptionComponent(language)
            // A pack without authors shows the translated "unknown author" text as its only name.
            val authorNames = pack.metadata.authors.ifEmpty { listOf(Component.translatable("dlc_manager.pack.unknown_author").string) }
            val author = DlcTextFormatter.parse(authorNames.joinToString(", "))
            // The icon must be read into a texture here, before the finally block deletes the
            // staging folder it comes from.
            val icon = loadIconTexture(pack.iconFile)
            PackArchiveEntry(
                archive.toAbsolutePath().normalize(),
                archiveOrderPath(archive),
                pack.metadata,
                displayName,
                description,
                author,
                authorNames,
                icon?.location,
                icon?.width ?: 0,
                icon?.height ?: 0
            )
        } catch (_: Exception) {
            null
        } finally {
            DlcPackArchive.deleteRecursive(staging)
        }
    }

    private fun loadIconTexture(iconFile: Path?): IconTexture? {
        if (iconFile == null || !Files.isRegularFile(iconFile)) return null
        var image: NativeImage? = null
        return try {
            Files.newInputStream(iconFile).use { input -> image = NativeImage.read(input) }
            // Width and height are kept because blit needs the source size for its UV mapping.
            val nativeImage = image ?: return null
            val width = nativeImage.width
            val height = nativeImage.height
            val texture = DynamicTexture(nativeImage)
            // The DynamicTexture now holds the image, so the local reference is cleared and the
            // catch block will not close it a second time.
            image = null
            // The serial gives each registration a new name, so icons from older scans never share
            // a location.
            val key = "dlc_pack_icon/${++iconTextureSerial}"
            val location = Minecraft.getInstance().textureManager.register(key, texture)
            IconTexture(location, width, height)
        } catch (_: Exception) {
            image?.close()
            null
        }
    }

    private fun releaseIconTextures() {
        // Releases the icon of every version, not just the shown one, then empties the list so no
        // released location is drawn again.
        archiveGroups.forEach { group ->
            group.versions.forEach { entry ->
                entry.iconTexture?.let { Minecraft.getInstance().textureManager.release(it) }
            }
        }
        archiveGroups = emptyList()
    }
    private fun loadInstalledPacks(): Map<String, DlcPackMeta> {
        val root = DlcPaths.dlcRoot().resolve("tmp").resolve("pack")
        val result = HashMap<String, DlcPackMeta>()
        if (!Files.isDirectory(root)) return result
        try {
            // Each installed pack is a sub-folder with a meta file. A folder whose metadata cannot
            // be loaded is skipped, and a later folder with the same identifier overwrites an
            // earlier one.
            Files.list(root).use { paths -> paths.filter { Files.isDirectory(it) }.forEach { path -> DlcPackMeta.load(path.resolve("meta.dc"))?.let { result[it.identifier] = it } } }
        } catch (_: Exception) {
        }
        return result
    }
    private fun uninstallIncompatibleInstalledPacks() {
        try {
            // Runs on every refresh; the status line reports how many packs it removed, or why it
            // failed.
            val reports = DlcPackUpdateCoordinator(DlcPaths.gameDir(), DlcPaths.dlcRoot()).uninstallIncompatibleForCurrentVersion()
            if (reports.isNotEmpty()) {
                status = Component.translatable("dlc_manager.pack.auto_uninstalled_incompatible", reports.size)
            }
        } catch (ex: Exception) {
            status = Component.translatable("dlc_manager.pack.auto_uninstall_failed", ex.message ?: ex.javaClass.simpleName)
        }
    }
    private fun hasPendingChanges(): Boolean = hasPackOperationChanges() || hasOrderChanges()
    private fun hasPackOperationChanges(): Boolean = pendingInstalls.isNotEmpty() || pendingUninstalls.isNotEmpty()
    /**
     * Compares the live order with the snapshot, not with the committed list.
     */
    private fun hasOrderChanges(): Boolean = currentArchiveOrder != entryArchiveOrder
    private fun canMoveUp(index: Int): Boolean = index > 0
    private fun canMoveDown(index: Int): Boolean = index >= 0 && index < archiveGroups.size - 1
    /**
     * The list is at most 470 pixels wide, centred, with 14-pixel margins: an 854-pixel screen
     * gives 192 to 662.
     */
    private fun listLeft(): Int = max(14, width / 2 - 235)
    private fun listRight(): Int = min(width - 14, width / 2 + 235)
    private fun listTop(): Int = 54
    /**
     * The bottom leaves room for the buttons but is never less than 96 pixels below the top.
     */
    private fun listBottom(): Int = max(listTop() + 96, height - 42)
    private fun maxScroll(): Int = max(0, totalContentHeight() - (listBottom() - listTop()))
    private fun clampScroll() { scrollOffset = max(0, min(maxScroll(), scrollOffset)) }
    private fun ensureSelectionVisible() {
        if (selectedIndex !in archiveGroups.indices) return
        val right = listRight() - 6 - 4
        // A row wholly outside the list is scrolled to as well.
        val top = listTop() - scrollOffset + rowContentTop(selectedIndex, right)
        when {
            // Scrolls so the row's top meets the list top, or its bottom meets the list bottom,
            // whichever edge it crossed.
            top < listTop() -> scrollOffset = rowContentTop(selectedIndex, right)
            top + rowHeight(archiveGroups[selectedIndex], right) > listBottom() -> scrollOffset = rowContentTop(selectedIndex, right) + rowHeight(archiveGroups[selectedIndex], right) - (listBottom() - listTop())
        }
        clampScroll()
    }
    /**
     * A 6-pixel strip at the right edge, live only when the content can scroll.
     */
    private fun isInsideScrollbar(mouseX: Double, mouseY: Double): Boolean { if (maxScroll() <= 0) return false; val x = listRight() - 6; return mouseX >= x && mouseX <= x + 6 && mouseY >= listTop() && mouseY <= listBottom() }
    /**
     * The thumb top position is mapped onto the scroll range. For example, with a 384 track, a 96
     * thumb and maxScroll 600, the travel is 288, so a thumb top at 144 gives ratio 0.5 and an
     * offset of 300.
     */
    private fun updateScrollFromMouse(mouseY: Double) { val maxScrollValue = maxScroll(); if (maxScrollValue <= 0) return; val track = max(1, listBottom() - listTop()); val height = scrollBarHeight(track); val travel = max(1, track - height); val ratio = ((mouseY - listTop() - scrollbarDragOffset) / travel).coerceIn(0.0, 1.0); scrollOffset = max(0, min(maxScrollValue, (ratio * maxScrollValue).roundToInt())) }
    /**
     * A press on the thumb keeps the distance to its top. Anywhere else uses half the thumb
     * height, so the thumb centres on the cursor.
     */
    private fun scrollbarDragOffset(mouseY: Double): Double { val maxScrollValue = maxScroll(); if (maxScrollValue <= 0) return 0.0; val track = max(1, listBottom() - listTop()); val height = scrollBarHeight(track); val travel = max(1, track - height); val top = listTop() + (travel * (scrollOffset.toDouble() / maxScrollValue)).roundToInt(); return if (mouseY >= top && mouseY <= top + height) mouseY - top else height / 2.0 }
    private fun drawScrollBar(guiGraphics: GuiGraphics) { val maxScrollValue = maxScroll(); if (maxScrollValue <= 0) return; val track = max(1, listBottom() - listTop()); val height = scrollBarHeight(track); val travel = max(1, track - height); val barTop = listTop() + (travel * (scrollOffset.toDouble() / maxScrollValue)).roundToInt(); val x = listRight() - 6; guiGraphics.fill(x, listTop(), x + 6, listBottom(), 0x663A3F48); guiGraphics.fill(x, barTop, x + 6, barTop + height, 0xFF8A95A8.toInt()) }
    /**
     * Proportional height track² / content, at least 18 and at most the track. For example, a 384
     * track with 1536 of content gives 96.
     */
    private fun scrollBarHeight(track: Int): Int = max(18, track * track / max(1, max(track, totalContentHeight()))).coerceAtMost(track)
    /**
     * With unknown progress, a 24-pixel block sweeps the bar, driven by the clock: on a 240-pixel
     * bar one sweep takes 2880 ms.
     */
    private fun drawProgressBar(guiGraphics: GuiGraphics, x: Int, y: Int, w: Int, h: Int, progress: Float) { val fill = if (progress >= 0.0f) (w * progress.coerceIn(0.0f, 1.0f)).roundToInt() else 0; guiGraphics.fill(x, y, x + w, y + h, 0xFF2B2B2B.toInt()); if (progress < 0.0f) { val offset = ((Util.getMillis() / 12L) % w).toInt(); guiGraphics.fill(x + offset.coerceAtMost(w - 24), y, x + (offset + 24).coerceAtMost(w), y + h, 0xFF66CCFF.toInt()) } else guiGraphics.fill(x, y, x + fill, y + h, 0xFF66CCFF.toInt()) }
    /**
     * Called from worker threads; both fields are volatile and are read by renderOperation.
     */
    private fun updateOperationProgress(message: Component, progress: Float) { operationStatus = message; operationProgress = progress }
    private fun trimToWidth(text: Component, width: Int): net.minecraft.util.FormattedCharSequence = if (font.width(text) <= width) text.visualOrderText else font.split(text, max(1, width)).firstOrNull() ?: net.minecraft.util.FormattedCharSequence.EMPTY
    /**
     * Mirrors renderEntry's layout and must stay in step with it. For example, one title line, one
     * author line and two description lines give 6+10+4+10+4+18+4+20 = 76; four buttons need 76
     * too, so the row is 76 + 8 = 84. No row is shorter than 80.
     */
    private fun rowHeight(group: PackArchiveGroup, right: Int): Int {
        val entry = group.displayEntry
        val textX = listLeft() + 18 + 12 + 32 + 8
        val maxTitleWidth = max(1, right - 58 - 18 - textX)
        val homepagePrompt = homepagePrompt(entry)
        val promptWidth = homepagePrompt?.let { min((font.width(it) * 0.85f).roundToInt(), max(1, maxTitleWidth / 2)) } ?: 0
        val promptReserve = if (homepagePrompt != null) promptWidth + 12 else 0
        val titleWidth = max(1, maxTitleWidth - promptReserve)
        val titleLines = max(1, font.split(entry.displayName, titleWidth).size)
        val authorLines = authorLines(entry, maxTitleWidth).size
        val descriptionLines = max(1, font.split(entry.description, maxTitleWidth).size)
        val wrappedHeight = 6 + titleLines * 10 + 4 + authorLines * 10 + 4 + 18 + 4 + descriptionLines * 10
        val buttonCount = actionButtons(group).size
        val buttonHeight = max(16, buttonCount * 16 + (buttonCount - 1) * 4)
        val iconHeight = 38
        return max(80, max(wrappedHeight, max(buttonHeight, iconHeight)) + 8)
    }
    /**
     * Only an entry with a homepage link gets the double-click hint, matching the double-click
     * handler.
     */
    private fun homepagePrompt(entry: PackArchiveEntry): Component? = if (entry.metadata.links["homepage"].isNullOrBlank()) null else Component.translatable("dlc_manager.pack.double_click_homepage")
    /**
     * Wraps greedily: the prefix never forces a break, and each separator stays with the author
     * after it, so no line starts with ", ". A part wider than the width still sits alone on a
     * line and is never split. At least the prefix line is returned.
     */
    private fun authorLines(entry: PackArchiveEntry, width: Int): List<List<Component>> {
        val prefix = Component.translatable("dlc_manager.pack.author_prefix")
        val separator = Component.literal(", ")
        val lines = ArrayList<List<Component>>()
        var line = ArrayList<Component>()
        var lineWidth = 0
        fun addPart(part: Component, wrap: Boolean = true) {
            val partWidth = font.width(part)
            if (wrap && line.isNotEmpty() && lineWidth + partWidth > width) {
                lines += line
                line = ArrayList()
                lineWidth = 0
            }
            line += part
            lineWidth += partWidth
        }
        fun addParts(parts: List<Component>, wrap: Boolean = true) {
            val totalWidth = parts.sumOf { font.width(it) }
            if (wrap && line.isNotEmpty() && lineWidth + totalWidth > width) {
                lines += line
                line = ArrayList()
                lineWidth = 0
            }
            line += parts
            lineWidth += totalWidth
        }
        addPart(prefix, wrap = false)
        entry.authorNames.forEachIndexed { index, author ->
            val authorPart = DlcTextFormatter.parse(author)
            if (index > 0) addParts(listOf(separator, authorPart))
            else addPart(authorPart)
        }
        if (line.isNotEmpty()) lines += line
        return lines.ifEmpty { listOf(listOf(prefix)) }
    }
    /**
     * Returns the screen-space top of the row, or null when the row lies wholly outside the list;
     * partly visible rows still count.
     */
    private fun rowTop(index: Int, right: Int): Int? { if (index !in archiveGroups.indices) return null; val top = listTop() - scrollOffset + rowContentTop(index, right); return if (top >= listBottom() || top + rowHeight(archiveGroups[index], right) <= listTop()) null else top }
    /**
     * Walks rows from the scrolled top and stops once past the list bottom. Clicks above or below
     * the list give −1.
     */
    private fun entryAt(mouseY: Double): Int { if (mouseY < listTop() || mouseY >= listBottom()) return -1; var y = listTop() - scrollOffset; for (index in archiveGroups.indices) { val height = rowHeight(archiveGroups[index], listRight() - 6 - 4); val bottom = y + height; if (mouseY >= y && mouseY < bottom) return index; y = bottom; if (y > listBottom()) return -1 }; return -1 }
    /**
     * Sums the heights of all rows above, so each call rewraps their text.
     */
    private fun rowContentTop(index: Int, right: Int): Int { var y = 0; for (position in 0 until index) y += rowHeight(archiveGroups[position], right); return y }
    private fun totalContentHeight(): Int = archiveGroups.sumOf { rowHeight(it, listRight() - 6 - 4) }
    /**
     * Runs the full init again, which also rescans the archives while idle.
     */
    private fun rebuildPackWidgets() { init(Minecraft.getInstance(), width, height) }
    /**
     * Esc works when idle or paused; a running operation cannot be closed this way.
     */
    override fun shouldCloseOnEsc(): Boolean = !busy || paused
    /**
     * A paused apply is left through returnToParent, without going through finishBusy. Idle
     * closing takes the same path as Back and discards staged work.
     */
    override fun onClose() { if (paused) returnToParent() else if (!busy) onBackOrCancel() }

    private enum class RowAction { MOVE_UP, MOVE_DOWN, INSTALL, DELETE, FEEDBACK, SUPPORT }
    private class IconTexture(val location: ResourceLocation, val width: Int, val height: Int)
    /**
     * A plain class, so == compares identity. key combines path, identifier and version, so two
     * archives with the same pack version still differ. displayNameText falls back to the
     * identifier when the name is blank.
     */
    private class PackArchiveEntry(val archivePath: Path, val archiveOrderPath: String, val metadata: DlcPackMetadata, val displayName: Component, val description: Component, val author: Component, val authorNames: List<String>, val iconTexture: ResourceLocation?, val iconWidth: Int, val iconHeight: Int) { val displayNameText: String = displayName.string.ifBlank { metadata.identifier }; val key: String = "$archiveOrderPath#${metadata.identifier}@${metadata.version}" }
    /**
     * versions is never empty and is sorted newest first. orderKey is fixed at scan time, while
     * selectedVersionKey picks what is shown; displayEntry falls back to the newest version.
     */
    private data class PackArchiveGroup(val identifier: String, val versions: List<PackArchiveEntry>, val orderKey: String, val selectedVersionKey: String) { val displayEntry: PackArchiveEntry get() = versions.firstOrNull { it.key == selectedVersionKey } ?: versions.first() }
    private data class VersionDropdownBounds(val x: Int, val y: Int, val width: Int, val height: Int)
    /**
     * DELETE is used only for a delete that also uninstalls; a plain delete never sets busy.
     */
    private enum class BusyOperation { NONE, APPLY, IMPORT, DELETE }
    private enum class OperationDisplayMode { APPLYING, INSTALLING, UNINSTALLING }
}
