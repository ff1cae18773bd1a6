/*
 * Shows the local DLC list in a MaLiLib widget list. `rebuildRows` scans the DLC root and flattens
 * the result into group, folder-path, item and link rows, which `RowList` hands to the list
 * widget. The toggles and the Enable all / Disable all buttons record overrides in
 * `DlcRuntimeState`, and `refreshAfterStateChange` rescans and redraws while keeping the scroll
 * offset. Any screen opened over this one first stores the scroll in `savedScroll`, which the next
 * `init` restores once and then clears. Apply saves the overrides and then asks whether to stop
 * the game, and its button is active only while `DlcRuntimeState` reports pending changes.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.notice.DlcNoticeManager
import com.selladex.dlc_manager.client.preset.DlcPresetRuntimeState
import com.selladex.dlc_manager.client.remote.DlcRedirectEntry
import com.selladex.dlc_manager.core.DlcConfig
import com.selladex.dlc_manager.core.DlcItem
import com.selladex.dlc_manager.core.DlcRuntimeState
import com.selladex.dlc_manager.core.DlcScanner
import com.selladex.dlc_manager.core.DlcType
import fi.dy.masa.malilib.gui.widgets.WidgetListBase
import java.io.IOException
import kotlin.math.max
import kotlin.math.min
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.screens.ConfirmScreen
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

/**
 * The DLC manager: the DLC root's items grouped by type and folder, then the links, each with its
 * toggle. Changes stay pending until Apply saves them; they take effect after a restart.
 */
