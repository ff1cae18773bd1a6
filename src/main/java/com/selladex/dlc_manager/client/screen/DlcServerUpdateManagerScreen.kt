/*
 * Shows a server's update history as a scrollable list, with an update, reapply or rollback button
 * on each row. Bottom buttons import a package, push the local update folder, open the URL screen,
 * check for a modpack release and go back. Each network call runs on its own thread and hands its
 * result back to the client thread through Minecraft.execute, where screen state is updated.
 * refreshData fetches the server state, buildRows flattens the planner's rows into parallel lists
 * that share one index, and buildWidgets creates one hidden action button per row, which
 * drawHistoryList places each frame. A row click passes through a confirm screen into startApply
 * or startRollback, and handleUpdateResult then offers a server restart or reports failure.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.core.DlcFilePicker
import com.selladex.dlc_manager.client.core.DlcMarkdownRenderer
import com.selladex.dlc_manager.client.server.DlcServerConnection
import com.selladex.dlc_manager.client.server.DlcServerEntry
import com.selladex.dlc_manager.client.server.DlcServerUpdateState
import com.selladex.dlc_manager.client.update.DlcPackReleaseUpdateService
import com.selladex.dlc_manager.client.update.DlcUpdateMeta
import com.selladex.dlc_manager.client.update.DlcUpdateRowPlanner
import com.selladex.dlc_manager.client.update.DlcUpdateService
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
import java.io.IOException
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The nullable parent is the screen Back returns to. The nullable entry is passed unchanged to
 * every DlcServerConnection call and to the sub-screens opened from here.
 */
