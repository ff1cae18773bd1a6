/*
 * Shows a scrollable list of presets, where each row is a custom checkbox button beside a label,
 * with a tooltip, a scroll bar and a back button to the parent screen. init reloads the presets
 * from DlcPresetRuntimeState and builds one toggle button per preset id into entryButtons. Each
 * frame, render works out which rows fall in the window that starts at scrollIndex, then places
 * and shows only those rows' buttons. A click goes through togglePreset, which may first open an
 * alarm confirmation screen before it stores the new state and tells a known parent to refresh.
 * Scroll handling repeats render's layout through getListTop, so the two must stay in step.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.core.DlcTextFormatter
import com.selladex.dlc_manager.client.preset.DlcPresetEntry
import com.selladex.dlc_manager.client.preset.DlcPresetRuntimeState
import com.selladex.dlc_manager.client.preset.DlcPresetStatus

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

import net.minecraft.ChatFormatting
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.util.FormattedCharSequence

open class DlcPresetManagerScreen(private val parent: Screen?) : DlcScreenCompat.MouseScroll(
    Component.translatable("dlc_manager.preset.title")
) {
    /**
     * Holds the runtime state's list as of the last reload; a row's position in this list is its
     * order on screen.
     */
    private var presets: List<DlcPresetEntry> = emptyList()
    /**
     * Keyed by preset id and rebuilt together with the widgets on init and resize, so it holds
     * exactly the toggle buttons that are registered as widgets.
     */
    private val entryButtons = mutableMapOf<String, PresetToggleButton>()
    /**
     * Index of the first visible row, kept within 0..maxScroll by render and by scroll handling.
     */
    private var scrollIndex = 0
    private var descLines: List<String> = emptyList()
    private var backButton: Button? = null

    override fun init() {
        // Reloading first lets buildEntryButtons work from the fresh preset list.
        reloadPresets()
        val buttonWidth = 140
        val buttonHeight = 20
        // The back button sits 40 px above the bottom edge, and the list ends at height - 70 so
        // rows stay above it.
        val y = height - 40

        backButton = addRenderableWidget(
            Button.builder(Component.translatable("dlc_manager.back")) { handleBack() }
                .bounds(width / 2 - buttonWidth / 2, y, buttonWidth, buttonHeight)
                .build()
        )

        buildEntryButtons()
    }

    override fun render(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick)
        val centerX = width / 2
        // The layout is the title at y 20, then the description lines spaced lineHeight + 2 apart,
        // then a 10 px gap; getListTop repeats this arithmetic without drawing anything.
        var y = 20
        guiGraphics.drawCenteredString(font, title, centerX, y, 0xFFFFFF)
        y += 18

        descLines.forEach { line ->
            guiGraphics.drawCenteredString(font, line, centerX, y, 0xC8C8C8)
            y += font.lineHeight + 2
        }
        y += 10

        val listTop = y
        val listBottom = height - 70
        // For example, listTop 58 and height 240 give listBottom 170, so 112 / 22 = 5 rows fit,
        // and 8 presets give maxScroll 3. max(1, …) keeps one row even when the space is too
        // short.
        val maxVisible = max(1, (listBottom - listTop) / ROW_HEIGHT)
        val totalLines = presets.size
        val maxScroll = max(0, totalLines - maxVisible)
        // Clamping covers a reload or resize that shrank the list or the window after the user
        // scrolled.
        if (scrollIndex > maxScroll) {
            scrollIndex = maxScroll
        }

        var rowY = listTop
        val lang = Minecraft.getInstance().options.languageCode
        for (i in presets.indices) {
            val entry = presets[i] ?: continue
            val button = entryButtons[entry.id]
            // Buttons of rows outside the window are hidden so they can't be clicked off-screen,
            // and rowY grows only for visible rows.
            val visible = i in scrollIndex until (scrollIndex + maxVisible)
            if (!visible) {
                button?.visible = false
                continue
            }
            if (button != null) {
                button.visible = true
                // Centres the 14 px box in the 22 px row with an offset of (22 - 14) / 2 = 4.
                button.y = rowY + (ROW_HEIGHT - CHECKBOX_SIZE) / 2
                button.x = CHECKBOX_X
                updateButtonState(button, entry)
            }
            val blocked = DlcPresetRuntimeState.isPresetBlocked(entry.id)
            val color = if (blocked) 0x888888 else 0xE6E6E6
            val labelY = rowY + (ROW_HEIGHT - font.lineHeight) / 2
            guiGraphics.drawString(
                font,
                DlcTextFormatter.parse(entry.resolveDisplayName(lang)),
                CHECKBOX_X + CHECKBOX_SIZE + LABEL_GAP,
                labelY,
                color,
                false
            )

            // The row's hit area runs from x 20 to width - 20, and the tooltip is skipped while
            // the pointer is on the checkbox itself.
            if (isMouseOverRow(mouseX, mouseY, rowY, ROW_HEIGHT) && !isMouseOverButton(button, mouseX, mouseY)) {
                renderTooltip(guiGraphics, entry, mouseX, mouseY, lang)
            }

            rowY += ROW_HEIGHT
        }

        drawScrollBar(guiGraphics, listTop, listBottom, totalLines, maxVisible, maxScroll)

        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)
    }

    override fun handleCompatibleMouseScrolled(mouseX: Double, mouseY: Double, deltaY: Double): Boolean {
        return handleMouseScrolled(deltaY)
    }

    /**
     * A positive delta (wheel up) moves one row up, and anything else moves one row down. It
     * returns false when the whole list fits, so the event is not consumed. With maxScroll 3 and
     * scrollIndex 3, scrolling down stays at 3.
     */
    private fun handleMouseScrolled(vertical: Double): Boolean {
        val listTop = getListTop()
        val listBottom = height - 70
        val maxVisible = max(1, (listBottom - listTop) / ROW_HEIGHT)
        val totalLines = presets.size
        val maxScroll = max(0, totalLines - maxVisible)
        if (maxScroll <= 0) return false
        val step = if (vertical > 0) -1 else 1
        scrollIndex = (scrollIndex + step).coerceIn(0, maxScroll)
        return true
    }

    override fun resize(minecraft: Minecraft, width: Int, height: Int) {
        super.resize(minecraft, width, height)
        // Widgets and the button map are cleared before init so buttons are not registered twice;
        // init also reloads the presets.
        clearWidgets()
        entryButtons.clear()
        init()
    }

    private fun reloadPresets() {
        DlcPresetRuntimeState.reload()
        presets = DlcPresetRuntimeState.getPresets()
        descLines = splitLines(Component.translatable("dlc_manager.preset.desc").string)
    }

    /**
     * Buttons start at y 0, and render sets their real position and visibility each frame. A row
     * with no button still gets its label drawn.
     */
    private fun buildEntryButtons() {
        entryButtons.clear()
        presets.forEach { entry ->
            if (entry == null) return@forEach
            val id = entry.id ?: return@forEach
            val button = PresetToggleButton(id) { togglePreset(entry) }
            button.x = CHECKBOX_X
            button.y = 0
            entryButtons[id] = button
            addRenderableWidget(button)
        }
    }

    /**
     * Blocked presets ignore clicks. Turning on an alarm preset waits for the confirm screen,
     * which gets the preset's tip, and only its callback applies true. Any other change applies at
     * once.
     */
    private fun togglePreset(entry: DlcPresetEntry?) {
        if (entry == null) return
        if (DlcPresetRuntimeState.isPresetBlocked(entry.id)) return
        val enabled = !DlcPresetRuntimeState.isPresetEnabled(entry.id)
        if (enabled && entry.isAlarm()) {
            val tip = entry.resolveTip(Minecraft.getInstance().options.languageCode)
            Minecraft.getInstance().setScreen(
                DlcAlarmConfirmScreen(this, tip) {
                    applyPresetEnabledState(entry, true)
                }
            )
            return
        }
        applyPresetEnabledState(entry, enabled)
    }

    /**
     * Stores the state, then asks a parent of one of the two known screen types to refresh; other
     * parents are not told.
     */
    private fun applyPresetEnabledState(entry: DlcPresetEntry, enabled: Boolean) {
        DlcPresetRuntimeState.setPresetEnabled(entry.id, enabled)
        when (val parent = parent) {
            is DlcMaLiLibScreen -> parent.refreshAfterStateChange()
            is DlcServerMaLiLibScreen -> parent.refreshAfterPresetChange()
        }
    }

    private fun updateButtonState(button: PresetToggleButton, entry: DlcPresetEntry) {
        val blocked = DlcPresetRuntimeState.isPresetBlocked(entry.id)
        // The message stays empty because the button draws its own box; only active follows the
        // blocked state.
        button.message = Component.empty()
        button.active = !blocked
    }

    /**
     * Builds the tip wrapped to 260 px, or width - 40 if that is smaller. If both a tip and
     * blockers exist, an empty line separates them, then one dark red conflict line is added per
     * blocker name. Nothing is drawn when both are empty.
     */
    private fun renderTooltip(guiGraphics: GuiGraphics, entry: DlcPresetEntry?, mouseX: Int, mouseY: Int, lang: String) {
        if (entry == null) return
        val lines = mutableListOf<FormattedCharSequence>()
        val maxWidth = min(260, width - 40)
        val tip = entry.resolveTip(lang)
        if (!tip.isNullOrBlank()) {
            lines.addAll(DlcTextFormatter.splitMultiline(font, tip, maxWidth))
        }
        val blockers = DlcPresetRuntimeState.getPresetBlockerNames(entry.id, lang)
        if (blockers.isNotEmpty()) {
            if (lines.isNotEmpty()) lines.add(FormattedCharSequence.EMPTY)
            blockers.forEach { blocker ->
                val line = Component.translatable("dlc_manager.preset.conflict", blocker)
                    .withStyle(ChatFormatting.DARK_RED)
                lines.addAll(font.split(line, maxWidth))
            }
        }
        if (lines.isNotEmpty()) {
            guiGraphics.renderTooltip(font, lines, mouseX, mouseY)
        }
    }

    /**
     * Blank text gives no lines. Text with newlines is split and empty pieces are dropped, so
     * "a\n\nb" gives two lines. Any other text becomes a single line.
     */
    private fun splitLines(text: String): List<String> {
        if (text.isBlank()) return emptyList()
        if (text.contains("\n")) {
            val lines = text.split(Regex("\\n")).filter { it.isNotEmpty() }
            if (lines.isNotEmpty()) return lines
        }
        return buildList {
            add(text)
        }
    }

    private fun isMouseOverRow(mouseX: Int, mouseY: Int, rowY: Int, lineHeight: Int): Boolean {
        return mouseX in 20..(width - 20) && mouseY in rowY until (rowY + lineHeight)
    }

    private fun isMouseOverButton(button: Button?, mouseX: Int, mouseY: Int): Boolean {
        // A missing or hidden button never counts as hovered, and its bounds are half-open.
        if (button == null || !button.visible) return false
        val bx = button.x
        val by = button.y
        val bw = button.width
        val bh = button.height
        return mouseX >= bx && mouseX < bx + bw && mouseY >= by && mouseY < by + bh
    }

    /**
     * Must match render's y steps. With two description lines and a lineHeight of 9: 38 + 2 * 11 +
     * 10 = 70.
     */
    private fun getListTop(): Int {
        var y = 20 + 18
        y += descLines.size * (font.lineHeight + 2)
        y += 10
        return y
    }

    private fun drawScrollBar(
        guiGraphics: GuiGraphics,
        top: Int,
        bottom: Int,
        totalLines: Int,
        maxVisible: Int,
        maxScroll: Int
    ) {
        if (maxScroll <= 0 || totalLines <= maxVisible) return
        val barX = width - 12
        val barWidth = 4
        // The thumb's height is the visible share of the track, at least 12 px. With a 112 px
        // track and 5 of 8 rows visible it is 70, so maxTrack is 42, and at scrollIndex 3 of 3
        // barY = top + 42.
        val barHeight = max(12, (bottom - top) * maxVisible / totalLines)
        val trackHeight = (bottom - top)
        val maxTrack = max(1, trackHeight - barHeight)
        val scrollRatio = if (maxScroll == 0) 0f else scrollIndex.toFloat() / maxScroll.toFloat()
        val barY = top + (scrollRatio * maxTrack).roundToInt()
        // The track is filled first and the thumb second, so the thumb draws on top.
        guiGraphics.fill(barX, top, barX + barWidth, bottom, 0xFF22262C.toInt())
        guiGraphics.fill(barX, barY, barX + barWidth, barY + barHeight, 0xFF8A9099.toInt())
    }

    private fun handleBack() {
        Minecraft.getInstance().setScreen(parent)
    }

    /**
     * Draws a 14 px square with a 1 px border. It reads status and blocked state afresh on every
     * frame, so changes made elsewhere show without rebuilding the button.
     */
    private inner class PresetToggleButton(
        private val presetId: String,
        onPress: Button.OnPress
    ) : Button(0, 0, CHECKBOX_SIZE, CHECKBOX_SIZE, Component.empty(), onPress, Button.DEFAULT_NARRATION) {
        override fun renderWidget(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
            val status = resolvePresetStatus(presetId)
            val blocked = DlcPresetRuntimeState.isPresetBlocked(presetId)
            val hovered = this.isHoveredOrFocused
            val x0 = x
            val y0 = y
            val x1 = x0 + width
            val y1 = y0 + height
            val border = borderColor(blocked, hovered)
            val bg = when {
                blocked -> 0xFF1C1C1C.toInt()
                hovered -> 0xFF2A2A2A.toInt()
                else -> 0xFF151515.toInt()
            }
            guiGraphics.fill(x0, y0, x1, y1, bg)
            guiGraphics.fill(x0, y0, x1, y0 + 1, border)
            guiGraphics.fill(x0, y1 - 1, x1, y1, border)
            guiGraphics.fill(x0, y0, x0 + 1, y1, border)
            guiGraphics.fill(x1 - 1, y0, x1, y1, border)

            // Any status other than ON or PART leaves the box empty.
            if (status == DlcPresetStatus.ON) {
                // Checkmark made of four small blocks
                val color = checkColor(true, blocked)
                val size = 8
                val cx = x0 + (width - size) / 2
                val cy = y0 + (height - size) / 2
                guiGraphics.fill(cx, cy + 4, cx + 2, cy + 6, color)
                guiGraphics.fill(cx + 2, cy + 6, cx + 4, cy + 8, color)
                guiGraphics.fill(cx + 4, cy + 4, cx + 6, cy + 6, color)
                guiGraphics.fill(cx + 6, cy + 2, cx + 8, cy + 4, color)
            } else if (status == DlcPresetStatus.PART) {
                // Filled square for a partially enabled preset
                val color = checkColor(true, blocked)
                val size = 6
                val cx = x0 + (width - size) / 2
                val cy = y0 + (height - size) / 2
                guiGraphics.fill(cx, cy, cx + size, cy + size, color)
            }
        }
    }

    /**
     * When the parent is a DlcServerMaLiLibScreen, the status comes from that screen; otherwise it
     * comes from the runtime state.
     */
    private fun resolvePresetStatus(presetId: String): DlcPresetStatus {
        return when (val parent = parent) {
            is DlcServerMaLiLibScreen -> parent.getPresetStatus(presetId)
            else -> DlcPresetRuntimeState.getPresetStatus(presetId)
        }
    }

    companion object {
        private const val ROW_HEIGHT = 22
        private const val CHECKBOX_SIZE = 14
        private const val CHECKBOX_X = 24
        private const val LABEL_GAP = 8
        /**
         * A blocked preset takes the grey colour whatever the value of enabled.
         */
        private fun checkColor(enabled: Boolean, blocked: Boolean): Int {
            if (blocked) return 0xFF5E5E5E.toInt()
            return if (enabled) 0xFF7BFF4A.toInt() else 0xFFE0E0E0.toInt()
        }

        private fun borderColor(blocked: Boolean, hovered: Boolean): Int {
            if (blocked) return 0xFF3A3A3A.toInt()
            return if (hovered) 0xFFFFFFFF.toInt() else 0xFF9A9A9A.toInt()
        }
    }
}
