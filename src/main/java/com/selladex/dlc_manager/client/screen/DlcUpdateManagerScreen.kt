/*
 * Shows a scrollable list of client update history rows, each with an optional button to roll
 * back, reapply or apply. Each init calls refreshData, which loads a snapshot and the self-update
 * history, lets DlcUpdateRowPlanner build the rows, and splits them into index-aligned lists that
 * buildWidgets and drawHistoryList read by row position. Row buttons open a confirmation, then run
 * the update work on a background thread and return to the client thread through Minecraft.execute
 * to show a result, missing-files or download screen. The applyingUpdates flag links the worker
 * threads to the UI: it disables buttons and blocks Esc and closing until the work reports back.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.core.DlcFilePicker
import com.selladex.dlc_manager.client.core.DlcMarkdownRenderer
import com.selladex.dlc_manager.client.pack.DlcPackUpdateCoordinator
import com.selladex.dlc_manager.client.pack.DlcPackUpdateGuard
import com.selladex.dlc_manager.client.remote.DlcRemoteManager
import com.selladex.dlc_manager.client.required.DlcRequiredManager
import com.selladex.dlc_manager.client.selfupdate.DlcSelfUpdateService
import com.selladex.dlc_manager.client.update.DlcPackReleaseUpdateService
import com.selladex.dlc_manager.client.update.DlcUpdateMeta
import com.selladex.dlc_manager.client.update.DlcUpdatePackage
import com.selladex.dlc_manager.client.update.DlcUpdateRowPlanner
import com.selladex.dlc_manager.client.update.DlcUpdateRowPlanner.Action
import com.selladex.dlc_manager.client.update.DlcUpdateRowPlanner.Type
import com.selladex.dlc_manager.client.update.DlcUpdateRuntime
import com.selladex.dlc_manager.client.update.DlcUpdateService
import com.selladex.dlc_manager.client.update.DlcUpdateService.UpdateApplyResult
import com.selladex.dlc_manager.client.update.DlcUpdateService.UpdateCheckResult
import com.selladex.dlc_manager.core.DlcConfig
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

/**
 * parent is the screen that Back returns to, and it can be null. Wheel input arrives through the
 * DlcScreenCompat.MouseScroll base via handleCompatibleMouseScrolled.
 */
