/*
 * Lists the required entries loaded by DlcRequiredManager, each with a download or uninstall
 * button, plus Apply All and Back buttons. A row can be installed on its own, every visible entry
 * can be installed together with its dependencies, or an entry can be uninstalled along with
 * related entries that are still wanted. Installs run on a shared pool of three daemon threads.
 * Each worker writes progress and outcome into a volatile InstallState, render reads it every
 * frame to draw progress bars, and follow-up UI work goes back to the game thread through
 * Minecraft.execute. Whether an entry is applied comes from files on disk, while labels and
 * buttons follow the desired state kept in DlcRequiredRuntimeState. init must run before render
 * because it fills the entry lists, notice lines and buttons.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.core.DlcTextFormatter
import com.selladex.dlc_manager.client.download.DlcDownloadCandidate
import com.selladex.dlc_manager.client.download.DlcDownloadService
import com.selladex.dlc_manager.client.download.DlcDownloadUtil
import com.selladex.dlc_manager.client.required.DlcRequiredEntry
import com.selladex.dlc_manager.client.required.DlcRequiredManager
import com.selladex.dlc_manager.client.required.DlcRequiredNotice
import com.selladex.dlc_manager.client.required.DlcRequiredRuntime
import com.selladex.dlc_manager.client.required.DlcRequiredRuntimeState
import com.selladex.dlc_manager.core.DlcDcFormatUtil
import net.minecraft.ChatFormatting
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.screens.ConfirmScreen
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.ArrayDeque
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * The Back button passes parent to setScreen as it is, so a null parent closes the screen instead
 * of returning to one.
 */