class DlcMaLiLibScreen(private val parent: Screen?) :
    DlcMaLiLibCompat<DlcListRow, DlcListEntry, DlcMaLiLibScreen.RowList>(10, 24) {

    /**
     * The flattened rows in display order, replaced as a whole by `rebuildRows`. `RowList` reads
     * this field live, so a rebuild followed by `refreshEntries` is enough to show a rescan.
     */
    private var rows: List<DlcListRow> = emptyList()
    /**
     * The scroll offset to restore on the next `init`, where -1 means none. `init` resets it to -1
     * after using it, so a later resize keeps the current position.
     */
    private var savedScroll = -1
    /**
     * Makes the notice check run only on the first `init` of this screen instance, not on resizes
     * or on returns from other screens.
     */
    private var noticeChecked = false
    /**
     * Set by `buildButtons` so that `render` can switch Apply on and off every frame.
     */
    private var applyButton: Button? = null

    init {
        setTitle(Component.translatable("dlc_manager.title").string)
    }

    /**
     * The list takes its entries straight from `rows`, so it always shows the result of the latest
     * `rebuildRows`.
     */
    inner class RowList(x: Int, y: Int) : WidgetListBase<DlcListRow, DlcListEntry>(x, y, 100, 100) {
        override fun getAllEntries(): Collection<DlcListRow> = rows

        /**
         * Item and link rows are 22 pixels tall, and group and folder headers are 18.
         */
        override fun getBrowserEntryHeightFor(entry: DlcListRow): Int =
            if (entry.type == DlcListRow.RowType.ITEM || entry.type == DlcListRow.RowType.REDIRECT_ITEM) 22 else 18

        /**
         * Each widget gets the same height the browser reserves for its row, so the entry layout
         * and the list spacing agree.
         */
        override fun createListEntryWidget(x: Int, y: Int, listIndex: Int, isOdd: Boolean, entry: DlcListRow): DlcListEntry =
            DlcListEntry(x, y, browserEntryWidth, getBrowserEntryHeightFor(entry), isOdd, entry, listIndex)
    }

    override fun createListWidget(listX: Int, listY: Int): RowList = RowList(listX, listY)

    /**
     * The width keeps 20 pixels free. The height keeps 24 pixels above and 30 below for the button
     * row, which sits at height - 26.
     */
    override fun getBrowserWidth(): Int = width - 20

    override fun getBrowserHeight(): Int = height - 24 - 30

    /**
     * The rows must be built before `super.init` creates and fills the list widget. The saved
     * scroll is applied only afterwards, once the list holds its entries.
     */
    override fun init() {
        rebuildRows()
        super.init()
        if (savedScroll >= 0) {
            listWidget.setScrollValue(savedScroll)
            savedScroll = -1
        }
        buildButtons()
        // The notice check runs once per screen instance and receives this screen as its host.
        if (!noticeChecked) {
            noticeChecked = true
            Minecraft.getInstance().execute { DlcNoticeManager.tryShowFromManager(this) }
        }
    }

    /**
     * Lays out one row of equal-width buttons at the bottom. The Pack and Server buttons appear
     * only when their config switches are on, so the row has six to eight buttons.
     */
    private fun buildButtons() {
        val showPacks = DlcConfig.isPackFuncOn()
        val labels = ArrayList<Pair<Component, () -> Unit>>()
        labels.add(Component.translatable("dlc_manager.enable_all") to { confirmSetAll(true) })
        labels.add(Component.translatable("dlc_manager.disable_all") to { confirmSetAll(false) })
        labels.add(Component.translatable("dlc_manager.preset.manager") to { open(DlcPresetManagerScreen(this)) })
        labels.add(Component.translatable("dlc_manager.required.manager") to { open(DlcRequiredManagerScreen(this)) })
        if (showPacks) labels.add(Component.translatable("dlc_manager.pack.manager") to { open(DlcPackManagerScreen(this)) })
        if (DlcConfig.isServerSupportOn()) labels.add(Component.translatable("dlc_manager.server.list_title") to { open(DlcServerListScreen(this)) })
        // Kept in a variable so the loop can find the Apply button by identity and store it in
        // `applyButton`.
        val applyAction = { apply() }
        labels.add(Component.translatable("dlc_manager.apply") to applyAction)
        labels.add(Component.translatable("gui.back") to { Minecraft.getInstance().setScreen(parent) })
        val gap = 4
        // The free width is shared out and capped at 80. With width 480 and 8 buttons, (480 - 20 -
        // 28) / 8 = 54, and x starts at max(10, (480 - 460) / 2) = 10. With width 800 the width
        // caps at 80 and x starts at (800 - 668) / 2 = 66.
        val buttonWidth = min(80, (width - 20 - gap * (labels.size - 1)) / labels.size)
        var x = max(10, (width - (buttonWidth * labels.size + gap * (labels.size - 1))) / 2)
        for ((label, action) in labels) {
            val button = addRenderableWidget(Button.builder(label) { action() }.bounds(x, height - 26, buttonWidth, 20).build())
            if (action === applyAction) applyButton = button
            x += buttonWidth + gap
        }
    }

    private fun open(screen: Screen) {
        // Stores the scroll before leaving, so this screen's next `init` restores it.
        rememberListScroll()
        Minecraft.getInstance().setScreen(screen)
    }

    private fun rebuildRows() {
        val grouped = DlcScanner().scan()
        val out = ArrayList<DlcListRow>()
        // Types come in enum order. Null items and hidden items are dropped, and a type left with
        // no items gets no group row.
        for (type in DlcType.entries) {
            val items = grouped[type].orEmpty().filterNotNull().filterNot { it.isHidden }
            if (items.isEmpty()) continue
            out.add(DlcListRow.group(type))
            // `toSortedMap` orders the folders by string, so `""` (items at the type's root) comes
            // before any named folder.
            val byFolder = items.groupBy { it.folder }.toSortedMap()
            val hasFolders = byFolder.keys.any { it.isNotEmpty() }
            var first = true
            for ((folder, folderItems) in byFolder) {
                // A path row is added for each named folder. The root folder gets one, shown as
                // "/", only when the type also has named folders. For example, folders `""` and
                // "a" give the rows "/" and "a", while `""` alone gives no path row.
                if (folder.isNotEmpty() || hasFolders) {
                    out.add(DlcListRow.path(folder.ifEmpty { "/" }, folderItems, folder.isEmpty(), first))
                }
                // `first` is true only for the first folder of each type.
                first = false
                folderItems.mapTo(out) { DlcListRow.item(it) }
            }
        }
        // The links follow all types under a single header, and only when at least one link
        // exists.
        val redirects = DlcRedirectEntry.loadAll()
        if (redirects.isNotEmpty()) {
            out.add(DlcListRow.redirectHeader(Component.translatable("dlc_manager.redirect.group").string))
            redirects.mapTo(out) { DlcListRow.redirect(it) }
        }
        rows = out
    }

    /**
     * Rebuilds the rows from a fresh scan, keeping the scroll position; the open screen stays.
     */
    fun refreshAfterStateChange() {
        // The scroll is read before the rebuild and written back after `refreshEntries`, so the
        // view stays at the same offset after the rows change.
        val scroll = listWidget.scrollValue
        rebuildRows()
        listWidget.refreshEntries()
        listWidget.setScrollValue(scroll)
    }

    fun rememberListScroll() {
        // Read back by the next `init`. It is called before other screens open, including through
        // `DlcReturnPositionHost`.
        savedScroll = listWidget.scrollValue
    }

    /**
     * The items of the rows from the last `rebuildRows`; rows without an item are dropped.
     */
    private fun visibleItems(): List<DlcItem> = rows.mapNotNull { it.item }

    private fun confirmSetAll(enable: Boolean) {
        rememberListScroll()
        // The answer callback always reopens this screen first, so `init` restores the remembered
        // scroll. Only a "yes" then runs `setAll`.
        Minecraft.getInstance().setScreen(ConfirmScreen({ yes ->
            Minecraft.getInstance().setScreen(this)
            if (yes) setAll(enable)
        }, Component.translatable("dlc_manager.title"), DlcConfirmUtil.buildHeaderConfirmMessage(enable, null),
            DlcConfirmUtil.confirmYes(), DlcConfirmUtil.confirmNo()))
    }

    /**
     * On: every item that group buttons may turn on, is not blocked by a preset and has all its
     * dependencies, through the group toggle's conflict, dependency and alarm prompts. Off: every
     * item, with the hidden dependencies nothing needs any more.
     */
    private fun setAll(enable: Boolean) {
        if (enable) {
            // The items come from `visibleItems`, so items hidden during `rebuildRows` are never
            // part of the batch.
            DlcListEntry.requestBatchEnable(visibleItems().filter {
                !it.isEnabled && it.isAllowEnableByAll() && !DlcPresetRuntimeState.isDlcBlocked(it.identifier) && !DlcRuntimeState.hasMissingDependencies(it)
            })
        } else {
            // The enabled items are switched off first. The same list then goes to
            // `collectHiddenDependenciesToDisable`, and each hidden dependency it returns gets the
            // same override.
            val targets = visibleItems().filter { it.isEnabled }
            targets.forEach { set(it, false) }
            DlcRuntimeState.collectHiddenDependenciesToDisable(targets).forEach { set(it, false) }
        }
        // The rows are rescanned in both branches, so the badges and toggles show the new state.
        refreshAfterStateChange()
    }

    private fun set(item: DlcItem, enabled: Boolean) {
        // Both the in-memory flag and the override are set, so the row shows the change at once
        // and Apply can save it.
        item.isEnabled = enabled
        DlcRuntimeState.setOverride(item.id, enabled)
    }

    /**
     * Saves the pending changes, then offers the restart that makes them take effect.
     */
    private fun apply() {
        // If saving throws an IOException, its message is shown as a toast, no restart is offered,
        // and the screen stays open.
        try {
            DlcRuntimeState.applyOverrides()
        } catch (e: IOException) {
            DlcScreenCompat.addOrUpdatePeriodicNotification(Minecraft.getInstance().toasts,
                Component.translatable("dlc_manager.title"), Component.literal(e.message ?: e.toString()))
            return
        }
        rememberListScroll()
        Minecraft.getInstance().setScreen(ConfirmScreen({ now ->
            if (now) Minecraft.getInstance().stop() else Minecraft.getInstance().setScreen(this)
        }, Component.translatable("dlc_manager.title"), Component.translatable("dlc_manager.apply_restart_prompt"),
            Component.translatable("dlc_manager.restart_now"), Component.translatable("dlc_manager.restart_later")))
    }

    override fun render(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        DlcScreenCompat.renderBackground(this, guiGraphics, mouseX, mouseY, partialTick)
        guiGraphics.drawCenteredString(font, getTitle(), width / 2, 8, 0xFFFFFF)
        // The tooltip state is cleared before the list draws and drawn after the widgets. Only
        // tooltips set during this frame's list pass appear, above the buttons.
        DlcTooltipContext.clear()
        listWidget.drawContents(guiGraphics, mouseX, mouseY, partialTick)
        // Apply follows the pending state every frame, so toggles inside list entries enable it
        // without calling back into this screen.
        applyButton?.active = DlcRuntimeState.hasPendingChanges()
        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)
        DlcTooltipContext.render(guiGraphics, font)
    }

    override fun handleCompatibleMouseScrolled(mouseX: Double, mouseY: Double, deltaX: Double, deltaY: Double): Boolean =
        DlcScreenCompat.invokeCompatibleMouseScroll(this, mouseX.toInt(), mouseY.toInt(), deltaX, deltaY)

    override fun onClose() {
        Minecraft.getInstance().setScreen(parent)
    }

    companion object {
        /**
         * The badge of an item whose state changed: it takes effect after a restart.
         */
        @JvmStatic
        fun getPendingSuffix(item: DlcItem): String? =
            if (DlcRuntimeState.isBaselineDifferent(item.id, item.isEnabled)) Component.translatable("dlc_manager.pending.restart").string else null

        /**
         * Lets other code rescan after a state change. It does nothing when a different screen is
         * open.
         */
        @JvmStatic
        fun refreshCurrentOpenScreen() {
            (Minecraft.getInstance().screen as? DlcMaLiLibScreen)?.refreshAfterStateChange()
        }
    }
}
