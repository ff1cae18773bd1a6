/*
 * Shows one server's DLC items from a `DlcServerInfo` snapshot and lets the user toggle them
 * locally before sending the differences. `setInfo` copies the items, records each one's enabled
 * state as the baseline, and flattens them into type headers followed by their items. `init`
 * creates toggle buttons only for the rows in the scrolled window, and `render` draws the labels
 * for the same window. Apply sends only the items that differ from the baseline, on a background
 * thread, and on success makes the current states the new baseline. A change of scroll, info or
 * presets clears the widgets and reruns `init` through `rebuild`.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.preset.DlcPresetRuntimeState
import com.selladex.dlc_manager.client.preset.DlcPresetStatus
import com.selladex.dlc_manager.client.server.DlcServerCache
import com.selladex.dlc_manager.client.server.DlcServerConnection
import com.selladex.dlc_manager.client.server.DlcServerEntry
import com.selladex.dlc_manager.client.server.DlcServerInfo
import com.selladex.dlc_manager.client.server.DlcServerItem
import com.selladex.dlc_manager.core.DlcDcConfigIO
import com.selladex.dlc_manager.core.DlcType
import kotlin.math.max
import kotlin.math.min
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.screens.ConfirmScreen
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

/**
 * A server's DLC page: its items by type with their toggles, its presets, required and missing
 * remote content, and Apply, which sends the changes and offers to restart the server.
 */