class DlcUpdateManagerScreen(private val parent: Screen?) :
    DlcScreenCompat.MouseScroll(Component.translatable("dlc_manager.update.manager_title")) {

    private var importButton: Button? = null
    private var urlButton: Button? = null
    private var packUpdateCheckButton: Button? = null
    private var backButton: Button? = null
    /**
     * Index of the first history row drawn. drawHistoryList and handleMouseScrolled both keep it
     * within 0..maxScroll, so it stays in range after the list shrinks or the window is resized.
     */
    private var scrollIndex: Int = 0
    /**
     * history, rollbackTargets, rowActions, rowTypes, rowDisplayOld, rowDisplayNew and
     * rollbackButtons are parallel: entry i of each describes on-screen row i. A null meta is
     * allowed and makes the fallback label and the click handlers skip the row.
     */
    private var history: List<DlcUpdateMeta?> = emptyList()
    private val rollbackButtons: MutableList<Button> = ArrayList()
    /**
     * Version string that the ROLLBACK and MANAGER_ROLLBACK buttons pass to their confirmation
     * dialogs. It is null or blank for rows that have nothing to roll back to.
     */
    private var rollbackTargets: List<String?> = emptyList()
    private var rowActions: List<Action?> = emptyList()
    private var rowTypes: List<Type> = emptyList()
    /**
     * Planner-supplied "old" and "new" display strings. drawHistoryList prefers them and only
     * builds its own base+dlc strings when these lists are shorter than history.
     */
    private var rowDisplayOld: List<String> = emptyList()
    private var rowDisplayNew: List<String> = emptyList()
    private var currentVersion: String? = null
    private var baseVersion: String? = null
    private var rollbackFrom: String? = null
    /**
     * When true, render draws an extra rollback-info line, and handleMouseScrolled adds the same
     * 12 pixels to its list top so that both agree on where rows start.
     */
    private var rolledBackMode: Boolean = false
    private var updateCheck: UpdateCheckResult? = null
    private var hasVisibleUpdates: Boolean = false
    /**
     * True while an apply, reapply or manager rollback thread is running. It disables the buttons,
     * is checked again for row buttons on every frame, and stops Esc and onClose from leaving the
     * screen.
     */
    private var applyingUpdates: Boolean = false

    /**
     * Minecraft calls init when the screen opens, when the window is resized and when this screen
     * is shown again after a child screen. Each call therefore re-reads the on-disk state, so
     * results of an update show up on return.
     */
    override fun init() {
        refreshData()
    }

    fun refreshData() {
        val snapshot = DlcUpdateRuntime.loadClientSnapshot(DlcPaths.dlcRoot())
        currentVersion = snapshot.currentVersion
        baseVersion = snapshot.baseVersion
        rollbackFrom = snapshot.rollbackFrom
        rolledBackMode = snapshot.rolledBackMode
        updateCheck = snapshot.updateCheck
        // Reset before planning so that a failed or partial plan cannot leave the description line
        // from an earlier refresh on screen.
        hasVisibleUpdates = false
        val selfUpdateHistory = DlcSelfUpdateService.loadHistory()
        // The planner merges the pack history with the self-update history and chooses, for each
        // row, the action, type, rollback target and display strings. The order of plan.rows
        // becomes the on-screen order.
        val plan: DlcUpdateRowPlanner.PlanResult = DlcUpdateRowPlanner.planClientRows(
            snapshot.history, selfUpdateHistory, updateCheck, rolledBackMode, baseVersion, currentVersion
        )
        val mergedRows = ArrayList<DlcUpdateMeta?>(plan.rows.size)
        val mergedTargets = ArrayList<String?>(plan.rows.size)
        val mergedActions = ArrayList<Action?>(plan.rows.size)
        val mergedTypes = ArrayList<Type>(plan.rows.size)
        val mergedDisplayOld = ArrayList<String>(plan.rows.size)
        val mergedDisplayNew = ArrayList<String>(plan.rows.size)
        // Each row adds exactly one entry to every list, so all six lists end up the same length
        // as plan.rows and row i can be looked up by the same index in each.
        for (row in plan.rows) {
            mergedRows.add(row.meta)
            mergedTargets.add(row.rollbackTarget)
            mergedActions.add(row.action)
            mergedTypes.add(row.type)
            mergedDisplayOld.add(row.displayOldVersion)
            mergedDisplayNew.add(row.displayNewVersion)
        }
        hasVisibleUpdates = plan.hasVisibleUpdates
        history = mergedRows
        rollbackTargets = mergedTargets
        rowActions = mergedActions
        rowTypes = mergedTypes
        rowDisplayOld = mergedDisplayOld
        rowDisplayNew = mergedDisplayNew
        // This must run after all the lists are assigned, because it creates one button per
        // history entry and labels it from rowActions.
        buildWidgets()
    }

    private fun buildWidgets() {
        // clearWidgets drops the previous bottom and row buttons, so repeated refreshes replace
        // the buttons instead of stacking new ones on top.
        clearWidgets()

        val bw = 120
        val bh = 20
        val bottomY = height - 40
        val spacing = 10
        val usableWidth = width - 40
        // The four bottom buttons share the width minus 40 pixels of margin and three 10-pixel
        // gaps. At width 400 the usable width is 360 and each button gets (360-30)/4 = 82, which
        // is between 80 and 120, so it is used: the total is 358 and startX is 21. At width 640
        // the share is 142, so buttons use the full 120 and start at (640-510)/2 = 65.
        val maxButtonWidth = (usableWidth - spacing * 3) / 4
        val actualButtonWidth = if (maxButtonWidth > 80 && maxButtonWidth < bw) maxButtonWidth else bw
        val totalButtonsWidth = actualButtonWidth * 4 + spacing * 3
        val startX = max(20, (width - totalButtonsWidth) / 2)
        var currentX = startX

        val importBtn = Button.builder(Component.translatable("dlc_manager.update.import")) {
            importUpdate()
        }.bounds(currentX, bottomY, actualButtonWidth, bh).build()
        currentX += actualButtonWidth + spacing

        val urlBtn = Button.builder(Component.translatable("dlc_manager.update.import_url")) {
            Minecraft.getInstance().setScreen(DlcUpdateUrlScreen(this))
        }.bounds(currentX, bottomY, actualButtonWidth, bh).build()
        currentX += actualButtonWidth + spacing

        val packUpdateCheckBtn = Button.builder(Component.translatable("dlc_manager.pack_update.check_button")) {
            checkPackUpdate()
        }.bounds(currentX, bottomY, actualButtonWidth, bh).build()
        // The manual pack check can only be clicked when a git repo URL is configured. This is
        // evaluated only when widgets are built, so a later config change shows after the next
        // refresh.
        packUpdateCheckBtn.active = hasPackUpdateRepoConfigured()
        currentX += actualButtonWidth + spacing

        val backBtn = Button.builder(Component.translatable("gui.back")) {
            // setScreen with a null parent closes the GUI and returns to the game.
            Minecraft.getInstance().setScreen(parent)
        }.bounds(currentX, bottomY, actualButtonWidth, bh).build()

        importButton = importBtn
        urlButton = urlBtn
        packUpdateCheckButton = packUpdateCheckBtn
        backButton = backBtn
        addRenderableWidget(importBtn)
        addRenderableWidget(urlBtn)
        addRenderableWidget(packUpdateCheckBtn)
        addRenderableWidget(backBtn)

        rollbackButtons.clear()
        for (i in history.indices) {
            val action = if (i < rowActions.size) rowActions[i] else Action.NONE
            // ROLLBACK, NONE and any other action share the rollback label. NONE buttons are never
            // shown, because drawHistoryList hides them.
            val labelComponent = when (action) {
                Action.MANAGER_ROLLBACK -> {
                    Component.translatable("dlc_manager.update.rollback")
                }
                Action.REUPDATE -> Component.translatable("dlc_manager.update.reapply")
                Action.UPDATE -> Component.translatable("dlc_manager.update.apply")
                else -> Component.translatable("dlc_manager.update.rollback")
            }
            // Apply and reapply labels get 80 pixels and the rest get 50. drawHistoryList repeats
            // this rule to right-align the button, so both places must change together.
            val buttonWidth = if (action == Action.REUPDATE || action == Action.UPDATE) 80 else 50
            val btn = Button.builder(labelComponent) { b ->
                val index = rollbackButtons.indexOf(b)
                if (index >= 0 && index < rowActions.size) {
                    when (rowActions[index]) {
                        Action.REUPDATE -> {
                            val row = if (index < history.size) history[index] else null
                            if (row != null) {
                                confirmReupdate(row.baseOld, row.dlcOld, row.baseNew, row.dlcNew)
                            }
                        }
                        Action.UPDATE -> {
                            val row = if (index < history.size) history[index] else null
                            if (row != null) {
                                confirmApply(row.baseOld, row.dlcOld, row.baseNew, row.dlcNew)
                            }
                        }
                        Action.MANAGER_ROLLBACK -> {
                            // Indexing rollbackTargets here relies on it being the same length as
                            // rowActions, which refreshData ensures by filling every list from the
                            // same plan rows.
                            val target = rollbackTargets[index]
                            if (!target.isNullOrBlank()) {
                                confirmManagerRollback(target)
                            }
                        }
                        Action.ROLLBACK -> {
                            val target = rollbackTargets[index]
                            if (!target.isNullOrBlank()) {
                                confirmRollback(target)
                            }
                        }
                        else -> { /* no action */ }
                    }
                }
            }.bounds(-10000, -10000, buttonWidth, 16).build()
            // Row buttons start hidden and far off-screen. Only drawHistoryList moves them into
            // place, for the rows that are currently drawn.
            btn.visible = false
            addRenderableWidget(btn)
            rollbackButtons.add(btn)
        }
    }

    /**
     * Header layout: the title is at y 20, the base version at 36 and the current version at 50,
     * so the list starts at 64, plus 12 for each optional line. handleMouseScrolled rebuilds this
     * same arithmetic. Widgets are drawn last so that row buttons sit on top of the row text.
     */
    override fun render(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick)

        val centerX = width / 2
        var y = 20

        guiGraphics.drawCenteredString(font, title, centerX, y, 0xFFFFFF)
        y += 16

        guiGraphics.drawCenteredString(font, Component.translatable("dlc_manager.update.base", baseVersion), centerX, y, 0xC8C8C8)
        y += 14
        guiGraphics.drawCenteredString(font, Component.translatable("dlc_manager.update.current", currentVersion), centerX, y, 0xC8C8C8)
        y += 14

        if (rolledBackMode) {
            // Missing versions read as "1.0.0". For example, base "2.0.0" and a null current
            // version give the target "2.0.0+1.0.0".
            val toVersion = normalizeVersion(baseVersion) + "+" + normalizeVersion(currentVersion)
            guiGraphics.drawCenteredString(font, Component.translatable("dlc_manager.update.rollback_info", rollbackFrom, toVersion), centerX, y, 0xE6E6E6)
            y += 12
        }

        if (hasVisibleUpdates) {
            guiGraphics.drawCenteredString(font, Component.translatable("dlc_manager.update.desc"), centerX, y, 0xE6E6E6)
            y += 12
        }

        drawHistoryList(guiGraphics, y, mouseX, mouseY)

        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)
    }

    /**
     * The visible row count comes from the space between listTop and height-60, in 20-pixel rows.
     * For example, at height 240 with listTop 64, (180-64)/20 = 5 rows fit; with 8 history rows
     * maxScroll is 3, and a scrollIndex above 3 is pulled back before drawing.
     */
    private fun drawHistoryList(guiGraphics: GuiGraphics, listTop: Int, mouseX: Int, mouseY: Int) {
        val listBottom = height - 60
        val rowHeight = 20

        val total = history.size
        val visibleCount = max(1, (listBottom - listTop) / rowHeight)
        val maxScroll = max(0, total - visibleCount)
        if (scrollIndex > maxScroll) scrollIndex = maxScroll

        var drawY = listTop
        val endIndex = min(total, scrollIndex + visibleCount)

        for (i in scrollIndex until endIndex) {
            val row = history[i]
            val fallbackBaseNew = row?.baseOld
            val fallbackDlcNew = row?.dlcOld
            // A blank new version falls back to the old one, so a row without new values compares
            // as unchanged on that side.
            val nextBase = row?.baseNew.takeUnless { it.isNullOrBlank() } ?: fallbackBaseNew
            val nextDlc = row?.dlcNew.takeUnless { it.isNullOrBlank() } ?: fallbackDlcNew

            // This fallback is only used when the planner lists are shorter than history. It joins
            // the normalized base and dlc versions with "+".
            val oldDisplay = if (i < rowDisplayOld.size) rowDisplayOld[i]
            else normalizeVersion(row?.baseOld) + "+" + normalizeVersion(row?.dlcOld)
            val newDisplay = if (i < rowDisplayNew.size) rowDisplayNew[i]
            else normalizeVersion(nextBase) + "+" + normalizeVersion(nextDlc)

            var label = formatUpdateRowLabel(row?.baseOld, row?.dlcOld, nextBase, nextDlc, oldDisplay, newDisplay)
            val type = if (i < rowTypes.size) rowTypes[i] else Type.UPDATE
            // Manager rows replace any dlc prefix that formatUpdateRowLabel added with the manager
            // prefix. For example, "<dlc prefix>1.2 -> 1.3" becomes "<manager prefix>1.2 -> 1.3".
            if (type == Type.MANAGER) {
                val dlcPrefix = Component.translatable("dlc_manager.update.dlc_prefix").string
                if (label.startsWith(dlcPrefix)) {
                    label = label.substring(dlcPrefix.length)
                }
                label = Component.translatable("dlc_manager.update.manager_prefix").string + label
            }
            // Rows offered for reapply get a "rolled back" suffix that marks them as previously
            // undone.
            if (i < rowActions.size && rowActions[i] == Action.REUPDATE) {
                label += " " + Component.translatable("dlc_manager.update.rolled_back").string
            }

            guiGraphics.drawString(font, label, 24, drawY + 6, 0xE6E6E6, false)

            // The button is right-aligned 24 pixels from the edge and 2 pixels below the row top.
            // At width 400, an 80-pixel apply button lands at x 296 and a 50-pixel rollback button
            // lands at x 326.
            val buttonWidth = if (i < rowActions.size && (rowActions[i] == Action.REUPDATE || rowActions[i] == Action.UPDATE)) 80 else 50
            val buttonX = width - 24 - buttonWidth
            val buttonY = drawY + 2

            if (i in 0..<rollbackButtons.size) {
                val btn = rollbackButtons[i]
                val action = if (i < rowActions.size) rowActions[i] else Action.NONE
                // A row with action NONE shows no button and is also made inactive, so it cannot
                // be reached by keyboard focus. While an update runs, the buttons stay inactive.
                val visible = action != Action.NONE
                btn.visible = visible
                btn.active = visible && !applyingUpdates
                if (visible) {
                    btn.x = buttonX
                    btn.y = buttonY
                } else {
                    btn.x = -10000
                    btn.y = -10000
                }
            }

            drawY += rowHeight
        }

        // Buttons for rows scrolled out of the window are hidden and moved off-screen, so they
        // cannot be clicked or hovered where no row is drawn.
        for (i in rollbackButtons.indices) {
            if (i < scrollIndex || i >= endIndex) {
                val btn = rollbackButtons[i]
                btn.visible = false
                btn.x = -10000
                btn.y = -10000
            }
        }

        renderChangelogTooltip(guiGraphics, listTop, listBottom, rowHeight, visibleCount, mouseX, mouseY, history)
        drawScrollBar(guiGraphics, listTop, listBottom, total, visibleCount, maxScroll)
    }

    /**
     * Builds a row's label. If only the base or only the dlc version changed after normalization,
     * it shows just that part with its prefix; for example, base 1.0.0 -> 1.0.0 with dlc 1.2.0 ->
     * 1.3.0 gives "<dlc prefix>1.2.0 -> 1.3.0". If both changed, or neither did, it shows
     * "oldDisplay -> newDisplay".
     */
    private fun formatUpdateRowLabel(
        oldBase: String?,
        oldDlc: String?,
        newBase: String?,
        newDlc: String?,
        oldDisplay: String,
        newDisplay: String
    ): String {
        val baseChanged = normalizeVersion(oldBase) != normalizeVersion(newBase)
        val dlcChanged = normalizeVersion(oldDlc) != normalizeVersion(newDlc)
        if (baseChanged && !dlcChanged) {
            return Component.translatable("dlc_manager.update.base_prefix").string +
                    normalizeVersion(oldBase) + " -> " + normalizeVersion(newBase)
        }
        if (!baseChanged && dlcChanged) {
            return Component.translatable("dlc_manager.update.dlc_prefix").string +
                    normalizeVersion(oldDlc) + " -> " + normalizeVersion(newDlc)
        }
        return "$oldDisplay -> $newDisplay"
    }

    /**
     * Shows the hovered row's changelog. The row is (mouseY - listTop) / rowHeight within the
     * scroll window; for example, mouseY 105 with listTop 64 gives row 2, which is scrollIndex +
     * 2. Hovering below the last row, or at listBottom past the visible count, shows nothing.
     */
    private fun renderChangelogTooltip(
        guiGraphics: GuiGraphics,
        listTop: Int,
        listBottom: Int,
        rowHeight: Int,
        visibleCount: Int,
        mouseX: Int,
        mouseY: Int,
        rows: List<DlcUpdateMeta?>
    ) {
        if (rows.isEmpty()) return
        if (mouseY < listTop || mouseY > listBottom) return
        val hoveredRow = (mouseY - listTop) / rowHeight
        val hoveredIndex = scrollIndex + max(0, hoveredRow)
        if (hoveredIndex < scrollIndex || hoveredIndex >= rows.size || hoveredIndex >= scrollIndex + visibleCount) return
        val row = rows[hoveredIndex]
        // The changelog is resolved for the client language code. A null row or a blank changelog
        // shows no tooltip at all.
        val changelog = row?.resolveChangelog(CrossPlatformRuntime.languageCode()).orEmpty()
        if (changelog.isBlank()) return

        // The tooltip title and the markdown body are wrapped to the same width, which is at least
        // 120 pixels even on very narrow screens.
        val maxWidth = max(120, width - 60)
        val tooltipLines = ArrayList<FormattedCharSequence>()
        tooltipLines.addAll(font.split(Component.translatable("dlc_manager.update.changelog_tooltip_title"), maxWidth))
        tooltipLines.addAll(DlcMarkdownRenderer.wrapMarkdown(font, changelog, maxWidth))
        guiGraphics.renderTooltip(font, tooltipLines, mouseX, mouseY)
    }

    /**
     * Wheel events scroll the list wherever the pointer is, because the mouse position is not
     * used.
     */
    override fun handleCompatibleMouseScrolled(mouseX: Double, mouseY: Double, deltaY: Double): Boolean {
        return handleMouseScrolled(deltaY)
    }

    private fun handleMouseScrolled(delta: Double): Boolean {
        // The list top is recomputed here from the same flags render uses (64 plus 12 for each
        // optional line), because the y value that render reaches is not stored.
        val listTop = 64 + (if (rolledBackMode) 12 else 0) + (if (hasVisibleUpdates) 12 else 0)
        val listBottom = height - 60
        val rowHeight = 20
        val total = history.size
        val visibleCount = max(1, (listBottom - listTop) / rowHeight)
        val maxScroll = max(0, total - visibleCount)

        return if (maxScroll > 0) {
            // Each wheel event moves exactly one row, whatever the size of delta: a positive delta
            // moves toward the top. When the whole list fits, the method returns false and leaves
            // the event unhandled.
            val scrollDirection = if (delta > 0.0) -1 else 1
            scrollIndex = max(0, min(maxScroll, scrollIndex + scrollDirection))
            true
        } else {
            false
        }
    }

    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        return super.mouseClicked(mouseX, mouseY, button)
    }

    /**
     * Runs DlcUpdateService.rollbackTo on a named background thread and switches to a success or
     * failure result screen on the client thread, with this screen as that screen's parent. Only
     * the import and back buttons are disabled while it runs.
     */
    private fun startRollback(targetVersion: String?) {
        if (targetVersion.isNullOrBlank()) return
        importButton?.active = false
        backButton?.active = false
        Thread({
            val result = DlcUpdateService.rollbackTo(targetVersion)
            Minecraft.getInstance().execute {
                if (!result.isSuccess) {
                    Minecraft.getInstance().setScreen(
                        DlcUpdateResultScreen(
                            this, false,
                            Component.translatable("dlc_manager.update.rollback_failed")
                        )
                    )
                } else {
                    Minecraft.getInstance().setScreen(
                        DlcUpdateResultScreen(
                            this, true,
                            Component.translatable("dlc_manager.update.rollback_success")
                        )
                    )
                }
            }
        }, "dlc-update-rollback").start()
    }

    /**
     * The target is only checked for being non-blank. DlcSelfUpdateService.rollbackToPrevious
     * takes no version and returns a boolean, which chooses between the success and failure
     * screens.
     */
    private fun startManagerRollback(targetVersion: String?) {
        if (targetVersion.isNullOrBlank()) return
        setApplyingUpdates(true)
        Thread({
            val ok = DlcSelfUpdateService.rollbackToPrevious()
            Minecraft.getInstance().execute {
                // The flag is cleared before switching screens, so that this screen is usable
                // again when the result screen returns to it.
                setApplyingUpdates(false)
                if (!ok) {
                    Minecraft.getInstance().setScreen(
                        DlcUpdateResultScreen(
                            this, false,
                            Component.translatable("dlc_manager.update.rollback_failed")
                        )
                    )
                } else {
                    Minecraft.getInstance().setScreen(
                        DlcUpdateResultScreen(
                            this, true,
                            Component.translatable("dlc_manager.update.rollback_success")
                        )
                    )
                }
            }
        }, "dlc-selfupdate-rollback").start()
    }

    /**
     * Shows a yes/no dialog for a version rollback. Saying no returns to this screen, which runs
     * init and refreshes its data again.
     */
    private fun confirmRollback(targetVersion: String?) {
        val title = DlcConfirmUtil.buildUpdateManagerTitle()
        val message = DlcConfirmUtil.buildUpdateConfirmRollbackMessage(targetVersion)
        Minecraft.getInstance().setScreen(
            ConfirmScreen({ confirmed ->
                if (confirmed) {
                    startRollback(targetVersion)
                } else {
                    Minecraft.getInstance().setScreen(this)
                }
            }, title, message,
                DlcConfirmUtil.confirmYes(),
                DlcConfirmUtil.confirmNo()
            )
        )
    }

    /**
     * Same dialog as confirmRollback, but a yes leads to the self-update rollback path.
     */
    private fun confirmManagerRollback(targetVersion: String?) {
        val title = DlcConfirmUtil.buildUpdateManagerTitle()
        val message = DlcConfirmUtil.buildUpdateConfirmRollbackMessage(targetVersion)
        Minecraft.getInstance().setScreen(
            ConfirmScreen({ confirmed ->
                if (confirmed) {
                    startManagerRollback(targetVersion)
                } else {
                    Minecraft.getInstance().setScreen(this)
                }
            }, title, message,
                DlcConfirmUtil.confirmYes(),
                DlcConfirmUtil.confirmNo()
            )
        )
    }

    /**
     * Convenience form that resolves the chain itself and passes no pack check, with incompatible
     * mods kept installed.
     */
    private fun startReupdate(oldBase: String?, oldDlc: String?, newBase: String?, newDlc: String?) {
        val chain = DlcUpdateService.resolveUpdateChainTo(oldBase, oldDlc, newBase, newDlc, true)
        startReupdate(oldBase, oldDlc, newBase, newDlc, chain, null, false)
    }

    /**
     * Convenience form that resolves the chain itself and passes no pack check, with incompatible
     * mods kept installed.
     */
    private fun startApply(oldBase: String?, oldDlc: String?, newBase: String?, newDlc: String?) {
        val chain = DlcUpdateService.resolveUpdateChainTo(oldBase, oldDlc, newBase, newDlc, true)
        startApply(oldBase, oldDlc, newBase, newDlc, chain, null, false)
    }

    /**
     * Resolves the chain here only to build the changelog text for the reapply dialog.
     * confirmReupdateNow resolves it again after confirmation, so the update uses the state at
     * that moment.
     */
    private fun confirmReupdate(oldBase: String?, oldDlc: String?, newBase: String?, newDlc: String?) {
        val replacementChain = DlcUpdateService.resolveUpdateChainTo(oldBase, oldDlc, newBase, newDlc, true)
        val changelog = DlcUpdateService.buildChangelogText(replacementChain, CrossPlatformRuntime.languageCode())
        confirmReupdateNow(oldBase, oldDlc, newBase, newDlc, changelog)
    }

    /**
     * The apply dialog has a fixed message. After a yes, the chain is resolved and
     * DlcUpdatePackGuard.confirmBeforeUpdate decides whether to go on. Its callback supplies the
     * pack check result and the uninstall choice that startApply needs.
     */
    private fun confirmApply(oldBase: String?, oldDlc: String?, newBase: String?, newDlc: String?) {
        val title = DlcConfirmUtil.buildUpdateManagerTitle()
        val message = DlcConfirmUtil.buildUpdateConfirmApplyMessage()
        Minecraft.getInstance().setScreen(
            ConfirmScreen({ confirmed ->
                if (confirmed) {
                    val chain = DlcUpdateService.resolveUpdateChainTo(oldBase, oldDlc, newBase, newDlc, true)
                    DlcUpdatePackGuard.confirmBeforeUpdate(this, chain) { packCheck, uninstallIncompatible ->
                        startApply(oldBase, oldDlc, newBase, newDlc, chain, packCheck, uninstallIncompatible)
                    }
                } else {
                    Minecraft.getInstance().setScreen(this)
                }
            }, title, message,
                DlcConfirmUtil.confirmYes(),
                DlcConfirmUtil.confirmNo()
            )
        )
    }

    /**
     * Like confirmApply, but the message shows both versions and the changelog. A confirmed
     * reapply goes through the same pack guard callback before startReupdate.
     */
    private fun confirmReupdateNow(
        oldBase: String?, oldDlc: String?, newBase: String?, newDlc: String?,
        changelogText: String?
    ) {
        val title = DlcConfirmUtil.buildUpdateManagerTitle()
        val message = DlcConfirmUtil.buildUpdateConfirmReapplyMessage(
            oldBase, oldDlc, newBase, newDlc, changelogText
        )
        Minecraft.getInstance().setScreen(
            ConfirmScreen({ confirmed ->
                if (confirmed) {
                    val chain = DlcUpdateService.resolveUpdateChainTo(oldBase, oldDlc, newBase, newDlc, true)
                    DlcUpdatePackGuard.confirmBeforeUpdate(this, chain) { packCheck, uninstallIncompatible ->
                        startReupdate(oldBase, oldDlc, newBase, newDlc, chain, packCheck, uninstallIncompatible)
                    }
                } else {
                    Minecraft.getInstance().setScreen(this)
                }
            }, title, message,
                DlcConfirmUtil.confirmYes(),
                DlcConfirmUtil.confirmNo()
            )
        )
    }

    /**
     * Runs on the client thread after an apply or reapply, and checks in order: missing files open
     * DlcUpdateMissingScreen; a null or failed result opens a failure screen; required or remote
     * downloads may take over; otherwise it shows success. A scheduled helper shows the
     * deferred-restart message instead of plain success.
     */
    private fun handleReupdateResult(result: UpdateApplyResult?, check: UpdateCheckResult?) {
        setApplyingUpdates(false)
        if (result != null && result.isMissing) {
            // Both callers pass a null check, so a fresh update check is run here, on the client
            // thread, to list what is missing.
            val missingCheck = check ?: DlcUpdateService.checkForUpdates(true)
            Minecraft.getInstance().setScreen(
                DlcUpdateMissingScreen(this, missingCheck, result.missingPaths)
            )
            return
        }
        if (result == null || !result.isSuccess) {
            val errorComp = DlcUpdateService.toFailureComponent(result)
            Minecraft.getInstance().setScreen(
                DlcUpdateResultScreen(this, false, errorComp)
            )
            return
        }
        if (tryShowPostUpdateDownloads(result)) {
            return
        }
        val successMsg = if (result.isHelperScheduled)
            Component.translatable("dlc_manager.update.deferred_restart")
        else
            Component.translatable("dlc_manager.update.success")
        Minecraft.getInstance().setScreen(
            DlcUpdateResultScreen(this, true, successMsg)
        )
    }

    /**
     * An empty chain fails at once without starting a thread. Otherwise the pack session is
     * prepared before the updates are applied, then either finished after success or restored
     * after failure. The result is handed to handleReupdateResult on the client thread.
     */
    private fun startReupdate(
        oldBase: String?, oldDlc: String?,
        newBase: String?, newDlc: String?,
        chain: List<DlcUpdatePackage>,
        packCheck: DlcPackUpdateGuard.CheckResult?,
        uninstallIncompatibleMods: Boolean
    ) {
        if (chain.isEmpty()) {
            Minecraft.getInstance().setScreen(
                DlcUpdateResultScreen(this, false, Component.translatable("dlc_manager.update.failed"))
            )
            return
        }
        setApplyingUpdates(true)
        Thread({
            // Stays null until prepareForUpdate returns, so the catch block only restores a
            // session that was actually prepared.
            var packSession: DlcPackUpdateCoordinator.UpdateSession? = null
            try {
                val packCoordinator = DlcPackUpdateCoordinator(DlcPaths.gameDir(), DlcPaths.dlcRoot())
                packSession = packCoordinator.prepareForUpdate(packCheck, uninstallIncompatibleMods)
                val result = DlcUpdateService.applyUpdates(chain, false)
                if (result != null && result.isSuccess) {
                    packSession.finishAfterSuccessfulUpdate()
                } else {
                    packSession.restoreAfterFailedUpdate()
                }
                Minecraft.getInstance().execute { handleReupdateResult(result, null) }
            } catch (e: Exception) {
                if (packSession != null) {
                    try {
                        packSession.restoreAfterFailedUpdate()
                    } catch (restoreFailure: Exception) {
                        // A failure while restoring is attached to the original exception. The
                        // message shown to the user is still that of the original exception.
                        e.addSuppressed(restoreFailure)
                    }
                }
                val errorMsg = e.message ?: "Failed to apply update"
                Minecraft.getInstance().execute {
                    setApplyingUpdates(false)
                    Minecraft.getInstance().setScreen(
                        DlcUpdateResultScreen(this, false, Component.literal(errorMsg))
                    )
                }
            }
        }, "dlc-update-reapply").start()
    }

    /**
     * Follows the same sequence as startReupdate on its own named thread, and reports through the
     * same handleReupdateResult, so both paths show the same result screens.
     */
    private fun startApply(
        oldBase: String?, oldDlc: String?,
        newBase: String?, newDlc: String?,
        chain: List<DlcUpdatePackage>,
        packCheck: DlcPackUpdateGuard.CheckResult?,
        uninstallIncompatibleMods: Boolean
    ) {
        if (chain.isEmpty()) {
            Minecraft.getInstance().setScreen(
                DlcUpdateResultScreen(this, false, Component.translatable("dlc_manager.update.failed"))
            )
            return
        }
        setApplyingUpdates(true)
        Thread({
            var packSession: DlcPackUpdateCoordinator.UpdateSession? = null
            try {
                val packCoordinator = DlcPackUpdateCoordinator(DlcPaths.gameDir(), DlcPaths.dlcRoot())
                packSession = packCoordinator.prepareForUpdate(packCheck, uninstallIncompatibleMods)
                val result = DlcUpdateService.applyUpdates(chain, false)
                if (result != null && result.isSuccess) {
                    packSession.finishAfterSuccessfulUpdate()
                } else {
                    packSession.restoreAfterFailedUpdate()
                }
                Minecraft.getInstance().execute { handleReupdateResult(result, null) }
            } catch (e: Exception) {
                if (packSession != null) {
                    try {
                        packSession.restoreAfterFailedUpdate()
                    } catch (restoreFailure: Exception) {
                        e.addSuppressed(restoreFailure)
                    }
                }
                val errorMsg = e.message ?: "Failed to apply update"
                Minecraft.getInstance().execute {
                    setApplyingUpdates(false)
                    Minecraft.getInstance().setScreen(
                        DlcUpdateResultScreen(this, false, Component.literal(errorMsg))
                    )
                }
            }
        }, "dlc-update-apply").start()
    }

    /**
     * Returns true only when it has replaced the screen. Required downloads are checked first and
     * receive the result themselves. Remote downloads get a prepared success screen to continue to
     * afterwards. With nothing missing, handleReupdateResult shows the success screen itself.
     */
    private fun tryShowPostUpdateDownloads(result: UpdateApplyResult?): Boolean {
        if (result == null || !result.isSuccess) return false
        if (result.hasRequiredAdd()) {
            val missing = DlcRequiredManager.collectMissingDownloadsForPrompt()
            if (missing.isNotEmpty()) {
                Minecraft.getInstance().setScreen(
                    DlcRequiredDownloadScreen(this, missing, result)
                )
                return true
            }
        }
        if (result.hasRemoteAdd()) {
            val missing = DlcRemoteManager.collectMissing()
            if (missing.isNotEmpty()) {
                Minecraft.getInstance().setScreen(
                    DlcRemoteDownloadScreen(createSuccessResultScreen(result), missing)
                )
                return true
            }
            return false
        }
        return false
    }

    /**
     * Chooses the message the same way as the success branch of handleReupdateResult: deferred
     * restart when a helper was scheduled, plain success otherwise.
     */
    private fun createSuccessResultScreen(result: UpdateApplyResult?): Screen {
        val successMsg = if (result != null && result.isHelperScheduled)
            Component.translatable("dlc_manager.update.deferred_restart")
        else
            Component.translatable("dlc_manager.update.success")
        return DlcUpdateResultScreen(this, true, successMsg)
    }

    /**
     * Toggles the flag together with the import, URL, back and row buttons. The pack update check
     * button manages its own state in checkPackUpdate and is left as it is here.
     */
    private fun setApplyingUpdates(updating: Boolean) {
        applyingUpdates = updating
        importButton?.active = !updating
        urlButton?.active = !updating
        backButton?.active = !updating
        for (btn in rollbackButtons) {
            btn.active = !updating
        }
    }

    /**
     * Esc does nothing while an update or rollback thread is running.
     */
    override fun shouldCloseOnEsc(): Boolean {
        return !applyingUpdates
    }

    /**
     * Closing is ignored while work is running, so the screen stays up until the worker reports
     * back.
     */
    override fun onClose() {
        if (!applyingUpdates) super.onClose()
    }

    /**
     * Runs on the client thread. A cancelled picker returns null and nothing happens; an invalid
     * package shows its validation message in a toast; a failed import shows the dlc-root-missing
     * toast; a successful import moves on to the update prompt.
     */
    private fun importUpdate() {
        val file = DlcFilePicker.pickUpdateZip("Import Update") ?: return
        val validation = DlcUpdateService.validateImportPackage(file)
        if (!validation.isValid) {
            showToast(
                Component.translatable("dlc_manager.update.manager_title"),
                DlcUpdateService.toImportValidationComponent(validation)
            )
            return
        }
        val ok = DlcUpdateService.importUpdatePackage(file)
        if (ok) {
            promptImportedUpdate()
        } else {
            showToast(
                Component.translatable("dlc_manager.update.manager_title"),
                Component.translatable("dlc_manager.update.dlc_root_missing")
            )
        }
    }

    /**
     * Runs a fresh update check after an import. If it finds updates it opens the prompt screen.
     * Otherwise it shows a toast and refreshes, so the list reflects the imported package.
     */
    private fun promptImportedUpdate() {
        val check = DlcUpdateService.checkForUpdates(true)
        if (check.hasUpdates()) {
            Minecraft.getInstance().setScreen(DlcUpdatePromptScreen(this, check))
            return
        }
        showToast(
            Component.translatable("dlc_manager.update.manager_title"),
            Component.translatable("dlc_manager.update.no_updates")
        )
        refreshData()
    }

    /**
     * Blank local versions are sent as "1.0.0", the same default that normalizeVersion uses. The
     * button stays disabled until the background check reports back. Then the outcome is either
     * the modpack update screen, a toast for a reported error, or a "no updates" toast.
     */
    private fun checkPackUpdate() {
        val repoUrl: String? = DlcConfig.getUpdateGitRepoUrl()
        if (repoUrl.isNullOrBlank()) {
            return
        }
        packUpdateCheckButton?.active = false
        val base = if (baseVersion.isNullOrBlank()) "1.0.0" else baseVersion!!
        val dlc = if (currentVersion.isNullOrBlank()) "1.0.0" else currentVersion!!
        Thread({
            val info = try {
                DlcPackReleaseUpdateService.checkForUpdates(
                    DlcConfig.getModpackUrl(), repoUrl, base, dlc, DlcPackReleaseUpdateService.Side.CLIENT
                )
            } catch (_: Exception) {
                // a failed check is reported as "no updates"
                null
            }
            Minecraft.getInstance().execute {
                packUpdateCheckButton?.active = true
                if (info != null && info.hasUpdate()) {
                    Minecraft.getInstance().setScreen(DlcModpackUpdateScreen(this, info))
                } else if (info != null && !info.error.isNullOrBlank()) {
                    showToast(Component.translatable("dlc_manager.update.manager_title"), DlcPackReleaseUpdateService.toCheckFailureComponent(info.error))
                } else {
                    showToast(Component.translatable("dlc_manager.update.manager_title"), Component.translatable("dlc_manager.pack_update.no_updates"))
                }
            }
        }, "dlc-pack-update-check-manual").start()
    }

    private fun hasPackUpdateRepoConfigured(): Boolean {
        return !DlcConfig.getUpdateGitRepoUrl().isNullOrBlank()
    }

    /**
     * Shows the message through the compat helper on the client's toast manager, which adds a new
     * notification or updates one that is already shown.
     */
    private fun showToast(title: Component, desc: Component) {
        val client = Minecraft.getInstance()
        DlcScreenCompat.addOrUpdatePeriodicNotification(client.toasts, title, desc)
    }

    /**
     * The thumb height is in proportion to the visible share, with a minimum of 12 pixels. For
     * example, a track of 116 pixels with 5 of 8 rows visible gives a thumb of 116*5/8 = 72 pixels
     * and 44 pixels of travel; at scrollIndex 3 of maxScroll 3 it sits 44 pixels below listTop.
     */
    private fun drawScrollBar(
        guiGraphics: GuiGraphics,
        listTop: Int,
        listBottom: Int,
        total: Int,
        visibleCount: Int,
        maxScroll: Int
    ) {
        if (maxScroll <= 0 || total <= visibleCount) return
        val barX = width - 12
        val barWidth = 4
        val trackHeight = listBottom - listTop
        val barHeight = max(12, (trackHeight * visibleCount) / total)
        val maxBarTravel = max(1, trackHeight - barHeight)
        val barY = listTop + ((scrollIndex.toFloat() / maxScroll.toFloat()) * maxBarTravel).toInt()

        // The track is filled first and the thumb is drawn over it.
        guiGraphics.fill(barX, listTop, barX + barWidth, listBottom, 0xFF2B2B2B.toInt())
        guiGraphics.fill(barX, barY, barX + barWidth, barY + barHeight, 0xFF6B6B6B.toInt())
    }

    companion object {
        /**
         * Null or blank versions become "1.0.0" and all others are trimmed, so a missing value, "
         * 1.0.0" and "1.0.0" all compare as equal.
         */
        private fun normalizeVersion(value: String?): String {
            return if (value.isNullOrBlank()) "1.0.0" else value.trim()
        }

        /**
         * Returns the old and new labels for a transition, keeping only the part that changed. For
         * example, old 1.0.0/1.2.0 with a blank new base and new dlc 1.3.0 gives ["1.2.0",
         * "1.3.0"]. When both parts changed, or neither did, the labels are the combined
         * "base+dlc" strings.
         */
        private fun compactTransition(
            oldBase: String?, oldDlc: String?,
            newBase: String?, newDlc: String?
        ): Array<String> {
            val safeOldBase = normalizeVersion(oldBase)
            val safeOldDlc = normalizeVersion(oldDlc)
            val safeNewBase = normalizeVersion(if (newBase.isNullOrBlank()) safeOldBase else newBase)
            val safeNewDlc = normalizeVersion(if (newDlc.isNullOrBlank()) safeOldDlc else newDlc)
            val baseChanged = safeOldBase != safeNewBase
            val dlcChanged = safeOldDlc != safeNewDlc
            return when {
                baseChanged && dlcChanged -> arrayOf("$safeOldBase+$safeOldDlc", "$safeNewBase+$safeNewDlc")
                baseChanged -> arrayOf(safeOldBase, safeNewBase)
                dlcChanged -> arrayOf(safeOldDlc, safeNewDlc)
                else -> arrayOf("$safeOldBase+$safeOldDlc", "$safeNewBase+$safeNewDlc")
            }
        }
    }
}
