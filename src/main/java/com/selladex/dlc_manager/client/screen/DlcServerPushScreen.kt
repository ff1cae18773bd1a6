/*
 * Lets the player browse the game directory, tick single files or whole folders, and push the
 * chosen set to a server entry in overwrite or diff mode. The selection is kept as a set of
 * root-relative paths with forward slashes. Folder checkboxes are worked out from that set by
 * walking the folder once and caching its file list. Pushing goes through two confirmation
 * screens, then runs on a background future and reports back on the client thread with a toast,
 * while the pushing flag keeps the controls disabled.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.server.DlcServerConnection
import com.selladex.dlc_manager.client.server.DlcServerEntry
import com.selladex.dlc_manager.core.DlcPaths
import com.selladex.dlc_manager.platform.CrossPlatformRuntime
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sign
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.screens.ConfirmScreen
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

/**
 * parent is the screen Back returns to, and entry is passed unchanged to DlcServerConnection.push.
 */
class DlcServerPushScreen(
    private val parent: Screen?,
    private val entry: DlcServerEntry?
) : DlcScreenCompat.MouseScroll(Component.translatable("dlc_manager.server.push_title")) {
    companion object {
        /**
         * Pixel pitch of one list row, shared by render, the click hit test and scrollbar dragging
         * so that they all agree on which row sits where.
         */
        private const val LINE_HEIGHT = 10
        private const val CHECKBOX_SIZE = 8
        /**
         * Left edge of the drawn checkbox; mouseClicked accepts clicks from here up to x 24.
         */
        private const val CHECKBOX_X = 12
    }
    /**
     * Stored absolute and normalized so that the startsWith checks in openDirectory, goUp and
     * toRelative compare like with like; navigation can never leave this directory.
     */
    private val rootDir: Path = DlcPaths.gameDir().toAbsolutePath().normalize()
    private var currentDir: Path = rootDir

    private var modeButton: Button? = null
    private var pushButton: Button? = null
    private var backButton: Button? = null
    private var upButton: Button? = null
    private var clearButton: Button? = null

    private var overwriteMode = true
    private var pushing = false
    private var statusText: String? = null
    private var errorText: String? = null

    /**
     * Holds root-relative paths such as config/a.toml; insertion order is kept, so doPush sends
     * files in the order they were ticked.
     */
    private val selectedFiles = LinkedHashSet<String>()
    /**
     * Keyed by the folder path as listed and never cleared, so files added or removed on disk
     * after a folder's first walk are not reflected while this screen instance lives.
     */
    private val dirFilesCache = HashMap<Path, List<String>>()
    private var entries: List<FileEntry> = emptyList()
    /**
     * Index of the first visible row; scrolling only bounds it at zero, and render clamps the
     * upper end every frame.
     */
    private var scrollIndex = 0
    private var draggingScrollBar = false

    override fun init() {
        val buttonHeight = 20
        val bottomY = height - 28
        val modeWidth = 96
        val pushWidth = 96
        val backWidth = 96
        val gap = 6

        val modeLabel = Component.translatable("dlc_manager.server.push_mode")
        val modeLabelWidth = font.width(modeLabel)
        // The mode button sits just right of the label that render draws at x 20, so its x depends
        // on that label's rendered width.
        val modeX = 20 + modeLabelWidth + 6
        // Created with an empty message; updateLabels fills in the current mode text.
        val modeButton = Button.builder(Component.empty()) { toggleMode() }
            .bounds(modeX, bottomY, modeWidth, buttonHeight)
            .build()

        val rightMargin = 10
        // Back and Push are right-aligned: with width 400, backX is 294 and pushX is 192.
        val backX = width - rightMargin - backWidth
        val pushX = backX - gap - pushWidth
        val pushButton = Button.builder(Component.translatable("dlc_manager.server.push_start")) { confirmPush() }
            .bounds(pushX, bottomY, pushWidth, buttonHeight)
            .build()
        val backButton = Button.builder(Component.translatable("gui.back")) { Minecraft.getInstance().setScreen(parent) }
            .bounds(backX, bottomY, backWidth, buttonHeight)
            .build()

        val topButtonY = 56
        val upButton = Button.builder(Component.translatable("dlc_manager.server.push_up")) { goUp() }
            .bounds(20, topButtonY, 70, buttonHeight)
            .build()
        // The count of 0 is only a placeholder; updateLabels replaces it with the real selection
        // size.
        val clearButton = Button.builder(Component.translatable("dlc_manager.server.push_clear_selection", 0)) { clearSelection() }
            .bounds(width - 20 - 140, topButtonY, 140, buttonHeight)
            .build()

        this.modeButton = modeButton
        this.pushButton = pushButton
        this.backButton = backButton
        this.upButton = upButton
        this.clearButton = clearButton

        addRenderableWidget(modeButton)
        addRenderableWidget(pushButton)
        addRenderableWidget(backButton)
        addRenderableWidget(upButton)
        addRenderableWidget(clearButton)

        // Re-lists the current folder and resets the scroll to the top each time init runs; the
        // current folder and the selection themselves are kept.
        refreshEntries()
        updateLabels()
    }

    override fun render(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick)
        val centerX = width / 2
        guiGraphics.drawCenteredString(font, title, centerX, 20, 0xFFFFFF)

        val dirText = Component.translatable("dlc_manager.server.push_current_dir", getCurrentDirLabel())
        guiGraphics.drawString(font, dirText, 20, 36, 0xC8C8C8, false)
        if (selectedFiles.isNotEmpty()) {
            guiGraphics.drawString(
                font,
                Component.translatable("dlc_manager.server.push_selected_count", selectedFiles.size),
                20,
                48,
                0xC8C8C8,
                false
            )
        }
        if (!errorText.isNullOrBlank()) {
            guiGraphics.drawString(font, errorText, 20, 48, 0xE6E6E6, false)
        }

        val listTop = 80
        val listBottom = height - 60
        // With height 240 the list spans y 80 to 180, so (180 - 80) / 10 = 10 rows fit.
        val maxVisible = max(1, (listBottom - listTop) / LINE_HEIGHT)
        val total = entries.size
        // The scroll wheel only floors scrollIndex at zero, so it is capped here; 25 entries with
        // 10 visible gives a maximum of 15.
        val maxScroll = max(0, total - maxVisible)
        if (scrollIndex > maxScroll) {
            scrollIndex = maxScroll
        }

        val end = min(total, scrollIndex + maxVisible)
        for (i in scrollIndex until end) {
            val entry = entries[i]
            val y = listTop + (i - scrollIndex) * LINE_HEIGHT
            val state = getEntryState(entry)
            // Offset by one so the 8-pixel box sits centred in the 10-pixel row.
            drawCheckbox(guiGraphics, CHECKBOX_X, y + 1, CHECKBOX_SIZE, state)
            val color = if (entry.isDir) 0x66A8FF else 0xE6E6E6
            val label = if (entry.isDir) entry.name + "/" else entry.name
            guiGraphics.drawString(font, label, 26, y, color, false)
        }

        drawScrollBar(guiGraphics, listTop, listBottom, total, maxVisible)

        val modeLabel = Component.translatable("dlc_manager.server.push_mode")
        guiGraphics.drawString(font, modeLabel, 20, height - 23, 0xC8C8C8, false)
        if (pushing) {
            guiGraphics.drawCenteredString(font, statusText ?: "", centerX, height - 48, 0xC8C8C8)
        }

        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)
    }

    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (button == 0) {
            val listTop = 80
            val listBottom = height - 60
            val maxVisible = max(1, (listBottom - listTop) / LINE_HEIGHT)
            // Row under the cursor plus the scroll offset: mouseY 95 with scrollIndex 3 gives (95
            // - 80) / 10 = 1, so index 4.
            val index = ((mouseY - listTop) / LINE_HEIGHT).toInt() + scrollIndex
            // The upper bound rejects clicks in the leftover strip below the last full row, where
            // nothing is drawn.
            if (mouseY in listTop.toDouble()..listBottom.toDouble() && index in entries.indices && index < scrollIndex + maxVisible) {
                val entry = entries[index]
                // The clickable area reaches a bit past the drawn checkbox.
                val checkboxLeft = CHECKBOX_X.toDouble()
                val checkboxRight = 24.0
                if (mouseX in checkboxLeft..checkboxRight) {
                    toggleEntry(entry)
                    return true
                }
                // A click on a file row outside the checkbox, or on the scrollbar, does nothing
                // here and falls through to the scrollbar and super handling.
                if (entry.isDir && mouseX < width - 10) {
                    openDirectory(entry.path)
                    return true
                }
            }

            val barX = width - 10
            // Same 6-pixel column that drawScrollBar paints.
            if (mouseX in barX.toDouble()..(barX + 6).toDouble() && mouseY in listTop.toDouble()..listBottom.toDouble()) {
                draggingScrollBar = true
                updateScrollFromDrag(mouseY)
                return true
            }
        }
        return super.mouseClicked(mouseX, mouseY, button)
    }

    override fun mouseReleased(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (button == 0) {
            // Ends any drag on left release, wherever the cursor is.
            draggingScrollBar = false
        }
        return super.mouseReleased(mouseX, mouseY, button)
    }

    override fun mouseDragged(mouseX: Double, mouseY: Double, button: Int, dragX: Double, dragY: Double): Boolean {
        if (draggingScrollBar) {
            updateScrollFromDrag(mouseY)
            return true
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY)
    }

    override fun handleCompatibleMouseScrolled(mouseX: Double, mouseY: Double, deltaY: Double): Boolean =
        handleMouseScrolled(deltaY)

    private fun handleMouseScrolled(deltaY: Double): Boolean {
        if (deltaY != 0.0) {
            // Moves one row per wheel event whatever its magnitude; a positive delta scrolls up.
            scrollIndex = max(0, scrollIndex - deltaY.sign.toInt())
            return true
        }
        return false
    }

    private fun updateScrollFromDrag(mouseY: Double) {
        val listTop = 80
        val listBottom = height - 60
        val total = entries.size
        val visible = max(1, (listBottom - listTop) / LINE_HEIGHT)
        val maxScroll = max(0, total - visible)
        // When everything fits there is nothing to drag, and this also avoids dividing by a zero
        // bar travel below.
        if (maxScroll <= 0) {
            scrollIndex = 0
            return
        }
        // Puts the thumb centre under the cursor: a 100-pixel list with 10 visible of 40 entries
        // gives barHeight 25, travel 75 and maxScroll 30; mouseY 130 gives relY 130 - 80 - 12 =
        // 38, and 38 × 30 / 75 = 15.2 rounds to 15.
        val barHeight = max(10, (listBottom - listTop) * visible / total)
        val maxBarTravel = (listBottom - listTop) - barHeight
        var relY = mouseY.toInt() - listTop - barHeight / 2
        relY = max(0, min(maxBarTravel, relY))
        scrollIndex = (relY * (maxScroll.toDouble() / maxBarTravel)).roundToInt()
    }

    private fun toggleMode() {
        // The mode is locked while a push runs because doPush reads overwriteMode on the
        // background thread.
        if (pushing) {
            return
        }
        overwriteMode = !overwriteMode
        updateLabels()
    }

    private fun updateLabels() {
        modeButton?.let {
            val label = if (overwriteMode) {
                Component.translatable("dlc_manager.server.push_mode_overwrite")
            } else {
                Component.translatable("dlc_manager.server.push_mode_diff")
            }
            it.message = label
            // Every control that could change the push or leave the screen is disabled while
            // pushing is set.
            it.active = !pushing
        }
        pushButton?.active = !pushing
        backButton?.active = !pushing
        clearButton?.let {
            it.message = Component.translatable("dlc_manager.server.push_clear_selection", selectedFiles.size)
            it.active = !pushing && selectedFiles.isNotEmpty()
        }
        // Up is disabled at the root, matching the guard in goUp.
        upButton?.active = !pushing && currentDir != rootDir
    }

    private fun confirmPush() {
        // An empty selection only shows a toast and never opens a confirmation.
        if (selectedFiles.isEmpty()) {
            DlcScreenCompat.addOrUpdatePeriodicNotification(
                Minecraft.getInstance().toasts,
                Component.translatable("dlc_manager.server.push_no_selection"),
                Component.empty()
            )
            return
        }
        val title = Component.translatable("dlc_manager.server.push_title")
        val message = Component.translatable(
            "dlc_manager.server.push_confirm",
            buildTargetLabel(),
            getModeLabel()
        )
        // First confirmation. Cancelling returns to this screen, and accepting opens the second
        // confirmation.
        Minecraft.getInstance().setScreen(ConfirmScreen({ ok ->
            if (ok) {
                confirmPushAgain()
            } else {
                Minecraft.getInstance().setScreen(this)
            }
        }, title, message, DlcConfirmUtil.confirmYes(), DlcConfirmUtil.confirmNo()))
    }

    private fun confirmPushAgain() {
        val title = Component.translatable("dlc_manager.server.push_title")
        val message = Component.translatable("dlc_manager.server.push_confirm_again")
        Minecraft.getInstance().setScreen(ConfirmScreen({ ok ->
            Minecraft.getInstance().setScreen(this)
            if (ok) startPush()
        }, title, message, DlcConfirmUtil.confirmYes(), DlcConfirmUtil.confirmNo()))
    }

    private fun startPush() {
        if (pushing) {
            return
        }
        // Set before the async work starts, so a repeated call returns early at the guard above.
        pushing = true
        statusText = Component.translatable("dlc_manager.server.pushing").string
        updateLabels()

        // doPush catches its own exceptions, so ok is normally true or false; the ok == true test
        // also treats a null from a failed future as failure. The result handling is posted to the
        // client thread with execute because it touches screen state and toasts.
        CompletableFuture.supplyAsync { doPush() }.whenComplete { ok, _ ->
            Minecraft.getInstance().execute {
                pushing = false
                if (ok == true) {
                    DlcScreenCompat.addOrUpdatePeriodicNotification(
                        Minecraft.getInstance().toasts,
                        Component.translatable("dlc_manager.server.push_success"),
                        Component.empty()
                    )
                } else {
                    DlcScreenCompat.addOrUpdatePeriodicNotification(
                        Minecraft.getInstance().toasts,
                        Component.translatable("dlc_manager.server.push_failed"),
                        Component.empty()
                    )
                }
                updateLabels()
            }
        }
    }

    private fun doPush(): Boolean {
        return try {
            // Works from a copied list rather than the live set.
            val files = ArrayList(selectedFiles)
            if (files.isEmpty()) {
                return false
            }
            DlcServerConnection.push(
                entry,
                20000,
                emptyList(),
                files,
                if (overwriteMode) "overwrite" else "diff",
                CrossPlatformRuntime.playerName(),
                CrossPlatformRuntime.playerUuid()
            )
        } catch (e: Exception) {
            // Any exception during the push counts as failure and is shown as the failure toast.
            false
        }
    }

    private fun buildTargetLabel(): String {
        // Reuses the selected-count text as the target description in the first confirmation
        // message.
        return Component.translatable("dlc_manager.server.push_selected_count", selectedFiles.size).string
    }

    private fun getModeLabel(): String {
        return if (overwriteMode) {
            Component.translatable("dlc_manager.server.push_mode_overwrite").string
        } else {
            Component.translatable("dlc_manager.server.push_mode_diff").string
        }
    }

    private fun refreshEntries() {
        entries = listEntries(currentDir)
        scrollIndex = 0
        updateLabels()
    }

    private fun listEntries(dir: Path?): List<FileEntry> {
        // A folder that is missing or is not a directory lists as empty.
        if (dir == null || !Files.isDirectory(dir)) {
            return emptyList()
        }
        val items = ArrayList<FileEntry>()
        try {
            Files.newDirectoryStream(dir).use { stream ->
                for (path in stream) {
                    val isDir = Files.isDirectory(path)
                    // fileName is null only for a root path, so the full path string is shown
                    // instead.
                    val name = path.fileName?.toString() ?: path.toString()
                    items.add(FileEntry(path, name, isDir))
                }
            }
        } catch (_: Exception) {
        }
        // Folders come first because false sorts before true, then names follow
        // case-insensitively: b/ comes before A.txt and c.txt.
        items.sortWith(compareBy({ !it.isDir }, { it.name.lowercase() }))
        return items
    }

    private fun openDirectory(dir: Path?) {
        if (dir == null) {
            return
        }
        // Normalizing first resolves any .. segments before the containment check.
        val normalized = dir.toAbsolutePath().normalize()
        if (!normalized.startsWith(rootDir) || !Files.isDirectory(normalized)) {
            return
        }
        currentDir = normalized
        refreshEntries()
    }

    private fun goUp() {
        if (currentDir == rootDir) {
            return
        }
        val parentDir = currentDir.parent
        // Climbs one level only while the result is still inside rootDir.
        if (parentDir != null && parentDir.startsWith(rootDir)) {
            currentDir = parentDir
            refreshEntries()
        }
    }

    private fun getEntryState(entry: FileEntry?): SelectionState {
        if (entry == null) {
            return SelectionState.NONE
        }
        // A file is checked only when its own relative path is in the selection.
        if (!entry.isDir) {
            val rel = toRelative(entry.path)
            return if (rel != null && selectedFiles.contains(rel)) SelectionState.ALL else SelectionState.NONE
        }
        val files = getDirFiles(entry.path)
        // Empty folders always show unchecked, and toggleEntry ignores them.
        if (files.isEmpty()) {
            return SelectionState.NONE
        }
        var any = false
        var missing = false
        for (file in files) {
            if (selectedFiles.contains(file)) {
                any = true
            } else {
                missing = true
            }
            // Stops as soon as both a selected and an unselected file have been seen.
            if (any && missing) {
                return SelectionState.PARTIAL
            }
        }
        // Reaching the end means either every file matched (ALL) or none did (NONE).
        return if (any) SelectionState.ALL else SelectionState.NONE
    }

    private fun toggleEntry(entry: FileEntry) {
        if (!entry.isDir) {
            val rel = toRelative(entry.path)
            if (rel.isNullOrBlank()) {
                return
            }
            // add returns false when the path is already present, which turns the same click into
            // a removal.
            if (!selectedFiles.add(rel)) {
                selectedFiles.remove(rel)
            }
            updateLabels()
            return
        }

        val files = getDirFiles(entry.path)
        if (files.isEmpty()) {
            return
        }
        // If every file under the folder is selected the click clears them all; a partial or empty
        // selection is filled in completely.
        var allSelected = true
        for (file in files) {
            if (!selectedFiles.contains(file)) {
                allSelected = false
                break
            }
        }
        if (allSelected) {
            // Converted to a set so each removal lookup is a hash check rather than a list scan.
            selectedFiles.removeAll(files.toSet())
        } else {
            selectedFiles.addAll(files)
        }
        updateLabels()
    }

    private fun getDirFiles(dir: Path?): List<String> {
        if (dir == null) {
            return emptyList()
        }
        dirFilesCache[dir]?.let {
            return it
        }
        val files = ArrayList<String>()
        try {
            // Files.walk descends into nested folders, and only regular files are kept, so folders
            // never enter the selection themselves.
            Files.walk(dir).use { stream ->
                stream.filter { Files.isRegularFile(it) }.forEach { path ->
                    val rel = toRelative(path)
                    if (!rel.isNullOrBlank()) {
                        files.add(rel)
                    }
                }
            }
        } catch (_: Exception) {
        }
        // The list is cached even when a walk error stopped it early, so a partial result stays
        // for later calls.
        dirFilesCache[dir] = files
        return files
    }

    private fun toRelative(path: Path?): String? {
        if (path == null) {
            return null
        }
        // With rootDir /game, /game/config/a.toml becomes config/a.toml, and backslashes are
        // turned into forward slashes below.
        val normalized = path.toAbsolutePath().normalize()
        if (!normalized.startsWith(rootDir)) {
            return null
        }
        val rel = rootDir.relativize(normalized).toString()
        // rootDir itself gives a blank relative path and is rejected.
        if (rel.isBlank()) {
            return null
        }
        return rel.replace('\\', '/')
    }

    private fun clearSelection() {
        selectedFiles.clear()
        updateLabels()
    }

    private fun getCurrentDirLabel(): String {
        if (currentDir == rootDir) {
            return "/"
        }
        // A subfolder is shown rooted at slash, for example /config/sub.
        val rel = rootDir.relativize(currentDir).toString().replace('\\', '/')
        return "/$rel"
    }

    private fun drawCheckbox(guiGraphics: GuiGraphics, x: Int, y: Int, size: Int, state: SelectionState) {
        val checked = state == SelectionState.ALL
        // Fully selected entries get a green border and fill; others keep a grey border, and
        // PARTIAL adds a grey horizontal bar.
        val border = if (checked) 0xFF66FF66.toInt() else 0xFF777777.toInt()
        guiGraphics.fill(x, y, x + size, y + size, border)
        guiGraphics.fill(x + 1, y + 1, x + size - 1, y + size - 1, 0xFF000000.toInt())
        if (checked) {
            guiGraphics.fill(x + 2, y + 2, x + size - 2, y + size - 2, 0xFF66FF66.toInt())
        } else if (state == SelectionState.PARTIAL) {
            // With y 100 and size 8, mid is 104 and the bar spans y 103 to 105.
            val mid = y + size / 2
            guiGraphics.fill(x + 2, mid - 1, x + size - 2, mid + 1, 0xFFBBBBBB.toInt())
        }
    }

    private fun drawScrollBar(guiGraphics: GuiGraphics, top: Int, bottom: Int, total: Int, visible: Int) {
        // No bar is drawn when every entry fits, matching the early return in
        // updateScrollFromDrag.
        if (total <= visible) {
            return
        }
        val barHeight = max(10, (bottom - top) * visible / total)
        val barX = width - 10
        val maxScroll = total - visible
        // Same mapping as the drag, run in reverse: a 100-pixel list, barHeight 25, maxScroll 30
        // and scrollIndex 15 give top + 75 × 15 / 30 = top + 37; max(1, …) guards the division.
        val barY = top + (bottom - top - barHeight) * scrollIndex / max(1, maxScroll)
        guiGraphics.fill(barX, top, barX + 6, bottom, 0xFF2B2B2B.toInt())
        guiGraphics.fill(barX, barY, barX + 6, barY + barHeight, 0xFFCCCCCC.toInt())
    }

    private enum class SelectionState {
        NONE,
        PARTIAL,
        ALL
    }

    /**
     * path is taken as listed from the directory stream; name is used for display and sorting.
     */
    private class FileEntry(
        val path: Path,
        val name: String,
        val isDir: Boolean
    )
}