class DlcServerMaLiLibScreen @JvmOverloads constructor(
    val rootParent: Screen?,
    private val entry: DlcServerEntry?,
    info: DlcServerInfo?,
    private val openedFromIngame: Boolean = false
) : DlcScreenCompat.MouseScroll(Component.translatable("dlc_manager.server.tab.dlc")) {
    private val items = ArrayList<DlcServerItem>()
    /**
     * The enabled state per item id, as last loaded or applied. An item is pending while its
     * current state differs from this value.
     */
    private val baseline = HashMap<String?, Boolean>()
    private var info: DlcServerInfo? = null
    /**
     * A mixed list: a `DlcType` marks a header and a `DlcServerItem` marks an item row. `init` and
     * `render` both branch on the runtime type.
     */
    private var rows: List<Any> = emptyList()
    private var scroll = 0
    /**
     * Pairs each row toggle with its item, so `toggle` can relabel that one button without a
     * rebuild.
     */
    private val rowButtons = ArrayList<Pair<Button, DlcServerItem>>()
    private var applyButton: Button? = null

    init {
        setInfo(info)
    }

    private fun setInfo(info: DlcServerInfo?) {
        this.info = info
        items.clear()
        baseline.clear()
        info?.items?.let { items.addAll(it) }
        items.forEach { baseline[it.id] = it.enabled }
        // Each item's type string is matched against the `DlcType` folders. Types with an empty
        // folder are never matched, so any unmatched item goes under `UNKNOWN`.
        val byType = items.groupBy { item -> DlcType.entries.firstOrNull { it.folder.isNotEmpty() && it.folder == item.type } ?: DlcType.UNKNOWN }
        // Types follow enum order, and each header appears only when its type has items. For
        // example, two items of one type and one item of another give five rows.
        rows = DlcType.entries.flatMap { type -> byType[type]?.let { listOf<Any>(type) + it }.orEmpty() }
    }

    private fun lang(): String = Minecraft.getInstance().options.languageCode

    private fun name(item: DlcServerItem): String =
        DlcDcConfigIO.resolveLang(item.displayNames, lang()) ?: item.identifier ?: item.name ?: item.id ?: ""

    /**
     * Rows are 20 pixels apart starting at y = 28, and 60 pixels are kept for the title and the
     * button bar. At least one row is shown; for example, height 240 gives (240 - 60) / 20 = 9
     * rows.
     */
    private fun visibleRows(): Int = max(1, (height - 60) / 20)

    override fun init() {
        rowButtons.clear()
        // The scroll is bounded here rather than in the scroll handler. With 12 rows and 9 visible
        // it stays within 0..3, and with fewer rows than fit it becomes 0.
        scroll = scroll.coerceIn(0, max(0, rows.size - visibleRows()))
        // `i` counts from the first visible row, so each button lands at the same y (28 + i * 20)
        // as the label `render` draws for that row.
        rows.drop(scroll).take(visibleRows()).forEachIndexed { i, row ->
            if (row is DlcServerItem) {
                val button = addRenderableWidget(Button.builder(toggleLabel(row)) { toggle(row) }.bounds(width - 90, 28 + i * 20, 70, 18).build())
                rowButtons.add(button to row)
            }
        }
        val labels = ArrayList<Pair<Component, () -> Unit>>()
        labels.add(Component.translatable("dlc_manager.preset.manager") to { Minecraft.getInstance().setScreen(DlcServerMaLiLibPresetScreen(this)) })
        labels.add(Component.translatable("dlc_manager.required.manager") to { Minecraft.getInstance().setScreen(DlcServerRequiredManagerScreen(this, entry)) })
        // The remote download page is offered only when the info reports missing remote content.
        if ((info?.remoteMissing ?: 0) > 0) {
            labels.add(Component.translatable("dlc_manager.remote.title") to { Minecraft.getInstance().setScreen(DlcServerRemoteDownloadScreen(this, entry)) })
        }
        val applyAction = { apply() }
        labels.add(Component.translatable("dlc_manager.apply") to applyAction)
        labels.add(Component.translatable("gui.back") to { onClose() })
        val gap = 4
        // Each button gets its share of the free width, capped at 90. For example, width 400 with
        // 5 buttons gives (400 - 20 - 16) / 5 = 72, and x starts at (400 - 376) / 2 = 12.
        val w = min(90, (width - 20 - gap * (labels.size - 1)) / labels.size)
        var x = (width - (w * labels.size + gap * (labels.size - 1))) / 2
        for ((label, action) in labels) {
            val button = addRenderableWidget(Button.builder(label) { action() }.bounds(x, height - 26, w, 20).build())
            if (action === applyAction) applyButton = button
            x += w + gap
        }
        // After a rebuild, Apply starts active only if an item already differs from the baseline,
        // which keeps pending toggles applicable across scrolling.
        applyButton?.active = hasChanges()
    }

    private fun toggleLabel(item: DlcServerItem): Component =
        Component.translatable(if (item.enabled) "dlc_manager.toggle.on" else "dlc_manager.toggle.off")

    private fun hasChanges(): Boolean = items.any { baseline[it.id] != it.enabled }

    private fun toggle(item: DlcServerItem) {
        // This only flips the local state; nothing is sent until Apply.
        item.enabled = !item.enabled
        rowButtons.firstOrNull { it.second === item }?.first?.message = toggleLabel(item)
        applyButton?.active = hasChanges()
    }

    private fun apply() {
        // The change list is taken on the client thread before the request. Apply stays off until
        // the answer comes back.
        val changes = items.filter { baseline[it.id] != it.enabled }
        applyButton?.active = false
        Thread({
            // An exception is treated like a failed answer.
            val response = try {
                DlcServerConnection.applyChangesWithResponse(entry, 8000, changes)
            } catch (_: Exception) {
                null
            }
            Minecraft.getInstance().execute {
                // On failure the baseline is kept, so the toggles stay pending and Apply comes
                // back on if anything still differs.
                if (response == null || !response.ok) {
                    DlcScreenCompat.addOrUpdatePeriodicNotification(Minecraft.getInstance().toasts,
                        Component.translatable("dlc_manager.server.apply_failed"), Component.empty())
                    applyButton?.active = hasChanges()
                    return@execute
                }
                // On success the current states become the baseline, which clears every pending
                // mark. A restart prompt follows if the server asks for one; otherwise the screen
                // is rebuilt.
                items.forEach { baseline[it.id] = it.enabled }
                if (response.requiresRestart) promptRestart() else rebuild()
            }
        }, "dlc-server-apply").start()
    }

    private fun promptRestart() {
        Minecraft.getInstance().setScreen(ConfirmScreen({ now ->
            if (now) Thread({ try { DlcServerConnection.restartServer(entry, 8000) } catch (_: Exception) { } }, "dlc-server-restart").start()
            Minecraft.getInstance().setScreen(this)
        }, Component.translatable("dlc_manager.server.restart_title"), Component.translatable("dlc_manager.server.restart_prompt"),
            Component.translatable("dlc_manager.restart_now"), Component.translatable("dlc_manager.restart_later")))
    }

    private fun rebuild() {
        // The old widgets must be removed before `init` adds new ones, or buttons from the
        // previous window would remain.
        clearWidgets()
        init()
    }

    /**
     * Refetches the server's state and shows it.
     */
    fun refreshServerInfo() {
        Thread({
            // A failed fetch leaves the screen as it was. A successful one is cached under the
            // entry's key and then shown, which replaces any toggles not yet applied.
            val fresh = try {
                DlcServerConnection.fetchServerInfo(entry, 8000)
            } catch (_: Exception) {
                null
            } ?: return@Thread
            entry?.let { DlcServerCache.put(it.key, fresh) }
            Minecraft.getInstance().execute {
                setInfo(fresh)
                rebuild()
            }
        }, "dlc-server-refresh").start()
    }

    /**
     * Applies the enabled presets to the toggles: their items on, their conflicts off.
     */
    fun refreshAfterPresetChange() {
        // Presets are applied in list order, enables first and then conflicts for each one. A
        // later preset's conflicts can therefore switch off an item an earlier preset switched on.
        // Items are matched by identifier, and nothing is sent until Apply.
        val presets = DlcPresetRuntimeState.getPresets().filter { DlcPresetRuntimeState.isPresetEnabled(it.id) }
        for (preset in presets) {
            items.filter { it.identifier in preset.enable }.forEach { it.enabled = true }
            items.filter { it.identifier in preset.conflicts }.forEach { it.enabled = false }
        }
        rebuild()
    }

    /**
     * The result is ON when every item the preset enables is on, and PART when only some are (for
     * example, 2 of 3). It is OFF when none are on, when the preset has no items on this server,
     * or when the id is unknown.
     */
    fun getPresetStatus(id: String): DlcPresetStatus {
        val preset = DlcPresetRuntimeState.getPresets().firstOrNull { it.id == id } ?: return DlcPresetStatus.OFF
        val targets = items.filter { it.identifier in preset.enable }
        val on = targets.count { it.enabled }
        return when {
            targets.isNotEmpty() && on == targets.size -> DlcPresetStatus.ON
            on > 0 -> DlcPresetStatus.PART
            else -> DlcPresetStatus.OFF
        }
    }

    override fun render(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick)
        guiGraphics.drawCenteredString(font, title, width / 2, 8, 0xFFFFFF)
        // The versions are shown as base+dlc, with a missing part left empty.
        info?.let { guiGraphics.drawCenteredString(font, "${it.baseVersion ?: ""}+${it.dlcVersion ?: ""}", width / 2, 18, 0xC8C8C8) }
        rows.drop(scroll).take(visibleRows()).forEachIndexed { i, row ->
            val y = 28 + i * 20
            when (row) {
                is DlcType -> guiGraphics.drawString(font, Component.translatable(row.displayKey), 14, y + 5, 0xFFD37F, true)
                is DlcServerItem -> {
                    // Items that differ from the baseline get a different colour, marking them as
                    // pending.
                    val color = if (baseline[row.id] != row.enabled) 0xFFE08A else 0xE6E6E6
                    guiGraphics.drawString(font, name(row), 24, y + 5, color, false)
                }
            }
        }
        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)
    }

    override fun handleCompatibleMouseScrolled(mouseX: Double, mouseY: Double, deltaY: Double): Boolean {
        // Each wheel event moves one row, and scrolling up stops at 0. The upper bound is applied
        // by the clamp in `init` during the rebuild.
        scroll = max(0, scroll + if (deltaY > 0) -1 else 1)
        rebuild()
        return true
    }

    override fun onClose() {
        // Escape and Back both return to `rootParent`.
        Minecraft.getInstance().setScreen(rootParent)
    }
}