class DlcRequiredManagerScreen(private val parent: Screen?) :
    DlcScreenCompat.MouseScroll(Component.translatable("dlc_manager.required.manage_title")) {
    /**
     * Holds every loaded entry, hidden and out-of-list ones included, so dependency maps and
     * hidden-entry cleanup see the whole set; visibleEntries is the shown subset in load order.
     */
    private val allEntries = mutableListOf<DlcRequiredEntry>()
    private val visibleEntries = mutableListOf<DlcRequiredEntry>()
    /**
     * Maps each non-blank identifier to the first entry that carries it (putIfAbsent), so a later
     * entry with a duplicate id is never reached through lookups.
     */
    private val index = HashMap<String, DlcRequiredEntry>()
    /**
     * Read as identifier to the ids of entries that depend on it; replaced on each rebuildEntries.
     */
    private var dependents: Map<String, Set<String>> = HashMap()
    /**
     * Concurrent because workers mutate these states while the game thread reads them; an entry's
     * state is created on its first install and kept afterwards with running false.
     */
    private val installStates = ConcurrentHashMap<String, InstallState>()

    private var applyAllButton: Button? = null
    private var backButton: Button? = null
    /**
     * Keyed by identifier; entries with a blank identifier get no button.
     */
    private val entryButtons = HashMap<String, Button>()
    /**
     * Set on the game thread and cleared on a worker thread, hence volatile; it blocks a second
     * Apply All while a batch runs.
     */
    @Volatile
    private var batchInstalling = false
    /**
     * The one state object shared by every Apply All run; applyAll resets its fields before each
     * batch.
     */
    private val batchState = InstallState()
    private var noticeLines: List<String> = emptyList()

    /**
     * Index of the first visible row; render and the scroll handler both clamp it to 0..maxScroll.
     */
    private var scrollIndex = 0

    override fun init() {
        // Runs first because buildEntryButtons and updateApplyAllAvailability read visibleEntries;
        // it also calls autoCleanupHidden, so opening or resizing the screen can delete files.
        rebuildEntries()
        noticeLines = splitLines(DlcRequiredNotice.load().resolveManageDesc())
        val buttonWidth = 140
        val buttonHeight = 20
        // Both buttons sit 40 pixels above the bottom edge with a 12-pixel gap around the center;
        // at width 400 Apply All spans x 54..194 and Back spans 206..346.
        val baseY = height - 40

        applyAllButton = Button.builder(Component.translatable("dlc_manager.required.apply_all")) { applyAll() }
            .bounds(width / 2 - buttonWidth - 6, baseY, buttonWidth, buttonHeight)
            .build()

        backButton = Button.builder(Component.translatable("dlc_manager.back")) { handleBack() }
            .bounds(width / 2 + 6, baseY, buttonWidth, buttonHeight)
            .build()

        addRenderableWidget(applyAllButton!!)
        addRenderableWidget(backButton!!)

        // Entry buttons are built after the bottom buttons, and updateApplyAllAvailability needs
        // applyAllButton to be set already.
        buildEntryButtons()
        updateApplyAllAvailability()
    }

    override fun render(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick)
        val centerX = width / 2
        var currentY = 20

        guiGraphics.drawCenteredString(font, title, centerX, currentY, 0xFFFFFF)
        currentY += 18

        for (line in getManageDescLines()) {
            guiGraphics.drawCenteredString(font, line, centerX, currentY, 0xC8C8C8)
            currentY += font.lineHeight + 2
        }
        currentY += 10

        // Layout example: height 240, two notice lines and a 9-pixel font give listTop
        // 20+18+2*11+10 = 70 and listBottom 170, so maxVisible = 100/18 = 5; with 12 entries
        // maxScroll is 7.
        val listTop = currentY
        val listBottom = height - 70
        val lineHeight = 18
        val maxVisible = max(1, (listBottom - listTop) / lineHeight)
        val totalLines = visibleEntries.size
        val maxScroll = max(0, totalLines - maxVisible)
        // Clamped again here because the list can shrink or the window can get shorter after the
        // user has scrolled.
        if (scrollIndex > maxScroll) {
            scrollIndex = maxScroll
        }

        var y = listTop
        for (i in visibleEntries.indices) {
            val entry = visibleEntries[i]
            val id = entry.identifier
            val button = entryButtons[id]
            // Rows outside the scroll window hide their button, so it is neither drawn nor
            // clickable.
            val visible = i >= scrollIndex && i < scrollIndex + maxVisible
            if (!visible) {
                button?.visible = false
                continue
            }

            button?.let {
                it.visible = true
                // Buttons are created at y 0 and placed here on every frame, 2 pixels above the
                // row text so the 16-pixel button sits inside the 18-pixel row.
                it.y = y - 2
            }

            val label = buildEntryLabel(entry)
            guiGraphics.drawString(font, label, 20, y, 0xE6E6E6, false)

            if (isMouseOverRow(mouseX, mouseY, y, lineHeight) && !isMouseOverButton(button, mouseX, mouseY)) {
                renderTooltip(guiGraphics, entry, mouseX, mouseY)
            }

            y += lineHeight
        }

        drawScrollBar(guiGraphics, listTop, listBottom, totalLines, maxVisible, maxScroll)

        // Widgets draw after the rows, and the overlays draw last so progress bars cover running
        // buttons, whose labels were blanked.
        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)
        renderInstallOverlays(guiGraphics)
    }

    override fun handleCompatibleMouseScrolled(mouseX: Double, mouseY: Double, deltaY: Double): Boolean {
        return handleMouseScrolled(mouseX, mouseY, deltaY)
    }

    /**
     * Rebuilds the same geometry as render through getListTop, so the two must stay in step. Each
     * event moves exactly one row whatever the delta's size, and a positive delta scrolls up.
     * Returning false when everything fits lets the event pass on.
     */
    private fun handleMouseScrolled(mouseX: Double, mouseY: Double, delta: Double): Boolean {
        val listTop = getListTop()
        val listBottom = height - 70
        val lineHeight = 18
        val maxVisible = max(1, (listBottom - listTop) / lineHeight)
        val totalLines = visibleEntries.size
        val maxScroll = max(0, totalLines - maxVisible)
        if (maxScroll <= 0) return false
        val step = if (delta > 0) -1 else 1
        scrollIndex = max(0, min(maxScroll, scrollIndex + step))
        return true
    }

    /**
     * Widgets are cleared, so the stale buttons in entryButtons must go too; installStates is
     * kept, so running installs still show progress after init rebuilds the buttons.
     */
    override fun resize(minecraft: Minecraft, width: Int, height: Int) {
        super.resize(minecraft, width, height)
        clearWidgets()
        entryButtons.clear()
        init()
    }

    private fun rebuildEntries() {
        allEntries.clear()
        // The list is reloaded on every init, so state held on old entry objects, such as
        // resolvedFileName set during an install, is dropped on resize.
        allEntries += DlcRequiredManager.loadAllEntries()
        index.clear()
        for (entry in allEntries) {
            val id = entry.identifier
            if (id.isNotBlank()) {
                index.putIfAbsent(id, entry)
            }
        }
        dependents = DlcRequiredManager.buildDependents(allEntries)

        visibleEntries.clear()
        for (entry in allEntries) {
            // A row is shown only when its entry is not hidden and isInList is true.
            if (!entry.isHidden && entry.isInList) {
                visibleEntries += entry
            }
        }

        autoCleanupHidden()
    }

    // Uninstalls hidden entries that are still applied and that no other entry depends on.
    private fun autoCleanupHidden() {
        for (entry in allEntries) {
            // An entry skips cleanup as soon as its id is a key in dependents, whether or not the
            // dependent entry is itself installed.
            if (!entry.isHidden || !entry.isInList) continue
            val id = entry.identifier
            if (dependents.containsKey(id)) continue
            if (!isApplied(entry)) continue
            uninstallEntry(entry)
            DlcRequiredRuntimeState.setOverride(id, false)
        }
    }

    /**
     * Each label is fixed when the button is built; updateEntryButtons refreshes it after installs
     * and uninstalls.
     */
    private fun buildEntryButtons() {
        val buttonWidth = 72
        val buttonHeight = 16
        val buttonX = width - 20 - buttonWidth
        for (entry in visibleEntries) {
            val id = entry.identifier
            if (id.isBlank()) continue

            val label = getEntryButtonLabel(entry)
            val button = Button.builder(Component.literal(label)) { onEntryAction(entry) }
                .bounds(buttonX, 0, buttonWidth, buttonHeight)
                .build()
            entryButtons[id] = button
            addRenderableWidget(button)
        }
    }

    /**
     * Toggles on the desired state. A desired entry is uninstalled at once on the game thread. Any
     * other entry starts a background install without a restart prompt. A click while that entry's
     * install runs is ignored.
     */
    private fun onEntryAction(entry: DlcRequiredEntry?) {
        if (entry == null) return
        val state = installStates[entry.identifier]
        if (state != null && state.running) return

        val desired = getDesiredState(entry)
        if (desired) {
            uninstallEntry(entry)
            DlcRequiredRuntimeState.setOverride(entry.identifier, false)
            updateEntryButtons()
            return
        }

        startInstall(entry, false)
    }

    private fun applyAll() {
        if (batchInstalling) return
        // Dependency targets are collected on the game thread before submitting, so the worker
        // only installs a fixed list.
        val targets = DlcRequiredManager.collectDependencies(visibleEntries)
        if (targets.isEmpty()) {
            showRequiredErrorToast("no_installable_entries")
            return
        }
        batchInstalling = true
        applyAllButton?.active = false
        // The label is blanked because renderInstallOverlays draws the percentage over this button
        // while batchState.running is true.
        applyAllButton?.message = Component.literal("")
        batchState.running = true
        batchState.done = false
        batchState.failed = false
        batchState.progress = 0f
        batchState.error = null
        // The worker catches any Exception into batchState, so a failed download or copy ends the
        // batch with a toast instead of an uncaught error.
        INSTALL_EXECUTOR.submit {
            var didApply = false
            try {
                didApply = installEntries(targets, batchState)
            } catch (ex: Exception) {
                batchState.failed = true
                batchState.error = ex.message
            }
            // The flags are cleared before posting to the game thread, so
            // updateApplyAllAvailability there sees the batch as finished and can re-enable the
            // button.
            batchInstalling = false
            batchState.running = false
            batchState.done = true
            // A restart is offered when this batch copied at least one file, or when the runtime
            // state already holds pending changes even though nothing new was copied.
            val shouldPrompt = didApply || DlcRequiredRuntimeState.hasPendingChanges()
            val minecraft = Minecraft.getInstance()
            minecraft.execute {
                updateApplyAllAvailability()
                updateEntryButtons()
                // A failure shows a toast and suppresses the restart prompt.
                if (batchState.failed) {
                    showRequiredErrorToast(batchState.error)
                } else if (shouldPrompt) {
                    minecraft.setScreen(
                        ConfirmScreen(
                            { confirm ->
                                if (confirm) {
                                    // Confirming stops the client; declining closes all screens,
                                    // unlike a single install, which returns to this screen.
                                    minecraft.stop()
                                } else {
                                    minecraft.setScreen(null)
                                }
                            },
                            Component.translatable("dlc_manager.title"),
                            Component.translatable("dlc_manager.required.restart_prompt"),
                            Component.translatable("dlc_manager.restart_now"),
                            Component.translatable("dlc_manager.restart_later")
                        )
                    )
                }
            }
        }
    }

    private fun handleBack() {
        Minecraft.getInstance().setScreen(parent)
    }

    /**
     * The file-based applied flag is passed to both getBaseline and getDesired; the getBaseline
     * result is not used here, and getDesired decides the returned value.
     */
    private fun getDesiredState(entry: DlcRequiredEntry): Boolean {
        val applied = isApplied(entry)
        DlcRequiredRuntimeState.getBaseline(entry.identifier, applied)
        return DlcRequiredRuntimeState.getDesired(entry.identifier, applied)
    }

    /**
     * An entry with no applied targets counts as applied. Otherwise every target must exist. An
     * unresolved file name makes resolveTarget return null, so a directory target then reads as
     * not applied. Example: two targets with one file missing gives false.
     */
    private fun isApplied(entry: DlcRequiredEntry?): Boolean {
        if (entry == null) return false
        val targets = entry.resolveAppliedTargets()
        if (targets.isEmpty()) return true
        val fileName = resolveAppliedFileName(entry, targets)
        for (targetDir in targets) {
            val target = resolveTarget(targetDir, fileName)
            if (target == null || !Files.exists(target)) {
                return false
            }
        }
        return true
    }

    /**
     * Tries in order: requiredFileName, then resolvedFileName if that file exists in the required
     * directory and is not a config file, then the first baseName.* match there that is neither
     * the config path nor a dc name. If nothing is found it returns resolvedFileName, which may be
     * null or name a missing file.
     */
    private fun resolveExistingFileName(entry: DlcRequiredEntry): String? {
        val fileName = entry.requiredFileName
        if (!fileName.isNullOrBlank()) {
            return fileName
        }

        val resolved = entry.resolvedFileName
        if (!resolved.isNullOrBlank()) {
            val target = entry.resolveRequiredPath(resolved)
            if (target != null && Files.exists(target) && !isConfigFile(entry, target)) {
                return resolved
            }
        }

        val baseName = entry.baseName
        val requiredDir = entry.requiredDir
        if (requiredDir == null || baseName.isBlank()) {
            return resolved
        }

        try {
            // The glob matches any extension, so with baseName foo both foo.jar and foo.zip
            // qualify, and the first one listed wins in directory order.
            Files.newDirectoryStream(requiredDir, "$baseName.*").use { stream ->
                for (candidate in stream) {
                    if (isConfigFile(entry, candidate)) continue
                    val name = candidate.fileName?.toString() ?: ""
                    if (DlcDcFormatUtil.isDcName(name)) continue
                    return name
                }
            }
        } catch (_: IOException) {
            // A listing failure falls back to resolvedFileName instead of failing the install.
            return resolved
        }

        return resolved
    }

    /**
     * Only ids known in index whose entry is still desired are touched. For each one, the files
     * are deleted, the entry is marked as user-removed and its override is set to false.
     */
    private fun uninstallEntry(root: DlcRequiredEntry?) {
        val removeIds = collectUninstallTargets(root)
        for (id in removeIds) {
            val entry = index[id]
            if (entry == null || !getDesiredState(entry)) continue
            DlcRequiredRuntimeState.getBaseline(id, isApplied(entry))
            removeEntryFiles(entry)
            DlcRequiredManager.updateUserRemoved(entry, true)
            DlcRequiredRuntimeState.setOverride(id, false)
        }
    }

    /**
     * Breadth-first walk from the root. It goes down into dependencies that are desired and not
     * needed by any desired entry outside the set, and up into desired dependents, which would
     * lose something they need. Example: A and C depend on B; removing A keeps B because C still
     * wants it, while removing B also queues A and C.
     */
    private fun collectUninstallTargets(root: DlcRequiredEntry?): Set<String> {
        val remove = HashSet<String>()
        if (root == null) return remove

        // The dependents map is rebuilt from allEntries here instead of reusing the field.
        val dependentsMap = DlcRequiredManager.buildDependents(allEntries)
        val queue = ArrayDeque<String>()
        queue.add(root.identifier)

        while (queue.isNotEmpty()) {
            val id = queue.poll()
            // A failed add means the id was already visited, which also stops cycles.
            if (!remove.add(id)) continue
            val entry = index[id] ?: continue

            for (dep in entry.dependencies) {
                val depId = dep?.identifier
                if (depId.isNullOrBlank()) continue
                val depEntry = index[depId]
                // A known dependency that is not desired is left out; an id missing from index is
                // still queued, but the walk and uninstallEntry both skip it.
                if (depEntry != null && !getDesiredState(depEntry)) continue
                if (hasOtherDependents(depId, remove, dependentsMap)) continue
                queue.add(depId)
            }

            val ups = dependentsMap[id]
            if (ups != null) {
                for (up in ups) {
                    if (remove.contains(up)) continue
                    val upEntry = index[up]
                    if (upEntry != null && !getDesiredState(upEntry)) continue
                    queue.add(up)
                }
            }
        }

        return remove
    }

    /**
     * True when some entry depending on id lies outside the removal set and is still desired;
     * dependents missing from index do not count.
     */
    private fun hasOtherDependents(
        id: String,
        removing: Set<String>,
        dependentsMap: Map<String, Set<String>>
    ): Boolean {
        val deps = dependentsMap[id]
        if (deps == null || deps.isEmpty()) return false
        for (dep in deps) {
            if (removing.contains(dep)) continue
            val entry = index[dep]
            if (entry != null && getDesiredState(entry)) return true
        }
        return false
    }

    /**
     * A file target is deleted directly, and a directory target is joined with the applied file
     * name. Directory targets are skipped when no name resolves. Delete errors are ignored, so a
     * locked file stays.
     */
    private fun removeEntryFiles(entry: DlcRequiredEntry?) {
        if (entry == null) return

        val targets = entry.resolveAppliedTargets()
        if (targets.isEmpty()) return
        val fileName = resolveAppliedFileName(entry, targets)
        for (targetDir in entry.resolveAppliedTargets()) {
            var target = targetDir
            if (!DlcRequiredRuntime.isFileTarget(targetDir)) {
                target = resolveTarget(targetDir, fileName) ?: continue
            }
            try {
                Files.deleteIfExists(target)
            } catch (_: IOException) {
            }
        }
    }

    /**
     * Both the entry's config path and any dc-named file count as config files.
     */
    private fun isConfigFile(entry: DlcRequiredEntry?, path: Path?): Boolean {
        if (entry == null || path == null) return false
        if (path == entry.configPath) return true
        val name = path.fileName?.toString() ?: ""
        return DlcDcFormatUtil.isDcName(name)
    }

    /**
     * Tries the stored resolvedFileName, then the name of the first file-type target, then the
     * first non-dc baseName.* match in any existing target directory; returns null if all fail or
     * listing throws.
     */
    private fun resolveAppliedFileName(entry: DlcRequiredEntry?, targets: List<Path>?): String? {
        if (entry == null) return null

        val fileName = entry.resolvedFileName
        if (!fileName.isNullOrBlank()) {
            return fileName
        }

        if (targets != null) {
            for (targetDir in targets) {
                if (DlcRequiredRuntime.isFileTarget(targetDir)) {
                    return targetDir.fileName.toString()
                }
            }
        }

        val baseName = entry.baseName
        if (baseName.isBlank() || targets == null) return null
        for (targetDir in targets) {
            if (!Files.isDirectory(targetDir)) continue
            try {
                Files.newDirectoryStream(targetDir, "$baseName.*").use { stream ->
                    for (candidate in stream) {
                        val name = candidate.fileName?.toString() ?: ""
                        if (DlcDcFormatUtil.isDcName(name)) continue
                        return name
                    }
                }
            } catch (_: IOException) {
            }
        }
        return null
    }

    /**
     * A file target is used as is; a directory target needs a non-blank fileName, otherwise null.
     */
    private fun resolveTarget(targetDir: Path?, fileName: String?): Path? {
        if (targetDir == null || fileName.isNullOrBlank()) return null
        if (DlcRequiredRuntime.isFileTarget(targetDir)) return targetDir
        return targetDir.resolve(fileName)
    }

    /**
     * Green marks a desired entry, and italic plus the restart suffix marks a pending one; a
     * desired and pending entry is green italic with the suffix.
     */
    private fun buildEntryLabel(entry: DlcRequiredEntry): Component {
        val name = entry.resolveDisplayName()
        val applied = getDesiredState(entry)
        val baseline = DlcRequiredRuntimeState.getBaseline(entry.identifier, applied)
        val pending = DlcRequiredRuntimeState.isPending(entry.identifier, baseline)

        var label = DlcTextFormatter.parse(name)
        if (applied && pending) {
            label = label.copy().withStyle(ChatFormatting.GREEN, ChatFormatting.ITALIC)
        } else if (applied) {
            label = label.copy().withStyle(ChatFormatting.GREEN)
        } else if (pending) {
            label = label.copy().withStyle(ChatFormatting.ITALIC)
        }
        if (pending) {
            label = label.copy().append(Component.translatable("dlc_manager.pending.restart"))
        }
        return label
    }

    private fun getEntryButtonLabel(entry: DlcRequiredEntry): String {
        return if (getDesiredState(entry)) {
            Component.translatable("dlc_manager.required.uninstall").string
        } else {
            Component.translatable("dlc_manager.required.download").string
        }
    }

    /**
     * A running entry's button is disabled with an empty label so the progress overlay can use it.
     * This ends by refreshing Apply All, because uninstalls change what is on disk.
     */
    private fun updateEntryButtons() {
        for (entry in visibleEntries) {
            val id = entry.identifier
            val button = entryButtons[id] ?: continue
            val state = installStates[id]
            if (state != null && state.running) {
                button.active = false
                button.message = Component.literal("")
                continue
            }
            button.active = true
            button.message = Component.literal(getEntryButtonLabel(entry))
        }
        updateApplyAllAvailability()
    }

    /**
     * Apply All is enabled only while some visible entry lacks files on disk. The label is
     * restored here because applyAll blanked it.
     */
    private fun updateApplyAllAvailability() {
        val button = applyAllButton ?: return
        if (batchInstalling || batchState.running) {
            button.active = false
            return
        }
        var allApplied = true
        for (entry in visibleEntries) {
            if (!isApplied(entry)) {
                allApplied = false
                break
            }
        }
        button.active = !allApplied
        button.message = Component.translatable("dlc_manager.required.apply_all")
    }

    /**
     * Both bounds are inclusive, so a row spans x 16..width-16 and y..y+height.
     */
    private fun isMouseOverRow(mouseX: Int, mouseY: Int, y: Int, height: Int): Boolean {
        return mouseX >= 16 && mouseX <= width - 16 && mouseY >= y && mouseY <= y + height
    }

    private fun isMouseOverButton(button: Button?, mouseX: Int, mouseY: Int): Boolean {
        return button != null && button.visible && button.isMouseOver(mouseX.toDouble(), mouseY.toDouble())
    }

    /**
     * Only running states whose button is currently visible get an overlay, so a scrolled-out row
     * shows nothing.
     */
    private fun renderInstallOverlays(guiGraphics: GuiGraphics) {
        val applyButton = applyAllButton
        if (batchState.running && applyButton != null && applyButton.visible) {
            drawProgressButton(guiGraphics, applyButton.x, applyButton.y, applyButton.width, applyButton.height, batchState.progress)
        }
        for (entry in visibleEntries) {
            val id = entry.identifier
            if (id.isBlank()) continue
            val state = installStates[id] ?: continue
            if (!state.running) continue
            val button = entryButtons[id] ?: continue
            if (!button.visible) continue
            drawProgressButton(guiGraphics, button.x, button.y, button.width, button.height, state.progress)
        }
    }

    /**
     * Example: width 72 and progress 0.5 fill 36 pixels green and print 50% centered; progress
     * outside 0..1 is clamped first.
     */
    private fun drawProgressButton(
        guiGraphics: GuiGraphics,
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        progress: Float
    ) {
        val bg = 0xFF2B2B2B.toInt()
        val fg = 0xFF4CAF50.toInt()
        guiGraphics.fill(x, y, x + width, y + height, bg)
        val clamped = max(0f, min(1f, progress))
        val filled = (width * clamped).toInt()
        guiGraphics.fill(x, y, x + filled, y + height, fg)
        val percent = (clamped * 100f).roundToInt()
        val text = "$percent%"
        val textX = x + (width - font.width(text)) / 2
        // The extra pixel moves the text down to center it vertically in the button.
        val textY = y + (height - font.lineHeight) / 2 + 1
        guiGraphics.drawString(font, text, textX, textY, 0xFFFFFF, false)
    }

    private fun showRequiredErrorToast(reason: String?) {
        // A null or blank reason, such as an exception without a message, is shown as unknown.
        val safeReason = if (reason.isNullOrBlank()) "unknown" else reason
        val minecraft = Minecraft.getInstance()
        DlcScreenCompat.addOrUpdatePeriodicNotification(
            minecraft.toasts,
            Component.translatable("dlc_manager.required.manage_title"),
            Component.translatable("dlc_manager.required.error", safeReason)
        )
    }

    /**
     * Each entry reuses one InstallState, reset here. The entry is installed together with
     * whatever collectDependencies returns for it. onEntryAction passes false for promptRestart,
     * so that path never asks to restart.
     */
    private fun startInstall(entry: DlcRequiredEntry?, promptRestart: Boolean) {
        if (entry == null) return
        val id = entry.identifier
        val state = installStates.computeIfAbsent(id) { InstallState() }
        if (state.running) return

        state.running = true
        state.done = false
        state.failed = false
        state.progress = 0f
        state.error = null
        updateEntryButtons()

        val targets = DlcRequiredManager.collectDependencies(listOf(entry))
        INSTALL_EXECUTOR.submit {
            var didApply = false
            try {
                didApply = installEntries(targets, state)
            } catch (ex: Exception) {
                state.failed = true
                state.error = ex.message
            }
            state.running = false
            state.done = true

            val shouldPrompt = promptRestart && (didApply || DlcRequiredRuntimeState.hasPendingChanges())
            val minecraft = Minecraft.getInstance()
            minecraft.execute {
                updateEntryButtons()
                if (state.failed) {
                    showRequiredErrorToast(state.error)
                } else if (shouldPrompt) {
                    minecraft.setScreen(
                        ConfirmScreen(
                            { confirm ->
                                if (confirm) {
                                    minecraft.stop()
                                } else {
                                    // Declining returns to this screen instance, keeping its
                                    // scroll position and states.
                                    minecraft.setScreen(this@DlcRequiredManagerScreen)
                                }
                            },
                            Component.translatable("dlc_manager.title"),
                            Component.translatable("dlc_manager.required.restart_prompt"),
                            Component.translatable("dlc_manager.restart_now"),
                            Component.translatable("dlc_manager.restart_later")
                        )
                    )
                }
            }
        }
    }

    /**
     * Deduplicates by identifier and keeps the first entry; it drops entries with a blank id or
     * isInList false. Each step finds a file name, downloads if needed, copies to the targets and
     * marks the entry as wanted. Returns whether any new file was copied.
     */
    @Throws(IOException::class, InterruptedException::class)
    private fun installEntries(entries: List<DlcRequiredEntry>, state: InstallState): Boolean {
        val unique = mutableListOf<DlcRequiredEntry>()
        val seen = HashSet<String>()
        for (entry in entries) {
            if (!entry.isInList) continue
            val id = entry.identifier
            if (id.isBlank()) continue
            if (seen.add(id)) {
                unique += entry
            }
        }

        // The floor of 1 avoids dividing by zero; an empty list still ends at progress 1. With
        // four entries, progress is 0.5 after the second finishes.
        val total = max(1, unique.size)
        var didApply = false

        for (i in unique.indices) {
            val entry = unique[i]
            val id = entry.identifier
            val applied = isApplied(entry)
            DlcRequiredRuntimeState.getBaseline(id, applied)

            updateProgress(state, i, 0f, total)

            var fileName = resolveExistingFileName(entry)
            if (fileName.isNullOrBlank()) {
                // Without a local file, the name is taken from the download candidates; this can
                // cost network lookups.
                fileName = resolveFileName(entry)
            }
            if (fileName.isNullOrBlank()) {
                downloadEntry(entry, state, i, total)
                // downloadEntry stores the name it settled on in resolvedFileName, so it is read
                // back from there.
                fileName = entry.resolvedFileName
            } else {
                entry.resolvedFileName = fileName
                val target = entry.resolveRequiredPath(fileName)
                // The name is known, but the file is fetched only when it is missing from the
                // required directory.
                if (target == null || !Files.exists(target)) {
                    downloadEntry(entry, state, i, total)
                }
            }

            // applyEntry throws on a copy failure, which ends the whole list and fails the state.
            if (applyEntry(entry)) {
                didApply = true
            }

            DlcRequiredManager.updateUserRemoved(entry, false)
            DlcRequiredRuntimeState.setOverride(id, true)

            updateProgress(state, i + 1, 0f, total)
        }

        updateProgress(state, total, 0f, total)
        return didApply
    }

    /**
     * Asks the resolver for batches of candidates until it returns an empty one, and returns after
     * the first candidate that succeeds. An IOException moves on to the next candidate. If all
     * fail, the last candidate error is thrown, else the resolver's error, else missing download
     * url.
     */
    @Throws(IOException::class, InterruptedException::class)
    private fun downloadEntry(entry: DlcRequiredEntry?, state: InstallState, stepIndex: Int, totalSteps: Int) {
        if (entry == null) return
        val resolver = DlcDownloadCandidate.resolver(entry)
        var lastError: IOException? = null

        while (true) {
            val candidates = resolver.next()
            if (candidates.isEmpty()) break

            for (candidate in candidates) {
                try {
                    // The name comes from the entry's stored name, then the candidate's override,
                    // then a name suggested for a direct URL, and finally baseName without its
                    // query part.
                    var fileName = DlcDownloadUtil.sanitizeFileName(entry.resolvedFileName)
                    if (fileName == null && candidate.fileNameOverride != null) {
                        fileName = DlcDownloadUtil.sanitizeFileName(candidate.fileNameOverride)
                    }
                    if (fileName == null && candidate.direct) {
                        try {
                            fileName = DlcDownloadService.suggestFileName(candidate.url)
                        } catch (_: IOException) {
                        }
                    }
                    if (fileName == null) {
                        fileName = DlcDownloadUtil.stripQuery(entry.baseName)
                    }

                    val target = entry.resolveRequiredPath(fileName) ?: throw IOException("invalid target path")
                    Files.createDirectories(target.parent)
                    // An existing file is adopted without downloading, and ensureFileNameKey is
                    // used here instead of updateFileNameKey.
                    if (Files.exists(target)) {
                        entry.resolvedFileName = fileName
                        DlcRequiredManager.ensureFileNameKey(entry, fileName)
                        return
                    }

                    // Direct candidates download without a size; known ones pass expectedSize to
                    // downloadKnown.
                    val result = if (candidate.direct) {
                        DlcDownloadService.download(candidate.url, target.parent, fileName, { downloaded, total ->
                            if (total > 0) {
                                val fraction = min(1f, downloaded.toFloat() / total)
                                updateProgress(state, stepIndex, fraction, totalSteps)
                            }
                        }, null)
                    } else {
                        DlcDownloadService.downloadKnown(
                            candidate.url,
                            target.parent,
                            fileName,
                            candidate.expectedSize,
                            { downloaded, total ->
                                if (total > 0) {
                                    val fraction = min(1f, downloaded.toFloat() / total)
                                    updateProgress(state, stepIndex, fraction, totalSteps)
                                }
                            },
                            null
                        )
                    }
                    // The service may save under a different name, so the returned name is stored
                    // when present.
                    val finalName = result.fileName?.toString() ?: fileName
                    entry.resolvedFileName = finalName
                    DlcRequiredManager.updateFileNameKey(entry, finalName)

                    updateProgress(state, stepIndex + 1, 0f, totalSteps)
                    return
                } catch (ex: IOException) {
                    lastError = ex
                }
            }
        }

        if (lastError == null) {
            lastError = resolver.lastError()
        }
        if (lastError != null) {
            throw lastError
        }
        throw IOException("missing download url")
    }

    /**
     * Copies the downloaded file from the required directory into each applied target. Targets
     * that already exist are left untouched, so REPLACE_EXISTING never overwrites here. Every
     * target is tried before the first error is thrown. Returns true only when something new was
     * copied, and also returns true when there are no targets.
     */
    private fun applyEntry(entry: DlcRequiredEntry?): Boolean {
        if (entry == null) return false
        val fileName = entry.resolvedFileName
        if (fileName.isNullOrBlank()) return false
        val source = entry.resolveRequiredPath(fileName)
        if (source == null || !Files.exists(source)) return false
        if (entry.resolveAppliedTargets().isEmpty()) return true

        var applied = false
        var copyFailure: IOException? = null
        for (targetDir in entry.resolveAppliedTargets()) {
            val target = resolveTarget(targetDir, fileName) ?: continue
            try {
                Files.createDirectories(target.parent)
                if (!Files.exists(target)) {
                    Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING)
                    applied = true
                }
            } catch (ex: IOException) {
                copyFailure = copyFailure ?: ex
            }
        }
        copyFailure?.let { throw it }
        return applied
    }

    /**
     * Overall progress is (completed steps + fraction of the current one) / totalSteps, clamped to
     * 0..1; step 2 at fraction 0.5 of 5 gives 0.5.
     */
    private fun updateProgress(state: InstallState?, stepIndex: Int, fraction: Float, totalSteps: Int) {
        if (state == null) return
        val progress = (stepIndex + max(0f, min(1f, fraction))) / totalSteps.toFloat()
        state.progress = max(0f, min(1f, progress))
    }

    /**
     * Returns the first candidate name that passes isLikelyFileName, using the override or, for
     * direct candidates, the name from the URL. Any IOException or interruption returns null and
     * lets the caller download; an interruption also sets the thread's interrupt flag again.
     */
    private fun resolveFileName(entry: DlcRequiredEntry?): String? {
        if (entry == null) return null
        val resolver = DlcDownloadCandidate.resolver(entry)
        try {
            while (true) {
                val candidates = resolver.next()
                if (candidates.isEmpty()) break

                for (candidate in candidates) {
                    var name = candidate.fileNameOverride
                    if (!DlcDownloadUtil.isLikelyFileName(name) && candidate.direct) {
                        name = DlcDownloadUtil.extractFileNameFromUrl(candidate.url)
                    }
                    name = DlcDownloadUtil.sanitizeFileName(name)
                    if (DlcDownloadUtil.isLikelyFileName(name)) return name
                }
            }
        } catch (_: IOException) {
            if (Thread.currentThread().isInterrupted) {
                Thread.currentThread().interrupt()
            }
            return null
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
            return null
        }
        return null
    }

    /**
     * Tooltip lines wrap at 260 pixels, or at the screen width minus 40 when that is smaller.
     */
    private fun renderTooltip(guiGraphics: GuiGraphics, entry: DlcRequiredEntry?, mouseX: Int, mouseY: Int) {
        if (entry == null) return
        val tip = resolveTip(entry)
        if (tip.isBlank()) return
        val maxWidth = min(260, width - 40)
        val lines = DlcTextFormatter.splitMultiline(font, tip, maxWidth)
        guiGraphics.renderTooltip(font, lines, mouseX, mouseY)
    }

    /**
     * Uses the tip for the client's language, then en_us, then any tip from the map.
     */
    private fun resolveTip(entry: DlcRequiredEntry?): String {
        if (entry == null || entry.tips.isEmpty()) return ""
        val lang = Minecraft.getInstance().options.languageCode
        if (entry.tips.containsKey(lang)) return entry.tips[lang] ?: ""
        if (entry.tips.containsKey("en_us")) return entry.tips["en_us"] ?: ""
        return entry.tips.values.firstOrNull() ?: ""
    }

    /**
     * Example: top 70, bottom 170, 12 rows, 5 visible: bar height max(12, 100*5/12) = 41, track
     * range 59; at scroll 7 of 7 the bar starts at y 129.
     */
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
        val barHeight = max(12, (bottom - top) * maxVisible / totalLines)
        val trackHeight = bottom - top
        val maxTrack = max(1, trackHeight - barHeight)
        val barY = top + ((scrollIndex.toFloat() / maxScroll.toFloat()) * maxTrack).toInt()

        guiGraphics.fill(barX, top, barX + barWidth, bottom, 0xFF2B2B2B.toInt())
        guiGraphics.fill(barX, barY, barX + barWidth, barY + barHeight, 0xFF6B6B6B.toInt())
    }

    /**
     * Splits on newlines and drops empty lines; text without a newline stays one line, and null or
     * blank text gives no lines.
     */
    private fun splitLines(text: String?): List<String> {
        if (text.isNullOrBlank()) return mutableListOf()
        if (text.contains("\n")) {
            val parts = text.split(Regex("\\n")).filter { it.isNotEmpty() }
            if (parts.isNotEmpty()) return parts
        }
        return mutableListOf(text)
    }

    /**
     * Must mirror the steps render uses to reach listTop, or scrolling would use a different row
     * count than drawing.
     */
    private fun getListTop(): Int {
        var y = 20 + 18
        y += getManageDescLines().size * (font.lineHeight + 2)
        y += 10
        return y
    }

    private fun getManageDescLines(): List<String> {
        return noticeLines
    }

    /**
     * Written by install workers and read by the game thread, so every field is volatile.
     */
    private class InstallState {
        @Volatile
        var running: Boolean = false
        @Volatile
        var done: Boolean = false
        @Volatile
        var failed: Boolean = false
        @Volatile
        var progress: Float = 0f
        @Volatile
        var error: String? = null
    }

    companion object {
        /**
         * Three daemon threads are shared by every instance of this screen, so up to three
         * installs run at once and they never keep the JVM alive on exit.
         */
        private val INSTALL_EXECUTOR = Executors.newFixedThreadPool(3) { r ->
            Thread(r, "dlc-required-install").apply { isDaemon = true }
        }
    }
}
