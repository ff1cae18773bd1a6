/*
 * Draws one row of a MaLiLib widget list of DLC entries and turns clicks in that row into DLC
 * enable and disable actions. A row is an item, a redirect link, a path header, a group header or
 * a redirect header; the constructor creates that row's button once, and each render repositions,
 * relabels and greys the button from live state. Button listeners call the companion's flows,
 * which check conflicts, then missing dependencies, then alarm flags, opening a confirm screen at
 * each step. Enabling and disabling always write both `item.isEnabled` and
 * `DlcRuntimeState.setOverride`. After a confirm, the flow returns to the list screen and
 * refreshes it so rows redraw from the new state.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.core.DlcTextFormatter
import com.selladex.dlc_manager.client.preset.DlcPresetRuntimeState
import com.selladex.dlc_manager.client.remote.DlcRedirectEntry
import com.selladex.dlc_manager.core.DlcItem
import com.selladex.dlc_manager.core.DlcRuntimeState
import fi.dy.masa.malilib.gui.button.ButtonBase
import fi.dy.masa.malilib.gui.button.ButtonGeneric
import fi.dy.masa.malilib.gui.button.IButtonActionListener
import fi.dy.masa.malilib.gui.widgets.WidgetListEntryBase
import java.util.ArrayDeque
import net.minecraft.ChatFormatting
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.ConfirmScreen
import net.minecraft.network.chat.Component
import net.minecraft.server.packs.repository.PackRepository
import net.minecraft.util.FormattedCharSequence

/**
 * One list row; `isOdd` is accepted but never read here, and `row`/`rowIndex` are kept to choose
 * the layout and to suppress the top separator on the first row.
 */