class DlcServerUpdateManagerScreen(
    private val parent: Screen?,
    private val entry: DlcServerEntry?
) : DlcScreenCompat.MouseScroll(Component.translatable("dlc_manager.update.manager_title")) {
    /**
     * Each buildWidgets call recreates the bottom-row buttons. setApplying toggles them through
     * these references, so they must always point at the widgets currently added.
     */
    private var importButton: Button? = null
    private var pushUpdateButton: Button? = null
    private var urlButton: Button? = null
    private var packUpdateCheckButton: Button? = null
    private var backButton: Button? = null
    /**
     * Index of the first row drawn. drawHistoryList clamps it to maxScroll, and
     * handleMouseScrolled moves it one row per wheel step.
     */
    private var scrollIndex = 0
    /**
     * rows and the six lists below are parallel: entry i of each describes list row i and the
     * action button actionButtons[i]. buildRows fills them together and refreshData empties them
     * together, so they keep the same length. Readers still guard indices and fall back when a
     * list is shorter.
     */
    private var rows: List<DlcUpdateMeta> = emptyList()
    private var rowActions: List<DlcUpdateRowPlanner.Action> = emptyList()
    private var rollbackTargets: List<String> = emptyList()
    /**
     * Versions passed to the apply call for the row. displayOld and displayNew hold the strings
     * shown in the row label instead.
     */
    private var actionOld: List<String> = emptyList()
    private var actionNew: List<String> = emptyList()
    private var displayOld: List<String> = emptyList()
    private var displayNew: List<String> = emptyList()
    /**
     * One button per row, in row order. The click handler finds its row by calling indexOf on this
     * list.
     */
    private val actionButtons: MutableList<Button> = ArrayList()
    private var currentVersion: String = ""
    private var baseVersion: String = ""
    /**
     * Rollback marker from the server. Together with the versions, it decides rolledBackMode, and
     * it is shown in the rollback info line.
     */
    private var rollbackFrom: String? = null
    private var rolledBackMode = false
    /**
     * Each of these flags adds a 12-pixel line above the list, so render and handleMouseScrolled
     * must read them the same way to compute the same list top.
     */
    private var hasVisibleUpdates = false
    /**
     * loading shows the checking message and blocks import and push. loadFailed shows the failure
     * message. applying hides the row buttons and disables the bottom buttons.
     */
    private var loading = false
    private var loadFailed = false
    private var applying = false
    /**
     * Trimmed repo and modpack URLs from the last fetched state. A blank repo URL keeps the manual
     * release check button disabled.
     */
    private var packUpdateRepoUrl: String = ""
    private var packModpackUrl: String = ""

    override fun init() {
        refreshData()
    }

    /**
     * Clears the lists and rebuilds the widgets first, so no buttons from the previous data remain
     * while the fetch runs. applying is reset too, so row buttons show again once rows arrive.
     */
    fun refreshData() {
        loading = true
        loadFailed = false
        applying = false
        rows = emptyList()
        rowActions = emptyList()
        rollbackTargets = emptyList()
        actionOld = emptyList()
        actionNew = emptyList()
        displayOld = emptyList()
        displayNew = emptyList()
        buildWidgets()
        // The fetch and the optional release check run off the client thread. Any exception
        // becomes a null state, which is shown as a load failure.
        Thread({
            val state = try {
                DlcServerConnection.fetchUpdateState(entry, 8000)
            } catch (_: Exception) {
                null
            }
            // The automatic modpack release check runs only once per session
            val shouldCheckPackUpdate = state != null && PACK_RELEASE_CHECKED_ONCE.compareAndSet(false, true)
            val packUpdateResult =
                if (shouldCheckPackUpdate && !state!!.updateGitRepo.isNullOrBlank()) {
                    DlcPackReleaseUpdateService.checkForUpdates(
                        state.modpackUrl,
                        state.updateGitRepo,
                        state.baseVersion,
                        state.dlcVersion,
                        DlcPackReleaseUpdateService.Side.SERVER
                    )
                } else {
                    null
                }
            // State fields and widgets are only touched back on the client thread.
            Minecraft.getInstance().execute {
                loading = false
                if (state == null) {
                    loadFailed = true
                    buildWidgets()
                    return@execute
                }
                loadFailed = false
                baseVersion = state.baseVersion ?: ""
                currentVersion = state.dlcVersion ?: ""
                packUpdateRepoUrl = state.updateGitRepo?.trim() ?: ""
                packModpackUrl = state.modpackUrl?.trim() ?: ""
                rollbackFrom = state.rollbackFrom
                // Computed before buildRows because the planner takes it as input.
                rolledBackMode = DlcUpdateService.isRollbackMarkerActive(rollbackFrom, baseVersion, currentVersion)
                buildRows(state)
                buildWidgets()
                // If a newer release exists, the modpack update screen opens over this one, with
                // this screen as its parent.
                if (shouldCheckPackUpdate && packUpdateResult != null && packUpdateResult.hasUpdate()) {
                    Minecraft.getInstance().setScreen(DlcModpackUpdateScreen(this, packUpdateResult, entry))
                }
            }
        }, "dlc-server-update-refresh").start()
    }

    /**
     * Flattens the planner output into the parallel lists. Null history entries are dropped, while
     * a null history stays null for the planner. New lists are built locally and assigned
     * together, so the fields never mix rows from two fetches.
     */
    private fun buildRows(state: DlcServerUpdateState) {
        val safeHistory = if (state.history != null) {
            state.history.filterNotNull()
        } else {
            null
        }
        val planner = DlcUpdateRowPlanner.planServerRows(
            safeHistory,
            state.updates,
            rolledBackMode,
            baseVersion,
            currentVersion
        )
        val displayRows = ArrayList<DlcUpdateMeta>(planner.rows.size)
        val rowActionList = ArrayList<DlcUpdateRowPlanner.Action>(planner.rows.size)
        val rollbackTargetList = ArrayList<String>(planner.rows.size)
        val actionOldList = ArrayList<String>(planner.rows.size)
        val actionNewList = ArrayList<String>(planner.rows.size)
        val displayOldList = ArrayList<String>(planner.rows.size)
        val displayNewList = ArrayList<String>(planner.rows.size)
        for (row in planner.rows) {
            displayRows.add(row.meta)
            rowActionList.add(row.action)
            rollbackTargetList.add(row.rollbackTarget)
            actionOldList.add(row.oldVersion)
            actionNewList.add(row.newVersion)
            displayOldList.add(row.displayOldVersion)
            displayNewList.add(row.displayNewVersion)
        }
        hasVisibleUpdates = planner.hasVisibleUpdates
        rows = displayRows
        rowActions = rowActionList
        rollbackTargets = rollbackTargetList
        actionOld = actionOldList
        actionNew = actionNewList
        displayOld = displayOldList
        displayNew = displayNewList
    }

    /**
     * Rebuilds all widgets from the current rows, so it must run after rows change. It is called
     * on init, at the start of a refresh and after each fetch.
     */
    private fun buildWidgets() {
        clearWidgets()
        val margin = 12
        val gap = 8
        val buttonCount = 5
        // Five equal buttons share the width minus the margins, each between 40 and 110 pixels
        // wide, and are centred. For width 480: available is 456, (456 - 32) / 5 = 84, total is
        // 5*84 + 4*8 = 452, so startX = (480 - 452) / 2 = 14. For width 200 the 40-pixel minimum
        // makes the row 232 wide, and startX is held at the 12-pixel margin.
        val available = Math.max(200, width - margin * 2)
        val buttonWidth = Math.min(110, Math.max(40, (available - gap * (buttonCount - 1)) / buttonCount))
        val buttonHeight = 20
        val actionY = height - 40

        val totalWidth = buttonWidth * buttonCount + gap * (buttonCount - 1)
        var startX = Math.max(margin, (width - totalWidth) / 2)
        importButton = Button.builder(Component.translatable("dlc_manager.update.import")) { importUpdate() }
            .bounds(startX, actionY, buttonWidth, buttonHeight)
            .build()
        startX += buttonWidth + gap
        pushUpdateButton = Button.builder(Component.translatable("dlc_manager.server.update_push")) { pushUpdates() }
            .bounds(startX, actionY, buttonWidth, buttonHeight)
            .build()
        startX += buttonWidth + gap
        urlButton = Button.builder(Component.translatable("dlc_manager.update.import_url")) {
            Minecraft.getInstance().setScreen(DlcServerUpdateUrlScreen(this, entry))
        }.bounds(startX, actionY, buttonWidth, buttonHeight).build()
        startX += buttonWidth + gap
        packUpdateCheckButton = Button.builder(Component.translatable("dlc_manager.pack_update.check_button")) {
            checkPackUpdate()
        }.bounds(startX, actionY, buttonWidth, buttonHeight).build()
        // Enabled only when a repo URL is known from a fetched state.
        packUpdateCheckButton?.active = packUpdateRepoUrl.isNotBlank()
        startX += buttonWidth + gap
        backButton = Button.builder(Component.translatable("gui.back")) { Minecraft.getInstance().setScreen(parent) }
            .bounds(startX, actionY, buttonWidth, buttonHeight)
            .build()

        addRenderableWidget(importButton)
        addRenderableWidget(pushUpdateButton)
        addRenderableWidget(urlButton)
        addRenderableWidget(packUpdateCheckButton)
        addRenderableWidget(backButton)

        actionButtons.clear()
        // Buttons start hidden off-screen at -10000. drawHistoryList moves the ones in view into
        // place each frame.
        for (i in rows.indices) {
            val action = if (i < rowActions.size) rowActions[i] else DlcUpdateRowPlanner.Action.NONE
            // NONE falls into the rollback label, but drawHistoryList never shows a NONE button.
            val label = when (action) {
                DlcUpdateRowPlanner.Action.REUPDATE -> Component.translatable("dlc_manager.update.reapply")
                DlcUpdateRowPlanner.Action.UPDATE -> Component.translatable("dlc_manager.update.apply")
                else -> Component.translatable("dlc_manager.update.rollback")
            }
            // Must match the width drawHistoryList uses to right-align the button.
            val btnWidth = if (action == DlcUpdateRowPlanner.Action.REUPDATE || action == DlcUpdateRowPlanner.Action.UPDATE) 80 else 50
            val btn = Button.builder(label) { b ->
                val idx = actionButtons.indexOf(b)
                if (idx in rowActions.indices) {
                    val action = rowActions[idx]
                    val oldV = if (idx < actionOld.size) actionOld[idx] else null
                    val newV = if (idx < actionNew.size) actionNew[idx] else null
                    val rollbackV = if (idx < rollbackTargets.size) rollbackTargets[idx] else null
                    val meta = rows.getOrNull(idx)
                    val baseOld = meta?.baseOld
                    val baseNew = meta?.baseNew
                    if (action == DlcUpdateRowPlanner.Action.ROLLBACK) {
                        confirmRollback(rollbackV)
                    } else if (action == DlcUpdateRowPlanner.Action.REUPDATE) {
                        confirmReupdate(baseOld, oldV, baseNew, newV)
                    } else if (action == DlcUpdateRowPlanner.Action.UPDATE) {
                        confirmApply(baseOld, oldV, baseNew, newV)
                    }
                }
            }.bounds(-10000, -10000, btnWidth, 16).build()
            btn.visible = false
            addRenderableWidget(btn)
            actionButtons.add(btn)
        }
    }

    /**
     * The header lines move y from 20 to 64, plus 12 for each optional line. handleMouseScrolled
     * repeats this arithmetic to find the list top.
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
            // Shows the current pair as base+dlc, with blank values replaced by 1.0.0.
            val current = normalizeVersion(baseVersion) + "+" + normalizeVersion(currentVersion)
            guiGraphics.drawCenteredString(font, Component.translatable("dlc_manager.update.rollback_info", rollbackFrom, current), centerX, y, 0xE6E6E6)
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
     * Draws only the visible window of rows and positions their buttons. With height 240 and top
     * 64, bottom is 180 and (180 - 64) / 20 = 5 rows fit; with 8 rows, maxScroll is 3. The clamp
     * runs before the early returns, so a shrunk list or a resized screen never leaves scrollIndex
     * past the end.
     */
    private fun drawHistoryList(guiGraphics: GuiGraphics, top: Int, mouseX: Int, mouseY: Int) {
        val bottom = height - 60
        val lineHeight = 20
        val total = rows.size
        val maxVisible = Math.max(1, (bottom - top) / lineHeight)
        val maxScroll = Math.max(0, total - maxVisible)
        if (scrollIndex > maxScroll) {
            scrollIndex = maxScroll
        }

        // While loading, after a failure or with no rows, one centred message replaces the list,
        // and no tooltip or scroll bar is drawn.
        if (loading) {
            guiGraphics.drawCenteredString(font, Component.translatable("dlc_manager.server.update_checking"), width / 2, (top + bottom) / 2, 0xC8C8C8)
            return
        }
        if (loadFailed) {
            guiGraphics.drawCenteredString(font, Component.translatable("dlc_manager.server.update_failed"), width / 2, (top + bottom) / 2, 0xFF7777)
            return
        }
        if (rows.isEmpty()) {
            guiGraphics.drawCenteredString(font, Component.translatable("dlc_manager.server.update_empty"), width / 2, (top + bottom) / 2, 0xC8C8C8)
            return
        }

        var y = top
        val end = Math.min(total, scrollIndex + maxVisible)
        for (i in scrollIndex until end) {
            val rowMeta = rows[i]
            val rowBaseOld = rowMeta?.baseOld
            val rowDlcOld = rowMeta?.dlcOld
            // A blank new base or dlc means that part did not change, so the old value is reused.
            val rowBaseNew = if (!rowMeta?.baseNew.isNullOrBlank()) rowMeta?.baseNew else rowBaseOld
            val rowDlcNew = if (!rowMeta?.dlcNew.isNullOrBlank()) rowMeta?.dlcNew else rowDlcOld
            // The planner's display strings take priority. The composed base+dlc pair is only a
            // fallback when those lists are shorter.
            val oldV = if (i < displayOld.size) displayOld[i] else normalizeVersion(rowBaseOld) + "+" + normalizeVersion(rowDlcOld)
            val newV = if (i < displayNew.size) displayNew[i] else normalizeVersion(rowBaseNew) + "+" + normalizeVersion(rowDlcNew)
            var label = formatUpdateRowLabel(rowBaseOld, rowDlcOld, rowBaseNew, rowDlcNew, oldV, newV)
            if (i < rowActions.size && rowActions[i] == DlcUpdateRowPlanner.Action.REUPDATE) {
                label += " " + Component.translatable("dlc_manager.update.rolled_back").string
            }
            guiGraphics.drawString(font, label, 24, y + 6, 0xE6E6E6, false)

            val buttonWidth = if (i < rowActions.size && (rowActions[i] == DlcUpdateRowPlanner.Action.REUPDATE || rowActions[i] == DlcUpdateRowPlanner.Action.UPDATE)) 80 else 50
            val buttonHeight = 16
            // Buttons are right-aligned 24 pixels from the edge and sit 2 pixels into the 20-pixel
            // row.
            val btnX = width - 24 - buttonWidth
            val btnY = y + 2
            if (i in 0 until actionButtons.size) {
                val btn = actionButtons[i]
                val action = if (i < rowActions.size) rowActions[i] else DlcUpdateRowPlanner.Action.NONE
                // Hidden buttons are also deactivated and moved off-screen, so they cannot be
                // clicked where they were last drawn.
                val show = action != DlcUpdateRowPlanner.Action.NONE && !applying
                btn.visible = show
                btn.active = show
                if (show) {
                    btn.x = btnX
                    btn.y = btnY
                } else {
                    btn.x = -10000
                    btn.y = -10000
                }
            }
            y += lineHeight
        }

        // Buttons for rows scrolled out of view are hidden and moved away. Without this they would
        // stay at their last on-screen position.
        for (i in actionButtons.indices) {
            if (i < scrollIndex || i >= end) {
                val btn = actionButtons[i]
                btn.visible = false
                btn.x = -10000
                btn.y = -10000
            }
        }

        renderChangelogTooltip(guiGraphics, top, bottom, lineHeight, total, maxVisible, mouseX, mouseY, rows)
        drawScrollBar(guiGraphics, top, bottom, total, maxVisible, maxScroll)
    }

    /**
     * Names only the part that changed. Old base 1.2 with dlc 3 going to base 1.2 with dlc 4 gives
     * the dlc prefix plus "3 -> 4". When both parts or neither part change, the precomputed
     * compact strings are joined instead.
     */
    private fun formatUpdateRowLabel(oldBase: String?, oldDlc: String?, newBase: String?, newDlc: String?, oldCompact: String, newCompact: String): String {
        val baseChanged = normalizeVersion(oldBase) != normalizeVersion(newBase)
        val dlcChanged = normalizeVersion(oldDlc) != normalizeVersion(newDlc)
        if (baseChanged && !dlcChanged) {
            return Component.translatable("dlc_manager.update.base_prefix").string + normalizeVersion(oldBase) + " -> " + normalizeVersion(newBase)
        }
        if (!baseChanged && dlcChanged) {
            return Component.translatable("dlc_manager.update.dlc_prefix").string + normalizeVersion(oldDlc) + " -> " + normalizeVersion(newDlc)
        }
        return "$oldCompact -> $newCompact"
    }

    /**
     * Maps the mouse position to a list index. With top 64, mouseY 105 and scrollIndex 3, (105 -
     * 64) / 20 = 2 gives row 5. A point on the bottom edge can map one row past the visible
     * window, which the maxVisible check rejects. The changelog is resolved for the current
     * language and shown under a title, wrapped as markdown.
     */
    private fun renderChangelogTooltip(guiGraphics: GuiGraphics, top: Int, bottom: Int, lineHeight: Int, total: Int, maxVisible: Int, mouseX: Int, mouseY: Int, rowsRef: List<DlcUpdateMeta>) {
        if (rowsRef.isEmpty()) {
            return
        }
        if (mouseY < top || mouseY > bottom) {
            return
        }
        val hovered = scrollIndex + Math.max(0, (mouseY - top) / lineHeight)
        if (hovered < scrollIndex || hovered >= rowsRef.size || hovered >= scrollIndex + maxVisible) {
            return
        }
        val meta = rowsRef[hovered]
        val lang = CrossPlatformRuntime.languageCode()
        val changelog = meta?.resolveChangelog(lang) ?: ""
        if (changelog.isBlank()) {
            return
        }
        val wrapWidth = Math.max(120, width - 60)
        val lines: MutableList<FormattedCharSequence> = ArrayList()
        lines.addAll(font.split(Component.translatable("dlc_manager.update.changelog_tooltip_title"), wrapWidth))
        lines.addAll(DlcMarkdownRenderer.wrapMarkdown(font, changelog, wrapWidth))
        guiGraphics.renderTooltip(font, lines, mouseX, mouseY)
    }

    /**
     * Only the vertical delta is used.
     */
    override fun handleCompatibleMouseScrolled(mouseX: Double, mouseY: Double, deltaY: Double): Boolean {
        return handleMouseScrolled(deltaY)
    }

    private fun handleMouseScrolled(amount: Double): Boolean {
        // Repeats render's header arithmetic: 64, plus 12 for the rollback line, plus 12 for the
        // description line, so the scroll range matches the drawn list.
        val top = 64 + (if (rolledBackMode) 12 else 0) + (if (hasVisibleUpdates) 12 else 0)
        val bottom = height - 60
        val lineHeight = 20
        val total = rows.size
        val maxVisible = Math.max(1, (bottom - top) / lineHeight)
        val maxScroll = Math.max(0, total - maxVisible)
        if (maxScroll <= 0) {
            return false
        }
        // Each wheel event moves exactly one row, whatever its size. A positive amount scrolls
        // toward the start, and the result is clamped to 0..maxScroll.
        val delta = if (amount > 0.0) -1 else 1
        scrollIndex = Math.max(0, Math.min(maxScroll, scrollIndex + delta))
        return true
    }

    /**
     * A blank target is ignored. Declining returns to this screen. Confirming starts the rollback
     * while the confirm screen is still shown, and handleUpdateResult replaces it when the result
     * arrives.
     */
    private fun confirmRollback(target: String?) {
        if (target.isNullOrBlank()) {
            return
        }
        val title = DlcConfirmUtil.buildUpdateManagerTitle()
        val message = DlcConfirmUtil.buildUpdateConfirmRollbackMessage(target)
        Minecraft.getInstance().setScreen(
            ConfirmScreen({ confirmed ->
                if (confirmed) {
                    startRollback(target)
                } else {
                    Minecraft.getInstance().setScreen(this)
                }
            }, title, message, DlcConfirmUtil.confirmYes(), DlcConfirmUtil.confirmNo())
        )
    }

    /**
     * Follows the same flow as confirmApply, but with a message naming both version pairs. Both
     * end in startApply with the row's base and dlc versions.
     */
    private fun confirmReupdate(oldBase: String?, oldDlc: String?, newBase: String?, newDlc: String?) {
        val title = DlcConfirmUtil.buildUpdateManagerTitle()
        val message = DlcConfirmUtil.buildUpdateConfirmReapplyMessage(oldBase, oldDlc, newBase, newDlc)
        Minecraft.getInstance().setScreen(
            ConfirmScreen({ confirmed ->
                if (confirmed) {
                    startApply(oldBase, oldDlc, newBase, newDlc)
                } else {
                    Minecraft.getInstance().setScreen(this)
                }
            }, title, message, DlcConfirmUtil.confirmYes(), DlcConfirmUtil.confirmNo())
        )
    }

    private fun confirmApply(oldBase: String?, oldDlc: String?, newBase: String?, newDlc: String?) {
        val title = DlcConfirmUtil.buildUpdateManagerTitle()
        val message = DlcConfirmUtil.buildUpdateConfirmApplyMessage()
        Minecraft.getInstance().setScreen(
            ConfirmScreen({ confirmed ->
                if (confirmed) {
                    startApply(oldBase, oldDlc, newBase, newDlc)
                } else {
                    Minecraft.getInstance().setScreen(this)
                }
            }, title, message, DlcConfirmUtil.confirmYes(), DlcConfirmUtil.confirmNo())
        )
    }

    /**
     * setApplying(true) hides the row buttons before the thread starts, so a second action cannot
     * be started from this screen. An exception is treated as a failed response.
     */
    private fun startRollback(target: String?) {
        setApplying(true)
        Thread({
            val result = try {
                DlcServerConnection.rollbackUpdate(entry, 8000, target)
            } catch (_: Exception) {
                null
            }
            Minecraft.getInstance().execute { handleUpdateResult(result) }
        }, "dlc-server-update-rollback").start()
    }

    private fun startApply(oldBase: String?, oldDlc: String?, newBase: String?, newDlc: String?) {
        setApplying(true)
        Thread({
            val result = try {
                DlcServerConnection.applyUpdate(entry, 8000, oldBase, oldDlc, newBase, newDlc)
            } catch (_: Exception) {
                null
            }
            Minecraft.getInstance().execute { handleUpdateResult(result) }
        }, "dlc-server-update-apply").start()
    }

    /**
     * Clears applying first, so the screen is usable whatever follows. A null or not-ok response
     * opens the failure result screen. Success asks whether to restart now; choosing later
     * refreshes the data and returns here.
     */
    private fun handleUpdateResult(resp: DlcServerConnection.UpdateResponse?) {
        setApplying(false)
        if (resp != null && resp.ok) {
            val title = Component.translatable("dlc_manager.update.manager_title")
            val message = Component.translatable("dlc_manager.server.update.restart")
            Minecraft.getInstance().setScreen(
                ConfirmScreen({ restart ->
                    if (restart) {
                        restartServer()
                    } else {
                        refreshData()
                        Minecraft.getInstance().setScreen(this)
                    }
                }, title, message, Component.translatable("dlc_manager.restart_now"), Component.translatable("dlc_manager.restart_later"))
            )
        } else {
            Minecraft.getInstance().setScreen(
                DlcUpdateResultScreen(this, false, Component.translatable("dlc_manager.server.update_push_failed"))
            )
        }
    }

    /**
     * Restart errors are ignored. Either way, the data is refreshed and this screen is shown
     * again.
     */
    private fun restartServer() {
        Thread({
            try {
                DlcServerConnection.restartServer(entry, 8000)
            } catch (_: Exception) {
            }
            Minecraft.getInstance().execute {
                refreshData()
                Minecraft.getInstance().setScreen(this)
            }
        }, "dlc-server-restart").start()
    }

    /**
     * The pack release check button is not touched here; checkPackUpdate toggles it itself.
     */
    private fun setApplying(value: Boolean) {
        applying = value
        importButton?.active = !value
        urlButton?.active = !value
        pushUpdateButton?.active = !value
        backButton?.active = !value
        for (btn in actionButtons) {
            btn.active = !value
        }
    }

    /**
     * Ignored while loading or applying. Cancelling the picker aborts before anything is disabled.
     * On success the list is reloaded.
     */
    private fun importUpdate() {
        if (applying || loading) return
        val picked = DlcFilePicker.pickAnyFile(Component.translatable("dlc_manager.update.import").string) ?: return
        setApplying(true)
        Thread({
            val ok = try {
                DlcServerConnection.importUpdatePackage(entry, 8000, picked)
            } catch (_: Exception) {
                false
            }
            Minecraft.getInstance().execute {
                setApplying(false)
                if (!ok) {
                    Minecraft.getInstance().setScreen(
                        DlcUpdateResultScreen(this, false, Component.translatable("dlc_manager.update.failed"))
                    )
                } else {
                    refreshData()
                    Minecraft.getInstance().setScreen(this)
                }
            }
        }, "dlc-server-update-import").start()
    }

    /**
     * Manual version of the automatic check in refreshData, not limited to once per session. Blank
     * versions default to 1.0.0, matching normalizeVersion. The button stays disabled until the
     * result arrives, which prevents overlapping checks. An update opens the modpack screen, a
     * reported error shows a failure toast, and anything else, including an exception, shows the
     * no-updates toast.
     */
    private fun checkPackUpdate() {
        if (packUpdateRepoUrl.isBlank()) return
        packUpdateCheckButton?.active = false
        val base = baseVersion.ifBlank { "1.0.0" }
        val dlc = currentVersion.ifBlank { "1.0.0" }
        Thread({
            val result = try {
                DlcPackReleaseUpdateService.checkForUpdates(packModpackUrl, packUpdateRepoUrl, base, dlc, DlcPackReleaseUpdateService.Side.SERVER)
            } catch (_: Exception) {
                null
            }
            Minecraft.getInstance().execute {
                packUpdateCheckButton?.active = packUpdateRepoUrl.isNotBlank()
                if (result != null && result.hasUpdate()) {
                    Minecraft.getInstance().setScreen(DlcModpackUpdateScreen(this, result, entry))
                } else if (result != null && !result.error.isNullOrBlank()) {
                    showToast(
                        Component.translatable("dlc_manager.update.manager_title"),
                        DlcPackReleaseUpdateService.toCheckFailureComponent(result.error)
                    )
                } else {
                    showToast(
                        Component.translatable("dlc_manager.update.manager_title"),
                        Component.translatable("dlc_manager.pack_update.no_updates")
                    )
                }
            }
        }, "dlc-server-pack-update-check-manual").start()
    }

    private fun showToast(title: Component, desc: Component) {
        DlcScreenCompat.addOrUpdatePeriodicNotification(Minecraft.getInstance().toasts, title, desc)
    }

    private fun pushUpdates() {
        if (applying || loading) return
        val updateDir = DlcConfig.getDlcRoot().resolve("update")
        if (!Files.isDirectory(updateDir)) {
            Minecraft.getInstance().setScreen(
                DlcUpdateResultScreen(this, false, Component.translatable("dlc_manager.server.update_push_failed"))
            )
            return
        }
        val serverRoot = DlcPaths.gameDir()
        if (!updateDir.startsWith(serverRoot)) {
            Minecraft.getInstance().setScreen(
                DlcUpdateResultScreen(this, false, Component.translatable("dlc_manager.server.update_push_failed"))
            )
            return
        }
        val relative = serverRoot.relativize(updateDir).toString().replace('\\', '/')
        if (relative.isBlank()) {
            Minecraft.getInstance().setScreen(
                DlcUpdateResultScreen(this, false, Component.translatable("dlc_manager.update.failed"))
            )
            return
        }
        setApplying(true)
        Thread({
            val ok = try {
                DlcServerConnection.push(entry, 20000, emptyList(), listOf(relative), "overwrite")
            } catch (_: IOException) {
                false
            }
            Minecraft.getInstance().execute {
                setApplying(false)
                if (!ok) {
                    Minecraft.getInstance().setScreen(
                        DlcUpdateResultScreen(this, false, Component.translatable("dlc_manager.server.update_push_failed"))
                    )
                } else {
                    refreshData()
                    Minecraft.getInstance().setScreen(this)
                }
            }
        }, "dlc-server-update-push").start()
    }

    /**
     * The track spans top to bottom, and the thumb is proportional to the visible share but at
     * least 20 pixels high. With top 64, bottom 180 and 5 of 8 rows visible, the thumb is 116 * 5
     * / 8 = 72 high. At scrollIndex 3 of maxScroll 3 it sits at 64 + 44 = 108 and ends at bottom.
     */
    private fun drawScrollBar(guiGraphics: GuiGraphics, top: Int, bottom: Int, total: Int, maxVisible: Int, maxScroll: Int) {
        if (total <= maxVisible) return
        val barX = width - 18
        val barWidth = 6
        val barHeight = Math.max(20, (bottom - top) * maxVisible / Math.max(1, total))
        val barY = top + (bottom - top - barHeight) * scrollIndex / Math.max(1, maxScroll)
        guiGraphics.fill(barX, top, barX + barWidth, bottom, 0xFF3B3B3B.toInt())
        guiGraphics.fill(barX, barY, barX + barWidth, barY + barHeight, 0xFF9B9B9B.toInt())
    }

    companion object {
        /**
         * Held in the companion, so it is shared by every instance of this screen for the life of
         * the process.
         */
        private val PACK_RELEASE_CHECKED_ONCE = AtomicBoolean(false)
        /**
         * Null or blank becomes 1.0.0, otherwise the value is trimmed, so a missing version
         * compares equal to an explicit 1.0.0.
         */
        private fun normalizeVersion(value: String?): String {
            if (value == null || value.isBlank()) return "1.0.0"
            return value.trim()
        }

        private fun compactTransition(oldBase: String?, oldDlc: String?, newBase: String?, newDlc: String?): Array<String> {
            val sourceBase = normalizeVersion(oldBase)
            val sourceDlc = normalizeVersion(oldDlc)
            val targetBase = normalizeVersion(if (newBase.isNullOrBlank()) sourceBase else newBase)
            val targetDlc = normalizeVersion(if (newDlc.isNullOrBlank()) sourceDlc else newDlc)

            val baseChanged = sourceBase != targetBase
            val dlcChanged = sourceDlc != targetDlc
            if (baseChanged && dlcChanged) {
                return arrayOf("$sourceBase+$sourceDlc", "$targetBase+$targetDlc")
            }
            if (baseChanged) {
                return arrayOf(sourceBase, targetBase)
            }
            if (dlcChanged) {
                return arrayOf(sourceDlc, targetDlc)
            }
            return arrayOf("$sourceBase+$sourceDlc", "$targetBase+$targetDlc")
        }
    }
}