class DlcListEntry(
    x: Int,
    y: Int,
    width: Int,
    height: Int,
    isOdd: Boolean,
    private val row: DlcListRow,
    private val rowIndex: Int
) : WidgetListEntryBase<DlcListRow>(x, y, width, height, row, rowIndex) {
    /**
     * The three buttons are mutually exclusive: the init block creates at most one, chosen by row
     * type, so the other two stay null for the row's lifetime.
     */
    private var toggleButton: ButtonGeneric? = null
    private var groupToggleButton: ButtonGeneric? = null
    private var redirectButton: ButtonGeneric? = null
    /**
     * Group button size is recomputed each frame from the label width, while the height stays
     * fixed at 16 once the button is created.
     */
    private var groupToggleWidth = 0
    private var groupToggleHeight = 0
    /**
     * Double-click tracking for the item name label; the button starts at -1, so the very first
     * click can never match it and count as a double click.
     */
    private var lastNameClickTime = 0L
    private var lastNameClickButton = -1

    /**
     * Buttons are built only once here, so a row that gains items or a redirect later keeps
     * whatever was chosen at construction. Root path headers get no group toggle.
     */
    init {
        when (row.type) {
            DlcListRow.RowType.ITEM -> createToggleButton(width, height, row.item)
            DlcListRow.RowType.REDIRECT_ITEM -> createRedirectButton(width, height, row.redirectEntry)
            DlcListRow.RowType.PATH_HEADER -> if (!row.isRootPath) {
                createGroupToggleButton(width, height, row.items)
            }
            else -> {}
        }
    }

    /**
     * Places a 64x18 button flush right with a 6 px margin. For example, x=0 and width=300 give
     * bx=230, and a 22 px row gives by=y+2.
     */
    private fun createToggleButton(width: Int, height: Int, item: DlcItem?) {
        val buttonWidth = 64
        val buttonHeight = 18
        val bx = x + width - buttonWidth - 6
        val by = getAlignedButtonY(y, height, buttonHeight)
        val button = ButtonGeneric(bx, by, buttonWidth, buttonHeight, getToggleLabel(item))
        addButton(button, ToggleListener(item))
        toggleButton = button
    }

    /**
     * An empty or null item list means no group button, so `groupToggleButton` stays null and
     * render skips it.
     */
    private fun createGroupToggleButton(width: Int, height: Int, items: List<DlcItem>?) {
        if (items.isNullOrEmpty()) {
            return
        }
        val state = getGroupToggleState(items)
        // Width is at least 86 px, or the label width plus 16 px of padding. A 100 px label gives
        // a 116 px button.
        groupToggleWidth = Math.max(86, Minecraft.getInstance().font.width(state.label) + 16)
        groupToggleHeight = 16
        // Leaves room for the 64 px toggle column plus two 6 px gaps. With width=300 and an 86 px
        // button, bx=148, ending 6 px left of where an item toggle would start.
        val bx = x + width - groupToggleWidth - 6 - 64 - 6
        val by = getGroupToggleButtonY(y, height, groupToggleHeight)
        val button = ButtonGeneric(bx, by, groupToggleWidth, groupToggleHeight, state.label)
        addButton(button, GroupToggleListener(items))
        groupToggleButton = button
    }

    /**
     * A null redirect entry leaves the row without a button, so the row is drawn as plain text and
     * clicks fall through.
     */
    private fun createRedirectButton(width: Int, height: Int, entry: DlcRedirectEntry?) {
        if (entry == null) {
            return
        }
        val buttonWidth = 64
        val buttonHeight = 18
        val bx = x + width - buttonWidth - 6
        val by = getAlignedButtonY(y, height, buttonHeight)
        val button = ButtonGeneric(bx, by, buttonWidth, buttonHeight, Component.translatable("dlc_manager.redirect.open").string)
        addButton(button, RedirectListener(entry))
        redirectButton = button
    }

    /**
     * Draws the row body first, then lets the base class draw the buttons, then registers a
     * tooltip. Button labels and enabled flags are refreshed here each frame, so the row follows
     * state changed elsewhere, such as by group toggles or prompts.
     */
    override fun render(mouseX: Int, mouseY: Int, hovered: Boolean, guiGraphics: GuiGraphics) {
        when (row.type) {
            DlcListRow.RowType.ITEM -> {
                drawItemSeparator(guiGraphics)
                val item = row.item ?: return
                // Dirty state is recomputed from the baseline every frame and written back to the
                // item, so other code reading `item.dirty` sees the value from the last draw.
                val dirty = isDirty(item)
                item.dirty = dirty
                val displayName = DlcDisplayNameUtil.resolveDisplayName(item)
                val textY = y + (height - Minecraft.getInstance().font.lineHeight) / 2
                // A pending change takes priority over the enabled accent; both paint the same 3
                // px bar on the left edge.
                if (dirty) {
                    drawPendingAccent(guiGraphics)
                } else if (item.isEnabled) {
                    drawEnabledAccent(guiGraphics)
                }
                guiGraphics.drawString(Minecraft.getInstance().font, DlcTextFormatter.parse(displayName), x + 10, textY, COLOR_ITEM, false)
                if (dirty) {
                    drawPendingBadge(guiGraphics, DlcMaLiLibScreen.getPendingSuffix(item))
                }
                toggleButton?.let {
                    it.displayString = getToggleLabel(item)
                    val missing = DlcRuntimeState.hasMissingDependencies(item)
                    val blocked = DlcPresetRuntimeState.isDlcBlocked(item.identifier)
                    // Blocked items can never be toggled. Otherwise an enabled item can always be
                    // switched off, but a disabled one can be switched on only if none of its
                    // dependencies are missing.
                    it.isEnabled = !blocked && (item.isEnabled || !missing)
                }
            }
            DlcListRow.RowType.REDIRECT_ITEM -> {
                drawItemSeparator(guiGraphics)
                val entry = row.redirectEntry
                val lang = Minecraft.getInstance().options.languageCode
                // A null entry draws an empty label instead of skipping the row, so the separator
                // and button spacing stay consistent.
                val label = entry?.resolveDisplayName(lang) ?: ""
                val textY = y + (height - Minecraft.getInstance().font.lineHeight) / 2
                guiGraphics.drawString(Minecraft.getInstance().font, DlcTextFormatter.parse(label), x + 10, textY, COLOR_ITEM, false)
                // The redirect button is re-anchored to the right edge each frame, so it follows
                // the row when the list scrolls or resizes it.
                redirectButton?.let {
                    val bx = x + width - it.width - 6
                    val by = getAlignedButtonY(y, height, it.height)
                    it.x = bx
                    it.y = by
                }
            }
            DlcListRow.RowType.PATH_HEADER -> {
                drawPathSeparator(guiGraphics)
                drawString(x + 10, y + 4, COLOR_PATH, row.label, guiGraphics)
                groupToggleButton?.let {
                    // State is read from the live items, so the label switches between enable and
                    // disable as soon as any item changes.
                    val state = getGroupToggleState(row.items)
                    if (state.show) {
                        groupToggleWidth = Math.max(86, Minecraft.getInstance().font.width(state.label) + 16)
                        val bx = x + width - groupToggleWidth - 6 - 64 - 6
                        val by = getGroupToggleButtonY(y, height, groupToggleHeight)
                        it.x = bx
                        it.y = by
                        it.width = groupToggleWidth
                        it.height = groupToggleHeight
                        it.displayString = state.label
                        it.isEnabled = state.enabled
                    } else {
                        // Hide the button by collapsing it and moving it off-screen
                        it.displayString = ""
                        // A zero width also makes the hit test in `isMouseOverButton` fail,
                        // because `mouseX < bx + 0` can never hold at `bx`, so the collapsed
                        // button never suppresses tooltips or clicks.
                        it.isEnabled = false
                        it.width = 0
                        it.x = -10000
                    }
                }
            }
            DlcListRow.RowType.GROUP_HEADER -> {
                drawGroupSeparator(guiGraphics)
                // A null group type falls back to an empty translation key instead of skipping the
                // header text.
                val displayKey = row.groupType?.displayKey ?: ""
                val label = Component.translatable(displayKey).string
                drawStringWithShadow(x + 6, y + 4, COLOR_GROUP, label, guiGraphics)
            }
            DlcListRow.RowType.REDIRECT_HEADER -> {
                drawGroupSeparator(guiGraphics)
                drawStringWithShadow(x + 6, y + 4, COLOR_GROUP, row.label, guiGraphics)
            }
        }

        // Buttons are drawn after the row body, so they sit on top of the separator and accent
        // fills.
        super.render(mouseX, mouseY, hovered, guiGraphics)

        // Tooltips appear only over the row body, not over any of its buttons, and only for item
        // and redirect rows.
        if (isMouseWithin(mouseX, mouseY) && !isMouseOverButton(mouseX, mouseY)) {
            if (row.type == DlcListRow.RowType.ITEM) {
                val item = row.item
                val font = Minecraft.getInstance().font
                // Clamps the wrap width to the range 160 to 280. A 200 px row wraps at 180, a 100
                // px row still wraps at 160, and a 400 px row wraps at 280.
                val maxWidth = Math.max(160, Math.min(width - 20, 280))
                val lines = buildTooltipLines(font, item, maxWidth)
                if (lines.isNotEmpty()) {
                    DlcTooltipContext.set(lines, mouseX, mouseY)
                }
            } else if (row.type == DlcListRow.RowType.REDIRECT_ITEM) {
                val entry = row.redirectEntry
                val tip = entry?.resolveTip(Minecraft.getInstance().options.languageCode)
                if (!tip.isNullOrBlank()) {
                    val font = Minecraft.getInstance().font
                    val maxWidth = Math.max(160, Math.min(width - 20, 280))
                    // The split result is copied into a new `ArrayList` before it is handed on, so
                    // `DlcTooltipContext` gets a list of its own.
                    val lines = ArrayList(DlcTextFormatter.splitMultiline(font, tip, maxWidth))
                    if (lines.isNotEmpty()) {
                        DlcTooltipContext.set(lines, mouseX, mouseY)
                    }
                }
            }
        }
    }

    /**
     * Buttons get the click first through the base class. Only a left click on an item row that
     * has a redirect URL, landing on the name text, goes on to double-click detection.
     */
    override fun onMouseClicked(mouseX: Int, mouseY: Int, mouseButton: Int): Boolean {
        if (super.onMouseClicked(mouseX, mouseY, mouseButton)) {
            return true
        }
        if (mouseButton != 0 || row.type != DlcListRow.RowType.ITEM) {
            return false
        }
        val item = row.item
        if (item == null || item.redirectUrl.isNullOrBlank()) {
            return false
        }
        if (!isMouseWithin(mouseX, mouseY) || isMouseOverButton(mouseX, mouseY) || !isMouseOverItemLabel(mouseX, mouseY, item)) {
            return false
        }
        val now = System.currentTimeMillis()
        // Two left clicks at most 250 ms apart count as a double click. For example, clicks at
        // t=1000 and t=1200 match, but t=1000 and t=1300 do not.
        val isDoubleClick = lastNameClickButton == mouseButton && now - lastNameClickTime <= DOUBLE_CLICK_INTERVAL_MS
        lastNameClickTime = now
        lastNameClickButton = mouseButton
        if (isDoubleClick) {
            // Resetting the time to 0 makes `now - 0` far exceed the interval, so a third quick
            // click starts a new pair instead of opening the redirect again.
            lastNameClickTime = 0L
            openItemRedirect(item)
            return true
        }
        return false
    }

    private fun drawPendingAccent(guiGraphics: GuiGraphics) {
        guiGraphics.fill(x + 1, y + 2, x + 4, y + height - 2, COLOR_PENDING_BAR)
    }

    private fun drawEnabledAccent(guiGraphics: GuiGraphics) {
        guiGraphics.fill(x + 1, y + 2, x + 4, y + height - 2, COLOR_ENABLED_BAR)
    }

    /**
     * The first row (`rowIndex` 0) draws no top separator, so the list does not start with a line.
     */
    private fun drawGroupSeparator(guiGraphics: GuiGraphics) {
        if (rowIndex <= 0) {
            return
        }
        guiGraphics.fill(x + 2, y + 1, x + width - 2, y + 3, COLOR_GROUP_SEPARATOR)
    }

    /**
     * The row decides when a path header follows something that already draws a line, which avoids
     * doubled separators.
     */
    private fun drawPathSeparator(guiGraphics: GuiGraphics) {
        if (row.shouldHideTopSeparator()) {
            return
        }
        guiGraphics.fill(x + 6, y + 1, x + width - 6, y + 2, COLOR_PATH_SEPARATOR)
    }

    /**
     * Draws a 1 px line along the bottom edge, indented 10 px to line up with the item text.
     */
    private fun drawItemSeparator(guiGraphics: GuiGraphics) {
        guiGraphics.fill(x + 10, y + height - 1, x + width - 6, y + height, COLOR_ITEM_SEPARATOR)
    }

    /**
     * Centers a button vertically; integer division rounds down, so an odd gap leaves the extra
     * pixel below. For example, a 21 px row and an 18 px button give an offset of 1.
     */
    private fun getAlignedButtonY(rowY: Int, rowHeight: Int, buttonHeight: Int): Int {
        return rowY + (rowHeight - buttonHeight) / 2
    }

    /**
     * The group button sits 2 px lower than a plain centered button.
     */
    private fun getGroupToggleButtonY(rowY: Int, rowHeight: Int, buttonHeight: Int): Int {
        return getAlignedButtonY(rowY, rowHeight, buttonHeight) + 2
    }

    /**
     * The badge ends 6 px left of the toggle button, or 6 px inside the row edge when there is no
     * toggle. Its text is trimmed and padded by 5 px on each side, so 30 px of text gives a 40x14
     * box.
     */
    private fun drawPendingBadge(guiGraphics: GuiGraphics, pendingText: String?) {
        if (pendingText.isNullOrBlank()) {
            return
        }
        val label = pendingText.trim()
        val font = Minecraft.getInstance().font
        val textWidth = font.width(label)
        val badgeHeight = 14
        val badgeWidth = textWidth + 10
        val rightAnchor = if (toggleButton != null) toggleButton!!.x - 6 else x + width - 6
        val badgeX = rightAnchor - badgeWidth
        val badgeY = y + (height - badgeHeight) / 2
        guiGraphics.fill(badgeX, badgeY, badgeX + badgeWidth, badgeY + badgeHeight, COLOR_PENDING_BG)
        // The four 1 px fills draw the top, bottom, left and right borders over the filled
        // background.
        guiGraphics.fill(badgeX, badgeY, badgeX + badgeWidth, badgeY + 1, COLOR_PENDING_BORDER)
        guiGraphics.fill(badgeX, badgeY + badgeHeight - 1, badgeX + badgeWidth, badgeY + badgeHeight, COLOR_PENDING_BORDER)
        guiGraphics.fill(badgeX, badgeY, badgeX + 1, badgeY + badgeHeight, COLOR_PENDING_BORDER)
        guiGraphics.fill(badgeX + badgeWidth - 1, badgeY, badgeX + badgeWidth, badgeY + badgeHeight, COLOR_PENDING_BORDER)
        guiGraphics.drawString(font, label, badgeX + 5, badgeY + 3, COLOR_PENDING_TEXT, false)
    }

    /**
     * Checks every button the row owns; render keeps their stored coordinates current, so this hit
     * test matches what is drawn.
     */
    private fun isMouseOverButton(mouseX: Int, mouseY: Int): Boolean {
        if (toggleButton != null && isMouseOverButton(toggleButton!!, mouseX, mouseY)) {
            return true
        }
        if (redirectButton != null && isMouseOverButton(redirectButton!!, mouseX, mouseY)) {
            return true
        }
        return groupToggleButton != null && isMouseOverButton(groupToggleButton!!, mouseX, mouseY)
    }

    /**
     * The hit box is half-open: the right and bottom edges (`bx + bw`, `by + bh`) fall outside the
     * button.
     */
    private fun isMouseOverButton(button: ButtonGeneric, mouseX: Int, mouseY: Int): Boolean {
        val bx = button.x
        val by = button.y
        val bw = button.width
        val bh = button.height
        return mouseX >= bx && mouseX < bx + bw && mouseY >= by && mouseY < by + bh
    }

    /**
     * Rebuilds the name layout exactly as render draws it (x+10, vertically centered, parsed
     * width), so only the visible text counts as the name, not the empty space after it.
     */
    private fun isMouseOverItemLabel(mouseX: Int, mouseY: Int, item: DlcItem?): Boolean {
        if (item == null) {
            return false
        }
        val font = Minecraft.getInstance().font
        val displayName = DlcDisplayNameUtil.resolveDisplayName(item)
        val textX = x + 10
        val textY = y + (height - font.lineHeight) / 2
        val textWidth = font.width(DlcTextFormatter.parse(displayName))
        return mouseX >= textX && mouseX < textX + textWidth && mouseY >= textY && mouseY < textY + font.lineHeight
    }

    /**
     * An enabled item gets a formatting-code prefix in front of the "on" label; the "off" label is
     * left unformatted. `updateToggleButtonLabel` builds the same two strings.
     */
    private fun getToggleLabel(item: DlcItem?): String {
        return if (item != null && item.isEnabled) {
            "\u00a7a" + Component.translatable("dlc_manager.toggle.on").string
        } else {
            Component.translatable("dlc_manager.toggle.off").string
        }
    }

    /**
     * An inner class, so it can reach the instance method `openRedirect`.
     */
    private inner class RedirectListener(private val entry: DlcRedirectEntry) : IButtonActionListener {
        override fun actionPerformedWithButton(button: ButtonBase, mouseButton: Int) {
            openRedirect(entry)
        }
    }

    /**
     * Opens the confirm screen with the current screen as its parent and a notice localized to the
     * client language. A blank URL does nothing.
     */
    private fun openRedirect(entry: DlcRedirectEntry?) {
        if (entry == null) {
            return
        }
        if (entry.redirectUrl.isNullOrBlank()) {
            return
        }
        val parent = Minecraft.getInstance().screen
        val lang = Minecraft.getInstance().options.languageCode
        val notice = entry.resolveNotice(lang)
        Minecraft.getInstance().setScreen(DlcRedirectConfirmScreen(parent, entry.redirectUrl, notice))
    }

    /**
     * Item redirects pass an empty notice, unlike redirect-entry rows.
     */
    private fun openItemRedirect(item: DlcItem?) {
        if (item == null) {
            return
        }
        if (item.redirectUrl.isNullOrBlank()) {
            return
        }
        val parent = Minecraft.getInstance().screen
        Minecraft.getInstance().setScreen(DlcRedirectConfirmScreen(parent, item.redirectUrl, ""))
    }

    /**
     * Language fallback is the client language, then "en_us", then the first value in map
     * iteration order. A map with no entries yields null, so no text tooltip is shown.
     */
    private fun getTooltipText(item: DlcItem?): String? {
        val tooltips = item?.tooltips ?: return null
        if (tooltips.isEmpty()) {
            return null
        }
        val lang = Minecraft.getInstance().options.languageCode
        if (tooltips.containsKey(lang)) {
            return tooltips[lang]
        }
        if (tooltips.containsKey("en_us")) {
            return tooltips["en_us"]
        }
        return tooltips.values.firstOrNull()
    }

    private fun isMouseWithin(mouseX: Int, mouseY: Int): Boolean {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height
    }

    /**
     * Builds the tooltip in a fixed order: text or redirect hint, preset blockers, missing
     * dependencies, all transitive dependencies, then direct conflicts. Each later section is
     * preceded by a blank line, but only when something is already above it.
     */
    private fun buildTooltipLines(font: Font, item: DlcItem?, maxWidth: Int): List<FormattedCharSequence> {
        val lines = ArrayList<FormattedCharSequence>()
        val tooltip = getTooltipText(item)
        var redirectHint: String? = null
        if (item != null && !item.redirectUrl.isNullOrBlank()) {
            // The hint is wrapped in formatting codes so its styling starts and ends with the hint
            // and does not leak into later lines.
            redirectHint = "\u00A7b" + Component.translatable("dlc_manager.tooltip.double_click_redirect").string + "\u00A7r"
        }
        if (!tooltip.isNullOrBlank()) {
            lines.addAll(DlcTextFormatter.splitMultiline(font, tooltip, maxWidth))
        } else if (redirectHint != null) {
            lines.addAll(DlcTextFormatter.splitMultiline(font, redirectHint, maxWidth))
        }
        // With both a tooltip and a redirect URL, the hint follows the tooltip after a blank line.
        // With only a URL, the earlier branch already made the hint the sole text, and this block
        // is skipped so it is not added twice.
        if (redirectHint != null && !tooltip.isNullOrBlank()) {
            if (lines.isNotEmpty()) {
                lines.add(FormattedCharSequence.EMPTY)
            }
            lines.addAll(DlcTextFormatter.splitMultiline(font, redirectHint, maxWidth))
        }
        // Dependencies are listed transitively, while conflicts come only from the item's own
        // list.
        val deps = collectDependencyNamesRecursive(item)
        val conflicts = item?.conflicts
        val missing = DlcRuntimeState.collectMissingDependencyIdentifiers(item)
        val presetBlockers = DlcPresetRuntimeState.getDlcBlockerNames(item?.identifier, Minecraft.getInstance().options.languageCode)
        if (presetBlockers.isNotEmpty()) {
            if (lines.isNotEmpty()) {
                lines.add(FormattedCharSequence.EMPTY)
            }
            for (blocker in presetBlockers) {
                val line = Component.translatable("dlc_manager.preset.conflict", blocker).withStyle(ChatFormatting.DARK_RED)
                lines.addAll(font.split(line, maxWidth))
            }
        }
        if (missing.isNotEmpty()) {
            if (lines.isNotEmpty()) {
                lines.add(FormattedCharSequence.EMPTY)
            }
            val missingLabel = Component.empty()
                .append(Component.translatable("dlc_manager.tooltip.missing_dependencies").withStyle(ChatFormatting.RED))
                .append(":")
            lines.addAll(font.split(missingLabel, maxWidth))
            for (dep in missing) {
                lines.addAll(font.split(DlcTextFormatter.parse(DlcDisplayNameUtil.resolveDisplayName(dep)), maxWidth))
            }
        }
        if (deps.isNotEmpty()) {
            if (lines.isNotEmpty()) {
                lines.add(FormattedCharSequence.EMPTY)
            }
            val depLabel = Component.empty()
                .append(Component.translatable("dlc_manager.tooltip.dependencies").withStyle(ChatFormatting.GOLD))
                .append(":")
            lines.addAll(font.split(depLabel, maxWidth))
            for (dep in deps) {
                lines.addAll(font.split(DlcTextFormatter.parse(DlcDisplayNameUtil.resolveDisplayName(dep)), maxWidth))
            }
        }
        if (!conflicts.isNullOrEmpty()) {
            if (lines.isNotEmpty()) {
                lines.add(FormattedCharSequence.EMPTY)
            }
            val conflictLabel = Component.empty()
                .append(Component.translatable("dlc_manager.tooltip.conflicts").withStyle(ChatFormatting.DARK_RED))
                .append(":")
            lines.addAll(font.split(conflictLabel, maxWidth))
            for (conflict in conflicts) {
                lines.addAll(font.split(DlcTextFormatter.parse(DlcDisplayNameUtil.resolveDisplayName(conflict)), maxWidth))
            }
        }
        return lines
    }

    /**
     * A nested (not inner) class, so it can reach only companion helpers, which take the item and
     * button as arguments.
     */
    private class ToggleListener(private val item: DlcItem?) : IButtonActionListener {
        override fun actionPerformedWithButton(button: ButtonBase, mouseButton: Int) {
            if (item == null) {
                return
            }
            // Turning off always goes through, with no prompt, and also disables everything that
            // depends on this item, as `disableItemsWithDependents` collects it.
            if (item.isEnabled) {
                disableItemsWithDependents(listOf(item))
                updateToggleButtonLabel(button, item)
                item.dirty = isDirty(item)
                return
            }
            // Mirrors the greyed button in render, in case a click arrives before the next frame
            // disables the button.
            if (DlcPresetRuntimeState.isDlcBlocked(item.identifier)) {
                return
            }
            requestEnable(item, button)
        }
    }

    /**
     * Acts on every item under a path header: enable when any item is eligible, otherwise disable
     * them all. Which case applies is decided with the same rule `getGroupToggleState` uses.
     */
    private class GroupToggleListener(private val items: List<DlcItem>?) : IButtonActionListener {
        override fun actionPerformedWithButton(button: ButtonBase, mouseButton: Int) {
            if (items.isNullOrEmpty()) {
                return
            }
            var state = getGroupToggleState(items)
            if (!state.show) {
                return
            }
            // The eligibility test is the same predicate as in `getGroupToggleState`; only items
            // passing it are enabled, so blocked items, items with missing dependencies and items
            // not allowed by "enable all" are left alone.
            val anyEligibleDisabled = items.any { it.isAllowEnableByAll() && !DlcRuntimeState.hasMissingDependencies(it) && !DlcPresetRuntimeState.isDlcBlocked(it.identifier) && !it.isEnabled }
            if (anyEligibleDisabled) {
                val targets = items.filter { it.isAllowEnableByAll() && !DlcRuntimeState.hasMissingDependencies(it) && !DlcPresetRuntimeState.isDlcBlocked(it.identifier) && !it.isEnabled }
                // When the conflict prompt takes over, the return skips the label update below,
                // because the screen refreshes after the prompt closes.
                if (requestBatchEnable(targets)) {
                    return
                }
            } else {
                // Reached only when nothing is eligible yet `show` is true, which means at least
                // one item is enabled.
                disableItemsWithDependents(items)
            }
            // Re-reads the state after the change so the label flips at once. When
            // `requestBatchEnable` returns false after opening a dependency or alarm prompt, the
            // state here still reflects the items before the prompt.
            if (button is ButtonGeneric) {
                state = getGroupToggleState(items)
                button.displayString = state.label
                button.isEnabled = state.enabled
            }
        }
    }

    /**
     * Display names are paired with the items they came from, so one call gives both the prompt
     * text and the items to act on.
     */
    private data class DependencyCheck(val names: List<String>, val items: List<DlcItem>)
    private data class ConflictCheck(val names: List<String>, val items: List<DlcItem>)
    /**
     * `show` false means the render pass collapses the button; `enabled` is true only together
     * with `show`.
     */
    private data class GroupToggleState(val label: String, val enabled: Boolean, val show: Boolean)

    companion object {
        /**
         * ARGB values; those with a top byte of 0x80 or above overflow `Int` as literals, so they
         * are written as `Long` and converted. The item separator does not overflow and needs no
         * conversion.
         */
        private const val COLOR_GROUP = 0xFFBFD7FF.toInt()
        private const val COLOR_PATH = 0xFF9AA7B1.toInt()
        private const val COLOR_ITEM = 0xFFE6E6E6.toInt()
        private const val COLOR_REDIRECT = 0xFFBFD7FF.toInt()
        private const val COLOR_ENABLED_BAR = 0xFF4CAF50.toInt()
        private const val COLOR_PENDING_BAR = 0xFFFFC24A.toInt()
        private const val COLOR_PENDING_BG = 0xCC4C3410.toInt()
        private const val COLOR_PENDING_BORDER = 0xFFFFC24A.toInt()
        private const val COLOR_PENDING_TEXT = 0xFFFFE2A6.toInt()
        private const val COLOR_GROUP_SEPARATOR = 0xCC6A88B8.toInt()
        private const val COLOR_PATH_SEPARATOR = 0x887A8B9D.toInt()
        private const val COLOR_ITEM_SEPARATOR = 0x33485460
        /**
         * Public, unlike the colors, so other code can share the same double-click window.
         */
        const val DOUBLE_CLICK_INTERVAL_MS = 250L

        /**
         * Enable takes priority: one eligible disabled item gives "enable" even when others are
         * on. "Disable" appears only when none are eligible and at least one is enabled. For
         * example, [on, off-but-blocked] gives "disable". With nothing eligible and nothing
         * enabled, the button is hidden.
         */
        private fun getGroupToggleState(items: List<DlcItem>?): GroupToggleState {
            if (items.isNullOrEmpty()) {
                return GroupToggleState("", false, false)
            }
            val anyEligibleDisabled = items.any { it.isAllowEnableByAll() && !DlcRuntimeState.hasMissingDependencies(it) && !DlcPresetRuntimeState.isDlcBlocked(it.identifier) && !it.isEnabled }
            val anyEnabled = items.any { it.isEnabled }
            if (anyEligibleDisabled) {
                return GroupToggleState(Component.translatable("dlc_manager.group.enable").string, true, true)
            } else if (anyEnabled) {
                return GroupToggleState(Component.translatable("dlc_manager.group.disable").string, true, true)
            }
            return GroupToggleState("", false, false)
        }

        /**
         * Breadth-first walk over dependency identifiers. For example, A needs [B, C] and B needs
         * [C, D], which gives B, C, D in discovery order. Unknown identifiers are listed but not
         * expanded.
         */
        private fun collectDependencyNamesRecursive(item: DlcItem?): List<String> {
            if (item == null) {
                return emptyList()
            }
            // The set both keeps discovery order and stops revisits, so dependency cycles cannot
            // loop forever.
            val result = LinkedHashSet<String>()
            val queue = ArrayDeque<String>()
            addDependencyNames(item.dependencies, result, queue)
            while (queue.isNotEmpty()) {
                val name = queue.poll()
                if (name.isNullOrBlank()) {
                    continue
                }
                val dep = DlcRuntimeState.getItemByIdentifier(name) ?: continue
                addDependencyNames(dep.dependencies, result, queue)
            }
            return ArrayList(result)
        }

        /**
         * An identifier is queued only the first time it is added to `result`, and blank names are
         * dropped.
         */
        private fun addDependencyNames(names: List<String>?, result: MutableSet<String>, queue: ArrayDeque<String>) {
            if (names.isNullOrEmpty()) {
                return
            }
            for (name in names) {
                // `result.add` returns false for a duplicate, which is what keeps each identifier
                // from being expanded twice.
                if (name.isBlank() || !result.add(name)) {
                    continue
                }
                queue.add(name)
            }
        }

        /**
         * Enables the targets, with the batch conflict, dependency and alarm prompts; true when
         * the conflict prompt took over.
         */
        @JvmStatic
        fun requestBatchEnable(targets: List<DlcItem>): Boolean {
            val conflicts = DlcRuntimeState.collectConflicts(targets)
            // With no conflicts, enabling continues at once.
            if (conflicts.lines.isEmpty()) {
                continueBatchEnable(targets)
                return false
            }
            // Every target named on either side of a conflict line is removed, so accepting the
            // prompt enables only the targets that do not clash.
            val filteredTargets = filterConflictTargets(targets, conflicts)
            showBatchConflictPrompt(conflicts.lines) { continueBatchEnable(filteredTargets) }
            return true
        }

        /**
         * Second stage of batch enabling: a missing-dependency prompt replaces everything after
         * it, and alarm items get one combined confirmation before all targets, not only the alarm
         * ones, are enabled.
         */
        private fun continueBatchEnable(targets: List<DlcItem>?) {
            if (targets.isNullOrEmpty()) {
                return
            }
            val deps = DlcRuntimeState.collectMissingDependencies(targets)
            if (deps.lines.isNotEmpty()) {
                val scopeLabel = Component.translatable("dlc_manager.scope.group")
                showBatchDependencyPrompt(deps.lines, deps.itemsToEnable, targets, scopeLabel)
                return
            }
            val alarmItems = targets.filter { it.isAlarm }
            if (alarmItems.isNotEmpty()) {
                showBatchAlarmPrompt(alarmItems) { enableItems(targets, true) }
            } else {
                enableItems(targets, true)
            }
        }

        /**
         * Compares the item's current flag with its baseline by id; a null item is checked as id
         * null and disabled.
         */
        private fun isDirty(item: DlcItem?): Boolean {
            return DlcRuntimeState.isBaselineDifferent(item?.id, item?.isEnabled ?: false)
        }

        /**
         * Non-`ButtonGeneric` buttons are left untouched, since only `ButtonGeneric` exposes
         * `displayString` here.
         */
        private fun updateToggleButtonLabel(button: ButtonBase, item: DlcItem?) {
            if (button is ButtonGeneric) {
                button.displayString = if (item?.isEnabled == true) "\u00a7a" + Component.translatable("dlc_manager.toggle.on").string else Component.translatable("dlc_manager.toggle.off").string
            }
        }

        /**
         * Alarm items must be confirmed first; only after that confirm does the normal conflict
         * and dependency check in `attemptEnable` run.
         */
        private fun requestEnable(item: DlcItem, button: ButtonBase) {
            if (item.isAlarm) {
                val returnScreen = Minecraft.getInstance().screen
                // The return screen is remembered before the alarm screen replaces it, so its
                // position can be restored.
                DlcReturnPositionHost.remember(returnScreen)
                val tip = resolveLocalized(item.tooltips)
                Minecraft.getInstance().setScreen(DlcAlarmConfirmScreen(returnScreen, tip) {
                    attemptEnable(item, button)
                    if (returnScreen is DlcMaLiLibScreen) {
                        returnScreen.refreshAfterStateChange()
                    }
                })
            } else {
                attemptEnable(item, button)
            }
        }

        /**
         * Conflicts are checked before dependencies; each prompt ends this call, and its confirm
         * callback continues the flow.
         */
        private fun attemptEnable(item: DlcItem, button: ButtonBase) {
            val conflicts = getConflicts(item)
            if (conflicts.items.isNotEmpty()) {
                showConflictPrompt(item, conflicts, button)
                return
            }
            val dependencies = getMissingDependencies(item)
            if (dependencies.names.isNotEmpty()) {
                showDependencyPrompt(item, dependencies, button)
                return
            }
            // The field and the override are set together, so the flag and the runtime state
            // agree.
            item.isEnabled = true
            DlcRuntimeState.setOverride(item.id, true)
            updateToggleButtonLabel(button, item)
            item.dirty = isDirty(item)
        }

        /**
         * Runs after the user agrees to turn conflicting items off. The loop stops as soon as no
         * enabled conflicts remain, or after 64 rounds, and then falls into the same dependency
         * check and enable as `attemptEnable`.
         */
        private fun continueEnableAfterConflictResolution(item: DlcItem, button: ButtonBase) {
            // Disabling conflicts can change the conflict set, so re-check a bounded number of times
            var guard = 0
            while (guard++ < 64) {
                val conflicts = getConflicts(item)
                if (conflicts.items.isEmpty()) {
                    break
                }
                disableItemsWithDependents(conflicts.items)
            }
            val dependencies = getMissingDependencies(item)
            if (dependencies.names.isNotEmpty()) {
                showDependencyPrompt(item, dependencies, button)
                return
            }
            item.isEnabled = true
            DlcRuntimeState.setOverride(item.id, true)
            updateToggleButtonLabel(button, item)
            item.dirty = isDirty(item)
        }

        /**
         * Same fallback as `getTooltipText` (client language, then "en_us", then first value), but
         * it returns "" instead of null so the alarm screen always gets a string.
         */
        private fun resolveLocalized(values: Map<String, String>?): String {
            if (values.isNullOrEmpty()) {
                return ""
            }
            val lang = Minecraft.getInstance().options.languageCode
            if (values.containsKey(lang)) {
                return values[lang] ?: ""
            }
            if (values.containsKey("en_us")) {
                return values["en_us"] ?: ""
            }
            return values.values.firstOrNull() ?: ""
        }

        /**
         * The confirm callback runs the action and then refreshes the remembered list screen, if
         * it is a `DlcMaLiLibScreen`.
         */
        private fun showBatchAlarmPrompt(alarmItems: List<DlcItem>, onConfirm: Runnable?) {
            val returnScreen = Minecraft.getInstance().screen
            DlcReturnPositionHost.remember(returnScreen)
            val tip = DlcConfirmUtil.buildBatchAlarmTip(alarmItems)
            Minecraft.getInstance().setScreen(DlcAlarmConfirmScreen(returnScreen, tip) {
                onConfirm?.run()
                if (returnScreen is DlcMaLiLibScreen) {
                    returnScreen.refreshAfterStateChange()
                }
            })
        }

        /**
         * Example: targets A, B, C and one conflict line A–X leave B and C. A target without an
         * identifier is kept, because its `let` yields null, not true. If no target has an
         * identifier, though, the result is empty before any conflict is looked at.
         */
        private fun filterConflictTargets(targets: List<DlcItem>?, conflicts: DlcRuntimeState.ConflictBatchResult?): List<DlcItem> {
            if (targets.isNullOrEmpty()) {
                return emptyList()
            }
            val targetIds = HashSet<String>()
            for (item in targets) {
                val identifier = item.identifier
                if (!identifier.isNullOrBlank()) {
                    targetIds.add(identifier)
                }
            }
            if (targetIds.isEmpty()) {
                return emptyList()
            }
            // Without conflict data, every target passes through unchanged.
            if (conflicts == null || conflicts.lines.isEmpty()) {
                return targets
            }
            val skipped = HashSet<String>()
            for (line in conflicts.lines) {
                val left = line.leftName
                val right = line.rightName
                if (targetIds.contains(left)) {
                    skipped.add(left)
                }
                if (targetIds.contains(right)) {
                    skipped.add(right)
                }
            }
            if (skipped.isEmpty()) {
                return targets
            }
            return targets.filter { it.identifier?.let { id -> skipped.contains(id) } != true }
        }

        /**
         * Names are deduplicated in first-seen order, while the items to enable are taken as
         * `collectMissingDependencies` returns them.
         */
        private fun getMissingDependencies(item: DlcItem): DependencyCheck {
            val result = DlcRuntimeState.collectMissingDependencies(listOf(item))
            if (result.lines.isEmpty()) {
                return DependencyCheck(emptyList(), emptyList())
            }
            val names = LinkedHashSet<String>()
            for (line in result.lines) {
                names.add(DlcDisplayNameUtil.resolveDisplayName(line.dependencyName))
            }
            return DependencyCheck(ArrayList(names), result.itemsToEnable)
        }

        /**
         * Collects the identifiers on both sides of each conflict line, except the item's own
         * identifier, then keeps only those that resolve to an item that is currently enabled.
         * Disabled conflicts need no action, so they are not shown.
         */
        private fun getConflicts(item: DlcItem?): ConflictCheck {
            if (item == null) {
                return ConflictCheck(emptyList(), emptyList())
            }
            val batch = DlcRuntimeState.collectConflicts(listOf(item))
            if (batch.lines.isEmpty()) {
                return ConflictCheck(emptyList(), emptyList())
            }
            val rootId = item.identifier
            val conflictIds = LinkedHashSet<String>()
            for (line in batch.lines) {
                val left = line.leftName
                val right = line.rightName
                // With a null root identifier, every non-blank name is kept, since nothing can be
                // excluded as the item itself.
                if (!left.isNullOrBlank() && (rootId == null || left != rootId)) {
                    conflictIds.add(left)
                }
                if (!right.isNullOrBlank() && (rootId == null || right != rootId)) {
                    conflictIds.add(right)
                }
            }
            val toDisable = ArrayList<DlcItem>()
            val names = ArrayList<String>()
            for (identifier in conflictIds) {
                if (identifier.isBlank()) {
                    continue
                }
                val conflictItem = DlcRuntimeState.getItemByIdentifier(identifier)
                if (conflictItem != null && conflictItem.isEnabled) {
                    toDisable.add(conflictItem)
                    names.add(DlcDisplayNameUtil.resolveDisplayName(identifier))
                }
            }
            return ConflictCheck(names, toDisable)
        }

        /**
         * Despite the name, it sets both the flag and the override to `enabled` for each item, so
         * it is used for disabling as well.
         */
        private fun enableItems(items: Collection<DlcItem>?, enabled: Boolean) {
            if (items.isNullOrEmpty()) {
                return
            }
            for (item in items) {
                item.isEnabled = enabled
                DlcRuntimeState.setOverride(item.id, enabled)
            }
        }

        /**
         * The set merges the dependent lists of all items, so an item reached from several roots
         * is disabled once. Hidden dependencies are worked out from that full set and disabled
         * afterward.
         */
        private fun disableItemsWithDependents(items: Collection<DlcItem>?) {
            if (items.isNullOrEmpty()) {
                return
            }
            val toDisable = LinkedHashSet<DlcItem>()
            for (item in items) {
                toDisable.addAll(DlcRuntimeState.collectDependentsRecursive(item))
            }
            enableItems(toDisable, false)
            val hiddenDeps = DlcRuntimeState.collectHiddenDependenciesToDisable(toDisable)
            enableItems(hiddenDeps, false)
        }

        /**
         * Keeps the list scroll position before leaving the screen. Declining only returns to the
         * list; accepting runs the skip-and-enable action and then refreshes.
         */
        private fun showBatchConflictPrompt(lines: List<DlcRuntimeState.ConflictLine>, onSkipConfirm: Runnable?) {
            val message = DlcConfirmUtil.buildConflictMessage(lines)
            val returnScreen = Minecraft.getInstance().screen
            if (returnScreen is DlcMaLiLibScreen) {
                returnScreen.rememberListScroll()
            }
            val title = Component.translatable("dlc_manager.batch.conflicts_title").withStyle(ChatFormatting.RED)
            Minecraft.getInstance().setScreen(
                ConfirmScreen({ accepted ->
                    Minecraft.getInstance().setScreen(returnScreen)
                    // The list screen is already restored before this point, so any prompt opened
                    // by `onSkipConfirm` stacks on top of it instead of being replaced.
                    if (!accepted) {
                        return@ConfirmScreen
                    }
                    onSkipConfirm?.run()
                    if (returnScreen is DlcMaLiLibScreen) {
                        returnScreen.refreshAfterStateChange()
                    }
                }, title, message, Component.translatable("dlc_manager.batch.conflicts_skip_enable"), DlcConfirmUtil.confirmNo())
            )
        }

        /**
         * On accept, the dependencies and targets are enabled together. Because newly added
         * dependencies can clash, conflicts are checked again on the combined list before anything
         * is enabled.
         */
        private fun showBatchDependencyPrompt(lines: List<DlcRuntimeState.DependencyLine>, depsToEnable: List<DlcItem>?, targets: List<DlcItem>?, scopeLabel: Component) {
            val message = DlcConfirmUtil.buildDependencyMessage(lines)
            val returnScreen = Minecraft.getInstance().screen
            if (returnScreen is DlcMaLiLibScreen) {
                returnScreen.rememberListScroll()
            }
            val title = Component.translatable("dlc_manager.batch.dependencies_title")
            val enableLabel = Component.translatable("dlc_manager.batch.enable_deps", scopeLabel)
            Minecraft.getInstance().setScreen(
                ConfirmScreen({ accepted ->
                    Minecraft.getInstance().setScreen(returnScreen)
                    if (!accepted) {
                        return@ConfirmScreen
                    }
                    // Dependencies come first in the list, and both parts are copied, so the
                    // caller's lists are not changed.
                    val planned = ArrayList<DlcItem>()
                    if (depsToEnable != null) {
                        planned.addAll(depsToEnable)
                    }
                    if (targets != null) {
                        planned.addAll(targets)
                    }
                    // When the combined set clashes, a second prompt appears; accepting it enables
                    // only the non-clashing part of the plan, and only if that part is not empty.
                    val conflicts = DlcRuntimeState.collectConflicts(planned)
                    if (conflicts.lines.isNotEmpty()) {
                        val filtered = filterConflictTargets(planned, conflicts)
                        showBatchConflictPrompt(conflicts.lines) {
                            if (filtered.isNotEmpty()) {
                                enableItems(filtered, true)
                            }
                            if (returnScreen is DlcMaLiLibScreen) {
                                returnScreen.refreshAfterStateChange()
                            }
                        }
                    } else {
                        enableItems(planned, true)
                        if (returnScreen is DlcMaLiLibScreen) {
                            returnScreen.refreshAfterStateChange()
                        }
                    }
                }, title, message, enableLabel, DlcConfirmUtil.confirmNo())
            )
        }

        /**
         * Accepting enables every listed dependency and then the item, all without re-checking
         * conflicts. Declining leaves everything unchanged.
         */
        private fun showDependencyPrompt(item: DlcItem, dependencies: DependencyCheck, button: ButtonBase) {
            if (dependencies.names.isEmpty()) {
                return
            }
            val returnScreen = Minecraft.getInstance().screen
            if (returnScreen is DlcMaLiLibScreen) {
                returnScreen.rememberListScroll()
            }
            val message = DlcConfirmUtil.buildDependencyPromptMessage(dependencies.names)
            Minecraft.getInstance().setScreen(
                ConfirmScreen({ accepted ->
                    Minecraft.getInstance().setScreen(returnScreen)
                    if (!accepted) {
                        return@ConfirmScreen
                    }
                    for (dep in dependencies.items) {
                        dep.isEnabled = true
                        DlcRuntimeState.setOverride(dep.id, true)
                    }
                    item.isEnabled = true
                    DlcRuntimeState.setOverride(item.id, true)
                    updateToggleButtonLabel(button, item)
                    if (returnScreen is DlcMaLiLibScreen) {
                        returnScreen.refreshAfterStateChange()
                    }
                }, Component.translatable("dlc_manager.title"), message, Component.translatable("dlc_manager.dependency.enable"), DlcConfirmUtil.confirmNo())
            )
        }

        /**
         * Accepting hands off to `continueEnableAfterConflictResolution`, which disables the
         * conflicts and may still stop at the dependency prompt.
         */
        private fun showConflictPrompt(item: DlcItem, conflicts: ConflictCheck, button: ButtonBase) {
            if (conflicts.items.isEmpty()) {
                return
            }
            val returnScreen = Minecraft.getInstance().screen
            if (returnScreen is DlcMaLiLibScreen) {
                returnScreen.rememberListScroll()
            }
            val message = DlcConfirmUtil.buildConflictPromptMessage(conflicts.names)
            Minecraft.getInstance().setScreen(
                ConfirmScreen({ accepted ->
                    Minecraft.getInstance().setScreen(returnScreen)
                    if (!accepted) {
                        return@ConfirmScreen
                    }
                    continueEnableAfterConflictResolution(item, button)
                    if (returnScreen is DlcMaLiLibScreen) {
                        returnScreen.refreshAfterStateChange()
                    }
                }, Component.translatable("dlc_manager.title"), message, Component.translatable("dlc_manager.conflict.resolve"), DlcConfirmUtil.confirmNo())
            )
        }

        private fun resolvePackId(repo: PackRepository?, fileName: String): String? {
            if (repo == null) {
                return null
            }
            val fileId = "file/" + fileName
            if (repo.isAvailable(fileId)) {
                return fileId
            }
            if (repo.isAvailable(fileName)) {
                return fileName
            }
            for (id in repo.availableIds) {
                if (id.endsWith("/" + fileName) || id.endsWith(fileName)) {
                    return id
                }
            }
            return null
        }
    }
}
