/*
 * Shows a modal list of remote DLC entries that are missing locally, lets the player tick which
 * ones to fetch, and downloads them on background threads while the client thread draws progress.
 * init starts a preview thread that expands the missing entries with their dependencies into
 * previewQueue. Until that thread finishes, the list shows the raw missing entries and the
 * download button stays hidden. Pressing download snapshots the ticked rows and runs them in up to
 * two batches, one at a time or through a fixed thread pool depending on the configured
 * concurrency. Volatile flags and concurrent maps carry cancel, switch and progress state between
 * the worker threads and the client thread. Skipping or a partial selection writes a part marker
 * under the first DLC root, and a fully successful select-all run clears it.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.core.DlcTextFormatter
import com.selladex.dlc_manager.client.download.DlcDownloadCandidate
import com.selladex.dlc_manager.client.download.DlcDownloadHeaderUtil
import com.selladex.dlc_manager.client.download.DlcDownloadService
import com.selladex.dlc_manager.client.download.DlcDownloadUtil
import com.selladex.dlc_manager.client.download.DlcModrinthClient
import com.selladex.dlc_manager.client.remote.DlcRemoteEntry
import com.selladex.dlc_manager.client.remote.DlcRemoteManager
import com.selladex.dlc_manager.client.remote.DlcRemoteMarker
import com.selladex.dlc_manager.core.DlcConfig
import com.selladex.dlc_manager.core.DlcDcFormatUtil
import com.selladex.dlc_manager.core.DlcType

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.ArrayDeque
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

/**
 * Screen for fetching the given missing entries. partMarkerKey names the marker that skip and
 * partial downloads write, and parent is reopened when the screen closes.
 */
class DlcRemoteDownloadScreen(
    private val parent: Screen?,
    missing: List<DlcRemoteEntry>?,
    private val partMarkerKey: String = "dlc",
    title: Component = Component.translatable("dlc_manager.remote.title")
) : DlcScreenCompat.MouseScroll(title) {
    /**
     * A null list becomes empty, and an empty list makes init return to the parent screen at once.
     */
    private val missing: List<DlcRemoteEntry> = missing ?: emptyList()
    /**
     * Stays empty until buildPreviewQueue publishes the dependency-expanded list. Every geometry
     * and click method falls back to missing while it is empty, so row count and scroll range can
     * change when it arrives.
     */
    private var previewQueue: List<DlcRemoteEntry> = emptyList()
    private var downloadTargets: List<DlcRemoteEntry> = emptyList()
    /**
     * Each config value is clamped to at least 1. This avoids a zero-thread pool and a retry loop
     * that never runs, and HttpURLConnection would treat a timeout of 0 as no timeout at all.
     */
    private val maxConcurrentDownloads = max(1, DlcConfig.getMaxConcurrentDownloads())
    private val maxRetry = max(1, DlcConfig.getMaxRetryCount())
    private val connectTimeoutMs = max(1, DlcConfig.getConnectTimeoutMs())
    private val taskTimeoutMs = max(1, DlcConfig.getTaskTimeoutMs())
    /**
     * Holds ALL_MARKER alone, NONE_MARKER alone, or a set of selectionKey strings for a partial
     * choice. The screen starts with everything selected.
     */
    private val selectedKeys = HashSet(setOf(ALL_MARKER))
    /**
     * Fraction from 0 to 1 per progressKey. initProgressMap seeds it, setEntryProgress writes it,
     * and totalProgress plus the per-row bars read it.
     */
    private val progressByKey = ConcurrentHashMap<String, Float>()
    /**
     * Latest attempt id per key. setEntryProgress drops writes from any other attempt, so a
     * listener left over from an abandoned source cannot overwrite the bar of the next try.
     */
    private val attemptByKey = ConcurrentHashMap<String, Int>()
    /**
     * Ids are shared by all worker threads, so every attempt gets a distinct, increasing number.
     */
    private val attemptCounter = AtomicInteger()
    /**
     * Time the current attempt of each key began. shouldShowSwitch uses it to hold the switch
     * button back for SWITCH_DELAY_MS, and downloadEntry's finally removes it.
     */
    private val downloadStartByKey = ConcurrentHashMap<String, Long>()
    /**
     * Keys the player asked to move to another source. The download abort callback polls this set,
     * and the running transfer stops when its key appears.
     */
    private val switchRequested = ConcurrentHashMap.newKeySet<String>()

    private var downloadButton: Button? = null
    private var skipButton: Button? = null
    /**
     * Only set in sequential mode. It picks which entry the single bottom switch button controls.
     */
    @Volatile
    private var activeDownloadEntry: DlcRemoteEntry? = null

    /**
     * True from startDownload until downloadAll ends. The worker clears it while render and the
     * click handlers read it, hence volatile.
     */
    @Volatile
    private var downloading = false

    /**
     * Read by workers through checkCanceled and the abort callback passed to the download service,
     * so cancelling takes effect at their next check rather than instantly.
     */
    @Volatile
    private var cancelRequested = false

    /**
     * True while the preview thread runs. Besides the notice line, it moves the list down by 12 px
     * in render and getListTop alike.
     */
    @Volatile
    private var detecting = true

    @Volatile
    private var statusText: String? = null

    /**
     * Last failure message, drawn only once no download is running.
     */
    @Volatile
    private var errorText: String? = null

    /**
     * totalCount and completedCount feed the "n of total" status text. completedCount is only
     * incremented on the thread running downloadAll.
     */
    @Volatile
    private var totalCount = 0

    @Volatile
    private var completedCount = 0

    /**
     * Mirrors the active entry's progress for the single bar in sequential mode.
     */
    @Volatile
    private var currentProgress = 0f
    /**
     * Index of the first visible row. render clamps it to the current maxScroll.
     */
    private var scrollIndex = 0
    private var draggingScrollBar = false
    /**
     * Distance from the thumb's top to the point where it was grabbed, so dragging moves the thumb
     * without a jump.
     */
    private var scrollBarDragOffset = 0

    /**
     * Runs when the screen opens and again after every resize, which rebuilds the widgets from
     * scratch.
     */
    override fun init() {
        if (missing.isEmpty()) {
            Minecraft.getInstance().setScreen(parent)
            return
        }
        val buttonWidth = 120
        val buttonHeight = 20
        val centerX = width / 2
        val buttonY = height - 40

        val download = Button.builder(Component.translatable("dlc_manager.remote.download")) { this.handleDownloadButton() }
            .bounds(centerX - buttonWidth - 6, buttonY, buttonWidth, buttonHeight)
            .build()
        // Stays hidden and inactive until the preview thread posts that the queue is ready.
        download.active = false
        download.visible = false

        val skip = Button.builder(Component.translatable("dlc_manager.remote.skip")) { this.handleSkip() }
            .bounds(centerX + 6, buttonY, buttonWidth, buttonHeight)
            .build()

        downloadButton = download
        skipButton = skip
        addRenderableWidget(download)
        addRenderableWidget(skip)
        // A resize during a download keeps the running queue and shows the cancel button again.
        if (downloading) {
            updateDownloadButtonLabel(true)
            download.visible = true
            download.active = !cancelRequested
            skip.active = false
            return
        }
        // Every init that is not mid-download starts a new preview walk. A resize before the
        // previous walk finishes therefore starts a second thread that also writes previewQueue.
        detecting = true
        statusText = Component.translatable("dlc_manager.remote.preparing").string
        Thread({ this.buildPreviewQueue() }, "dlc-remote-preview").start()
    }

    /**
     * The vertical layout here (20, +18, +16, +12 while detecting) must match getListTop, because
     * every click and scroll hit-test rebuilds positions from that method.
     */
    override fun render(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick)
        val centerX = width / 2
        var y = 20

        guiGraphics.drawCenteredString(font, title, centerX, y, 0xFFFFFF)
        y += 18

        guiGraphics.drawCenteredString(font, Component.translatable("dlc_manager.remote.desc"), centerX, y, 0xC8C8C8)
        y += 16

        if (detecting && !downloading) {
            guiGraphics.drawCenteredString(font, Component.translatable("dlc_manager.remote.detecting"), centerX, y, 0xE6E6E6)
            y += 12
        }

        // The preview queue replaces the missing list once it is non-empty.
        val showList = if (previewQueue.isEmpty()) missing else previewQueue
        val listTop = y
        drawCheckbox(guiGraphics, CHECKBOX_X, listTop + 1, CHECKBOX_SIZE, isAllSelected())
        guiGraphics.drawString(font, Component.translatable("dlc_manager.remote.select_all"), CHECKBOX_X + CHECKBOX_SIZE + 6, listTop, 0xE6E6E6, false)
        y += LINE_HEIGHT

        // The list ends 70 px above the bottom edge, leaving room for the status line, the bar and
        // the buttons at height - 40.
        val listBottom = height - 70
        // Example: with height 240 and no detecting line, rows start at 64 and end at 170, so
        // maxVisible is (170 - 64) / 10 = 10. With 25 entries, maxScroll is 15.
        val maxVisible = max(1, (listBottom - y) / LINE_HEIGHT)
        val totalLines = showList.size
        val maxScroll = max(0, totalLines - maxVisible)
        // Needed after a resize or after the preview queue replaces a longer missing list.
        if (scrollIndex > maxScroll) {
            scrollIndex = maxScroll
        }
        val end = min(totalLines, scrollIndex + maxVisible)
        for (i in scrollIndex until end) {
            val entry = showList[i]
            val name = entry.resolveDisplayName()
            // A row counts as ticked under select-all or when its selectionKey is in the set, so
            // rows sharing a key always tick together.
            val checked = isAllSelected() || selectedKeys.contains(selectionKey(entry))
            val rowY = y + (i - scrollIndex) * LINE_HEIGHT
            drawCheckbox(guiGraphics, CHECKBOX_X, rowY + 1, CHECKBOX_SIZE, checked)
            guiGraphics.drawString(font, DlcTextFormatter.parse(name), CHECKBOX_X + CHECKBOX_SIZE + 6, rowY, 0xE6E6E6, false)
            // Per-row bars appear only in parallel mode, and only for keys seeded by
            // initProgressMap, which means the current download targets.
            if (downloading && maxConcurrentDownloads > 1) {
                val key = progressKey(entry)
                val progress = progressByKey[key]
                if (progress != null) {
                    // Clamped and rounded, so 0.456 is shown as 46%.
                    val percent = (max(0f, min(1f, progress)) * 100).roundToInt()
                    val text = "$percent%"
                    val textWidth = font.width(text)
                    // The bar is placed left of a box wide enough for "100%"
                    val percentBoxWidth = font.width("100%")
                    // Everything is anchored to width - 18. The percent text is right-aligned
                    // there, so "7%" and "100%" end at the same x, and the 36 px bar sits 6 px
                    // left of a box as wide as "100%".
                    val paddingRight = 18
                    val rightX = width - paddingRight
                    val percentLeftX = rightX - percentBoxWidth
                    val barWidth = 36
                    val barHeight = 6
                    val barGap = 6
                    val barRightX = percentLeftX - barGap
                    val barLeftX = barRightX - barWidth
                    val barY = rowY + 2
                    drawProgressBar(
                        guiGraphics,
                        barLeftX,
                        barY,
                        barWidth,
                        barHeight,
                        progress
                    )
                    // The switch square sits SWITCH_BUTTON_PAD px left of the bar.
                    // handleSwitchClick recomputes these same positions, so any change here must
                    // be repeated there.
                    if (shouldShowSwitch(key, entry, progress)) {
                        val switchRightX = barLeftX - SWITCH_BUTTON_PAD
                        val switchLeftX = switchRightX - SWITCH_BUTTON_SIZE
                        val switchY = barY - 1
                        drawSwitchButton(guiGraphics, switchLeftX, switchY)
                    }
                    guiGraphics.drawString(font, text, rightX - textWidth, rowY, 0xC8C8C8, false)
                }
            }
        }
        drawScrollBar(guiGraphics, y, listBottom, totalLines, maxVisible, maxScroll)

        // The status block reuses height - 70, the same line where the list area ends.
        if (downloading) {
            y = height - 70
            // Sequential mode shows the status text and one wide bar for the active entry, with
            // the switch button placed just left of the bar.
            if (maxConcurrentDownloads <= 1) {
                val status = statusText ?: ""
                guiGraphics.drawCenteredString(font, DlcTextFormatter.parse(status), centerX, y, 0xE6E6E6)
                y += 12
                val activeEntry = activeDownloadEntry
                val key = if (activeEntry != null) progressKey(activeEntry) else null
                if (key != null && shouldShowSwitch(key, activeEntry, currentProgress)) {
                    val barWidth = 240
                    val barLeftX = centerX - barWidth / 2
                    val switchRightX = barLeftX - SWITCH_BUTTON_PAD
                    val switchLeftX = switchRightX - SWITCH_BUTTON_SIZE
                    // This y is height - 70 + 12 - 1, the same value handleSwitchClick tests
                    // against.
                    val switchY = y - 1
                    drawSwitchButton(guiGraphics, switchLeftX, switchY)
                }
                drawProgressBar(guiGraphics, centerX - 120, y, 240, 8, currentProgress)
                val percent = (max(0f, min(1f, currentProgress)) * 100).roundToInt()
                guiGraphics.drawCenteredString(font, "$percent%", centerX, y + 10, 0xC8C8C8)
            } else {
                // Parallel mode shows a fixed label and the average of all per-entry progress
                // values.
                val status = Component.translatable("dlc_manager.remote.downloading_multi").string
                guiGraphics.drawCenteredString(font, status, centerX, y, 0xE6E6E6)
                y += 12
                val total = totalProgress
                drawProgressBar(guiGraphics, centerX - 120, y, 240, 8, total)
                val percent = (max(0f, min(1f, total)) * 100).roundToInt()
                guiGraphics.drawCenteredString(font, "$percent%", centerX, y + 10, 0xC8C8C8)
            }
        } else if (errorText != null && !errorText!!.isBlank()) {
            y = height - 70
            guiGraphics.drawCenteredString(font, DlcTextFormatter.parse(errorText!!), centerX, y, 0xFF6B6B)
        }

        // Widgets are drawn last so the buttons paint over the list.
        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)
    }

    /**
     * Only the vertical delta is used; the cursor position does not matter for scrolling.
     */
    override fun handleCompatibleMouseScrolled(mouseX: Double, mouseY: Double, deltaY: Double): Boolean {
        return handleMouseScrolled(deltaY)
    }

    /**
     * Rebuilds the same geometry as render and moves one row per notch. A positive delta (wheel
     * up) moves towards the top. It returns false when all rows fit, so the event can reach the
     * parent handling.
     */
    private fun handleMouseScrolled(deltaY: Double): Boolean {
        val showList = if (previewQueue.isEmpty()) missing else previewQueue
        val listTop = getListTop() + LINE_HEIGHT
        val listBottom = height - 70
        val maxVisible = max(1, (listBottom - listTop) / LINE_HEIGHT)
        val totalLines = showList.size
        val maxScroll = max(0, totalLines - maxVisible)
        if (maxScroll > 0) {
            val step = if (deltaY > 0) -1 else 1
            scrollIndex = max(0, min(maxScroll, scrollIndex + step))
            return true
        }
        return false
    }

    /**
     * Order matters: a left click on the scroll bar wins first, then switch buttons during a
     * download, and checkboxes only when idle. This freezes the selection while its targets are
     * downloading.
     */
    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (button == 0 && beginScrollDrag(mouseX, mouseY)) {
            return true
        }
        if (downloading && handleSwitchClick(mouseX, mouseY)) {
            return true
        }
        if (!downloading) {
            val showList = if (previewQueue.isEmpty()) missing else previewQueue
            val listTop = getListTop()
            val listBottom = height - 70
            // The header row holds the select-all checkbox; only its square is clickable, not the
            // label.
            if (mouseY >= listTop && mouseY < listTop + LINE_HEIGHT) {
                val boxY = listTop + 1
                if (mouseX >= CHECKBOX_X && mouseX <= CHECKBOX_X + CHECKBOX_SIZE && mouseY >= boxY && mouseY <= boxY + CHECKBOX_SIZE) {
                    toggleSelectAll()
                    return true
                }
            }
            val itemsTop = listTop + LINE_HEIGHT
            if (mouseY >= itemsTop && mouseY < listBottom) {
                // Example: with itemsTop 64 and mouseY 87, row is 2 and the box spans y 85 to 93,
                // so the click toggles entry scrollIndex + 2.
                val row = ((mouseY - itemsTop) / LINE_HEIGHT).toInt()
                val idx = scrollIndex + row
                if (idx >= 0 && idx < showList.size) {
                    val boxY = itemsTop + row * LINE_HEIGHT + 1
                    if (mouseX >= CHECKBOX_X && mouseX <= CHECKBOX_X + CHECKBOX_SIZE && mouseY >= boxY && mouseY <= boxY + CHECKBOX_SIZE) {
                        toggleSelection(showList[idx], showList)
                        return true
                    }
                }
            }
        }
        return super.mouseClicked(mouseX, mouseY, button)
    }
    /**
     * Only the left button moves the scroll thumb, and only once beginScrollDrag has started a
     * drag.
     */
    override fun mouseDragged(mouseX: Double, mouseY: Double, button: Int, deltaX: Double, deltaY: Double): Boolean {
        if (button == 0 && draggingScrollBar) {
            updateScrollFromDrag(mouseY)
            return true
        }
        return super.mouseDragged(mouseX, mouseY, button, deltaX, deltaY)
    }

    /**
     * Releasing the left button ends the drag. Other buttons and releases go to the default
     * handling.
     */
    override fun mouseReleased(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (button == 0 && draggingScrollBar) {
            draggingScrollBar = false
            return true
        }
        return super.mouseReleased(mouseX, mouseY, button)
    }

    /**
     * The thumb height is proportional to the visible share, with a minimum of 12 px. Example: a
     * 106 px track with 10 of 25 rows visible gives 42 px, leaving a 64 px travel. scrollIndex 15
     * of 15 then puts the thumb at top + 64.
     */
    private fun drawScrollBar(
        guiGraphics: GuiGraphics,
        top: Int,
        bottom: Int,
        totalLines: Int,
        maxVisible: Int,
        maxScroll: Int
    ) {
        // Nothing is drawn when every row fits.
        if (maxScroll <= 0 || totalLines <= maxVisible) {
            return
        }
        val barX = width - 12
        val barWidth = 4
        val barHeight = max(12, (bottom - top) * maxVisible / totalLines)
        val trackHeight = bottom - top
        // The floor of 1 keeps the drag and jump divisions by barTrack from dividing by zero when
        // the thumb fills the track.
        val barTrack = max(1, trackHeight - barHeight)
        val barY = top + (scrollIndex.toFloat() / maxScroll * barTrack).toInt()
        guiGraphics.fill(barX, top, barX + barWidth, bottom, 0xFF2B2B2B.toInt())
        guiGraphics.fill(barX, barY, barX + barWidth, barY + barHeight, 0xFF6B6B6B.toInt())
    }

    /**
     * Repeats the geometry of render and drawScrollBar so the hit area matches the drawn thumb.
     * Returns false when there is nothing to scroll or the click misses the 4 px column.
     */
    private fun beginScrollDrag(mouseX: Double, mouseY: Double): Boolean {
        val showList = if (previewQueue.isEmpty()) missing else previewQueue
        val listTop = getListTop() + LINE_HEIGHT
        val listBottom = height - 70
        val maxVisible = max(1, (listBottom - listTop) / LINE_HEIGHT)
        val totalLines = showList.size
        val maxScroll = max(0, totalLines - maxVisible)
        if (maxScroll <= 0 || totalLines <= maxVisible) {
            return false
        }
        val barX = width - 12
        val barWidth = 4
        val barHeight = max(12, (listBottom - listTop) * maxVisible / totalLines)
        val trackHeight = listBottom - listTop
        val barTrack = max(1, trackHeight - barHeight)
        val barY = listTop + (scrollIndex.toFloat() / maxScroll * barTrack).toInt()

        if (mouseX < barX || mouseX > barX + barWidth || mouseY < listTop || mouseY > listBottom) {
            return false
        }
        // A press on the thumb starts a drag and records where on the thumb it was grabbed.
        if (mouseY >= barY && mouseY <= barY + barHeight) {
            draggingScrollBar = true
            scrollBarDragOffset = mouseY.toInt() - barY
            return true
        }
        // A press elsewhere on the track jumps so the thumb centres on the cursor. Example: top
        // 64, travel 64, thumb 42, mouseY 120 gives targetY 99, then 35 / 64 * 15 = 8.2, rounded
        // to row 8.
        val targetY = mouseY.toInt() - barHeight / 2
        val clampedY = max(listTop, min(listTop + barTrack, targetY))
        val idx = ((clampedY - listTop).toFloat() / barTrack * maxScroll).roundToInt()
        scrollIndex = max(0, min(maxScroll, idx))
        return true
    }

    /**
     * Inverse of the thumb placement. The grab offset is subtracted so the thumb stays under the
     * cursor at the spot where it was picked up.
     */
    private fun updateScrollFromDrag(mouseY: Double) {
        val showList = if (previewQueue.isEmpty()) missing else previewQueue
        val listTop = getListTop() + LINE_HEIGHT
        val listBottom = height - 70
        val maxVisible = max(1, (listBottom - listTop) / LINE_HEIGHT)
        val totalLines = showList.size
        val maxScroll = max(0, totalLines - maxVisible)
        if (maxScroll <= 0 || totalLines <= maxVisible) {
            return
        }
        val barHeight = max(12, (listBottom - listTop) * maxVisible / totalLines)
        val trackHeight = listBottom - listTop
        val barTrack = max(1, trackHeight - barHeight)
        val targetY = mouseY.toInt() - scrollBarDragOffset
        val clampedY = max(listTop, min(listTop + barTrack, targetY))
        val idx = ((clampedY - listTop).toFloat() / barTrack * maxScroll).roundToInt()
        scrollIndex = max(0, min(maxScroll, idx))
    }
    /**
     * Progress is clamped to 0..1 and the filled width is truncated. For example, 240 * 0.333
     * fills 79 px.
     */
    private fun drawProgressBar(guiGraphics: GuiGraphics, x: Int, y: Int, width: Int, height: Int, progress: Float) {
        val bg = 0xFF2B2B2B.toInt()
        val fg = 0xFF4CAF50.toInt()
        guiGraphics.fill(x, y, x + width, y + height, bg)
        val filled = (width * max(0f, min(1f, progress))).toInt()
        guiGraphics.fill(x, y, x + filled, y + height, fg)
    }

    /**
     * Breadth-first walk from the missing entries through remoteDependencies and the required
     * dependencies that Modrinth reports, de-duplicated by uniqueKey. Each entry is listed before
     * its dependencies, and cycles end at the seen check.
     * This runs on a background thread; only the button changes are posted to the client thread.
     */
    private fun buildPreviewQueue() {
        val queue = ArrayList<DlcRemoteEntry>()
        // Seeded in the order of the missing list, so the queue starts with those entries before
        // any dependency.
        val work: ArrayDeque<DlcRemoteEntry> = ArrayDeque(missing)
        val seen = HashSet<String>()

        while (work.isNotEmpty()) {
            val entry = work.poll() ?: continue
            val key = entry.uniqueKey
            // An entry whose uniqueKey was already taken is dropped. The first occurrence keeps
            // its place in the queue.
            if (!seen.add(key)) {
                continue
            }
            queue.add(entry)
            for (dep in entry.remoteDependencies) {
                work.add(dep)
            }
            // Runs network lookups for each entry on this thread. fetchModrinthRequired swallows
            // failures, so an unreachable lookup only means no extra dependencies are listed.
            work.addAll(fetchModrinthRequired(entry))
        }

        // Publishing the queue switches render and the click handlers from missing to this list,
        // so scrolling restarts at the top.
        previewQueue = queue
        detecting = false
        statusText = Component.translatable("dlc_manager.remote.ready").string
        scrollIndex = 0
        // Widget changes are posted to the client thread with execute rather than made from this
        // worker.
        Minecraft.getInstance().execute {
            downloadButton?.visible = true
            downloadButton?.active = true
        }
    }

    /**
     * The same button starts a download or, while one runs, asks it to cancel.
     */
    private fun handleDownloadButton() {
        if (downloading) {
            requestCancel()
            return
        }
        startDownload()
    }

    /**
     * Writes the part marker, then leaves without downloading anything.
     */
    private fun handleSkip() {
        writeSkipMarker()
        Minecraft.getInstance().setScreen(parent)
    }

    /**
     * Only raises the flag. Workers stop at their next checkCanceled or abort poll, and both
     * buttons stay disabled until downloadAll re-enables them.
     */
    private fun requestCancel() {
        if (!downloading || cancelRequested) {
            return
        }
        cancelRequested = true
        statusText = Component.translatable("dlc_manager.remote.canceling").string
        downloadButton?.active = false
        skipButton?.active = false
    }

    private fun updateDownloadButtonLabel(isDownloading: Boolean) {
        downloadButton?.message = Component.translatable(
            if (isDownloading) "dlc_manager.remote.cancel" else "dlc_manager.remote.download"
        )
    }

    /**
     * Runs on the client thread. It snapshots the selection and hands the work to a new thread, so
     * later checkbox state cannot change the running batch.
     */
    private fun startDownload() {
        if (downloading) {
            return
        }
        downloading = true
        cancelRequested = false
        errorText = null
        updateDownloadButtonLabel(true)
        downloadButton?.active = true
        skipButton?.active = false

        val showList = if (previewQueue.isEmpty()) missing else previewQueue
        val selectAll = isAllSelected()
        val targets = resolveSelectionTargets(showList)
        downloadTargets = targets
        // A partial selection writes the skip marker before anything downloads. This run then
        // passes false for clearing it, so the marker stays even on full success.
        if (!selectAll) {
            writeSkipMarker()
        }

        // Resets all per-key state and seeds 0 for each target, so totalProgress averages over
        // every target from the first frame.
        initProgressMap(targets)
        Thread({ this.downloadAll(targets, selectAll) }, "dlc-remote-download").start()
    }

    /**
     * Runs on the download thread: one full batch, then a single retry pass over the entries that
     * failed, checking for cancel after each pass. Every exit path clears downloading and restores
     * the buttons on the client thread.
     */
    private fun downloadAll(targets: List<DlcRemoteEntry>, clearSkipOnSuccess: Boolean) {
        totalCount = targets.size
        completedCount = 0
        var pending: List<DlcRemoteEntry> = runDownloadBatch(targets)
        if (cancelRequested) {
            downloading = false
            statusText = Component.translatable("dlc_manager.remote.canceled").string
            Minecraft.getInstance().execute {
                updateDownloadButtonLabel(false)
                downloadButton?.active = true
                skipButton?.active = true
            }
            return
        }
        // The retry pass keeps counting completedCount from where the first pass stopped.
        if (pending.isNotEmpty()) {
            pending = runDownloadBatch(pending)
        }
        if (cancelRequested) {
            downloading = false
            statusText = Component.translatable("dlc_manager.remote.canceled").string
            Minecraft.getInstance().execute {
                updateDownloadButtonLabel(false)
                downloadButton?.active = true
                skipButton?.active = true
            }
            return
        }
        // Entries still failing leave the screen open, with errorText holding the latest error and
        // both buttons usable for a new attempt or a skip.
        if (pending.isNotEmpty()) {
            downloading = false
            Minecraft.getInstance().execute {
                updateDownloadButtonLabel(false)
                downloadButton?.active = true
                skipButton?.active = true
            }
            return
        }
        // On full success the error is cleared, and the marker is removed only for a select-all
        // run, before the parent screen returns.
        errorText = null
        downloading = false
        if (clearSkipOnSuccess) {
            clearSkipMarker()
        }
        Minecraft.getInstance().execute {
            updateDownloadButtonLabel(false)
            Minecraft.getInstance().setScreen(parent)
        }
    }

    /**
     * Turns a Modrinth version's required dependencies into new entries that inherit the parent's
     * dlcRoot, baseDir and type. Returns an empty list when the entry has no version id or the
     * lookup throws.
     */
    private fun fetchModrinthRequired(entry: DlcRemoteEntry): List<DlcRemoteEntry> {
        val deps = ArrayList<DlcRemoteEntry>()
        val versionId = entry.modrinthVersionId
        if (versionId.isNullOrBlank()) {
            return deps
        }
        try {
            val version = DlcModrinthClient.fetchVersion(versionId) ?: return deps
            for (dep in version.requiredDependencies) {
                // Dependencies without a version id are skipped, since the child is pinned to that
                // exact version.
                if (dep.versionId.isNullOrBlank()) {
                    continue
                }
                val child = DlcRemoteEntry(null, entry.dlcRoot, entry.baseDir, null)
                child.modrinthProjectId = dep.projectId ?: ""
                child.modrinthVersionId = dep.versionId
                child.type = entry.type
                child.inList = true
                child.isHidden = false
                child.isAllowEnableByAll = true
                // A second lookup per dependency supplies the file name. If it fails, the child is
                // still added and falls back to the project id as its identifier.
                try {
                    val depVersion = DlcModrinthClient.fetchVersion(dep.versionId)
                    if (depVersion != null && !depVersion.fileName.isNullOrBlank()) {
                        child.fileNameHint = depVersion.fileName
                        if (child.dlcIdentifier.isNullOrBlank()) {
                            child.dlcIdentifier = depVersion.fileName
                        }
                    }
                } catch (_: Exception) {
                }
                if (child.dlcIdentifier.isNullOrBlank() && !dep.projectId.isNullOrBlank()) {
                    child.dlcIdentifier = dep.projectId
                }
                deps.add(child)
            }
        } catch (_: Exception) {
        }
        return deps
    }

    /**
     * Tries candidate sources from the resolver, each up to maxRetry times. It returns on the
     * first verified download or on an existing target file, and otherwise throws the last error
     * or DownloadCanceledException. A switch request abandons the current candidate and moves on
     * to the next one.
     */
    @Throws(IOException::class)
    private fun downloadEntry(entry: DlcRemoteEntry?) {
        if (entry == null) {
            return
        }
        checkCanceled()
        // Reset before every entry; only sequential mode reads this value.
        currentProgress = 0f
        val progressKey = progressKey(entry)
        if (maxConcurrentDownloads <= 1) {
            activeDownloadEntry = entry
        }

        try {
            val resolver = DlcDownloadCandidate.resolver(entry)
            var lastError: IOException? = null
            var attemptId = 0
            // Leaves only by return or throw. Each pass asks the resolver for the next group of
            // candidates.
            while (true) {
                val candidates = resolver.next()
                // An empty group means the sources are exhausted. A cancel wins over any error,
                // and the bar drops to 0 if any attempt ran.
                if (candidates.isEmpty()) {
                    if (cancelRequested) {
                        throw DownloadCanceledException("canceled")
                    }
                    if (attemptId > 0) {
                        setEntryProgress(progressKey, attemptId, 0f)
                    }
                    // An error from this method's own attempts takes precedence over the
                    // resolver's, and "missing download url" is the last resort.
                    if (lastError == null) {
                        lastError = resolver.lastError()
                    }
                    if (lastError != null) {
                        throw lastError
                    }
                    throw IOException("missing download url")
                }
                for (candidate in candidates) {
                    var attempt = 1
                    while (attempt <= maxRetry) {
                        try {
                            checkCanceled()
                            // A fresh attempt id is registered before any I/O, so progress from an
                            // earlier attempt on this key is ignored from here on.
                            attemptId = attemptCounter.incrementAndGet()
                            attemptByKey[progressKey] = attemptId
                            // The switch timer restarts with each attempt, so the button appears
                            // 20 s into every try rather than 20 s into the entry.
                            markDownloadStart(progressKey)
                            var info: DownloadInfo? = null
                            var headerName: String? = null
                            // Direct candidates, and those without a plausible override name, are
                            // first opened once just to read the server's file name. That
                            // connection is closed again, and the headers are kept for
                            // verification.
                            val useDirect = candidate.direct || !DlcDownloadUtil.isLikelyFileName(candidate.fileNameOverride)
                            if (useDirect) {
                                info = openDownload(candidate.url, 0L)
                                headerName = DlcDownloadUtil.sanitizeFileName(info.fileName)
                                closeQuietly(info.connection)
                            }

                            // Name precedence: override, else fileNameHint. Unless the entry marks
                            // the override as explicit, a direct candidate's header name replaces
                            // it, an implausible name falls back to the header name, and then to a
                            // name suggested from the URL.
                            var fileName = candidate.fileNameOverride
                            val fileNameExplicit = entry.isFileNameExplicit && !fileName.isNullOrBlank()
                            if (fileName.isNullOrBlank()) {
                                fileName = entry.fileNameHint
                            }
                            if (!fileNameExplicit) {
                                if (candidate.direct && headerName != null) {
                                    fileName = headerName
                                }
                                if (!DlcDownloadUtil.isLikelyFileName(fileName) && headerName != null) {
                                    fileName = headerName
                                }
                                if (!DlcDownloadUtil.isLikelyFileName(fileName)) {
                                    fileName = DlcDownloadService.suggestFileName(candidate.url)
                                }
                            }
                            fileName = finalizeFileName(fileName, entry, candidate.url)

                            // A null target path becomes an IOException, which counts as an
                            // ordinary retryable failure.
                            val targetFile = entry.resolveTargetPath(fileName) ?: throw IOException("invalid target path")
                            Files.createDirectories(targetFile.parent)
                            // An existing target counts as success without downloading or
                            // verifying, and the fileNameHint update below is skipped.
                            if (Files.exists(targetFile)) {
                                setEntryProgress(progressKey, attemptId, 1f)
                                return
                            }

                            // The lambda is the abort check passed to the service. Either a global
                            // cancel or a switch request for this key stops the transfer.
                            val tempFile = if (useDirect) {
                                DlcDownloadService.download(
                                    candidate.url,
                                    targetFile.parent,
                                    fileName,
                                    progressListener(progressKey, attemptId, entry)
                                ) { cancelRequested || isSwitchRequested(progressKey) }
                            } else {
                                DlcDownloadService.downloadKnown(
                                    candidate.url,
                                    targetFile.parent,
                                    fileName,
                                    candidate.expectedSize,
                                    progressListener(progressKey, attemptId, entry)
                                ) { cancelRequested || isSwitchRequested(progressKey) }
                            }

                            // Checked before the move. A mismatch deletes the temporary file and
                            // throws, which uses up one retry.
                            verifyDownloadedFile(tempFile, candidate, info)
                            if (tempFile != targetFile) {
                                Files.move(tempFile, targetFile, StandardCopyOption.REPLACE_EXISTING)
                            }
                            setEntryProgress(progressKey, attemptId, 1f)
                            // The final name is recorded on the entry and handed to
                            // DlcRemoteManager once the file is in place.
                            entry.fileNameHint = fileName
                            DlcRemoteManager.updateFileNameKey(entry, fileName)
                            return
                        } catch (ex: DlcDownloadService.DownloadCanceledException) {
                            if (isSwitchRequested(progressKey)) {
                                lastError = DownloadSwitchException("switch")
                                clearSwitchRequest(progressKey)
                                setEntryProgress(progressKey, attemptId, 0f)
                                break
                            }
                            throw DownloadCanceledException("canceled")
                        } catch (ex: DownloadCanceledException) {
                            throw ex
                        } catch (ex: IOException) {
                            if (isSwitchException(ex)) {
                                lastError = ex
                                clearSwitchRequest(progressKey)
                                setEntryProgress(progressKey, attemptId, 0f)
                                break
                            }
                            // A cancel that arrives wrapped in another IOException is unwrapped
                            // and rethrown, so it ends the entry instead of being retried.
                            if (ex.cause is DownloadCanceledException) {
                                throw ex.cause as DownloadCanceledException
                            }
                            lastError = ex
                            // A segment failure abandons this candidate at once instead of
                            // retrying it.
                            if (ex is DlcDownloadService.SegmentDownloadException) {
                                setEntryProgress(progressKey, attemptId, 0f)
                                break
                            }
                            // On the last retry the bar goes back to 0 before the loop moves on to
                            // the next candidate.
                            if (attempt >= maxRetry) {
                                setEntryProgress(progressKey, attemptId, 0f)
                            }
                        }
                        attempt++
                    }
                }
            }
        } finally {
            // Removing the start time and switch flag hides the switch button for this key. The
            // active entry is cleared only if no other entry has replaced it.
            downloadStartByKey.remove(progressKey)
            switchRequested.remove(progressKey)
            if (activeDownloadEntry == entry) {
                activeDownloadEntry = null
            }
        }
    }

    /**
     * The listener captures attemptId, so setEntryProgress discards its updates once a newer
     * attempt for the key has started.
     */
    private fun progressListener(
        progressKey: String,
        attemptId: Int,
        entry: DlcRemoteEntry?
    ): DlcDownloadService.ProgressListener {
        return object : DlcDownloadService.StatusProgressListener() {
            override fun onProgress(downloadedBytes: Long, totalBytes: Long) {
                // Progress is only reported when the total size is known; otherwise the bar keeps
                // its last value.
                if (totalBytes > 0L) {
                    setEntryProgress(progressKey, attemptId, min(1f, downloadedBytes.toFloat() / totalBytes))
                }
            }

            /**
             * Only "selecting_source" gets its own text. Any other status key shows the per-entry
             * line in sequential mode, where completedCount + 1 is the position of the current
             * entry.
             */
            override fun onStatusKey(statusKey: String) {
                statusText = if (statusKey == "selecting_source") {
                    Component.translatable("dlc_manager.remote.selecting_source").string
                } else if (maxConcurrentDownloads <= 1 && entry != null) {
                    Component.translatable(
                        "dlc_manager.remote.downloading",
                        entry.resolveDisplayName(),
                        completedCount + 1,
                        totalCount
                    ).string
                } else {
                    Component.translatable("dlc_manager.remote.downloading_multi").string
                }
            }
        }
    }

    @Throws(IOException::class)

    private fun checkCanceled() {
        if (cancelRequested) {
            throw DownloadCanceledException("canceled")
        }
    }

    private fun markDownloadStart(key: String?) {
        key ?: return
        downloadStartByKey[key] = System.currentTimeMillis()
    }

    private fun isSwitchRequested(key: String?): Boolean {
        return key != null && switchRequested.contains(key)
    }

    private fun clearSwitchRequest(key: String?) {
        if (key != null) {
            switchRequested.remove(key)
        }
    }

    private fun isSwitchException(ex: IOException): Boolean {
        if (ex is DownloadSwitchException) {
            return true
        }
        return ex.cause is DownloadSwitchException
    }

    /**
     * CurseForge counts at most once whether the project or file id is set, Modrinth likewise, and
     * each direct URL counts separately. So Modrinth plus one direct URL gives 2 and shows the
     * switch, while only CurseForge ids give 1.
     */
    private fun hasMultipleSources(entry: DlcRemoteEntry?): Boolean {
        entry ?: return false
        var count = 0
        if (!entry.curseforgeProjectId.isNullOrBlank()) {
            count++
        } else if (!entry.curseforgeFileId.isNullOrBlank()) {
            count++
        }
        if (!entry.modrinthProjectId.isNullOrBlank()) {
            count++
        } else if (!entry.modrinthVersionId.isNullOrBlank()) {
            count++
        }
        val directCount = entry.directUrls.size
        if (directCount > 0) {
            count += directCount
        }
        return count > 1
    }

    /**
     * The switch is hidden when nothing is downloading, when the entry has finished, before
     * SWITCH_DELAY_MS has passed since the attempt started, or when there is no other source to
     * move to.
     */
    private fun shouldShowSwitch(key: String?, entry: DlcRemoteEntry?, progress: Float): Boolean {
        if (!downloading || key == null || entry == null) {
            return false
        }
        if (progress >= 1f) {
            return false
        }
        // No start time means the attempt has not begun or downloadEntry's finally has already
        // cleared it.
        val start = downloadStartByKey[key] ?: return false
        if (System.currentTimeMillis() - start < SWITCH_DELAY_MS) {
            return false
        }
        return hasMultipleSources(entry)
    }

    private fun drawSwitchButton(guiGraphics: GuiGraphics, x: Int, y: Int) {
        guiGraphics.fill(x, y, x + SWITCH_BUTTON_SIZE, y + SWITCH_BUTTON_SIZE, 0xFF4B4B4B.toInt())
        guiGraphics.drawString(font, ">", x + 2, y + 1, 0xE6E6E6, false)
    }

    /**
     * Recomputes the switch positions that render draws and only records the request. The download
     * thread reacts through its abort callback.
     */
    private fun handleSwitchClick(mouseX: Double, mouseY: Double): Boolean {
        if (!downloading) {
            return false
        }
        if (maxConcurrentDownloads <= 1) {
            val activeEntry = activeDownloadEntry
            val key = if (activeEntry != null) progressKey(activeEntry) else null
            if (key != null && shouldShowSwitch(key, activeEntry, currentProgress)) {
                val centerX = width / 2
                val barWidth = 240
                val barLeftX = centerX - barWidth / 2
                val switchRightX = barLeftX - SWITCH_BUTTON_PAD
                val switchLeftX = switchRightX - SWITCH_BUTTON_SIZE
                // Equals render's bottom-area y (height - 70, +12 for the status line) minus 1.
                val switchY = height - 70 + 12 - 1
                if (mouseX >= switchLeftX && mouseX <= switchLeftX + SWITCH_BUTTON_SIZE &&
                    mouseY >= switchY && mouseY <= switchY + SWITCH_BUTTON_SIZE
                ) {
                    switchRequested.add(key)
                    return true
                }
            }
            return false
        }
        // Parallel mode scans only the visible rows that currently show a switch button, using
        // render's right-aligned row layout.
        val showList = if (previewQueue.isEmpty()) missing else previewQueue
        val listTop = getListTop() + LINE_HEIGHT
        val listBottom = height - 70
        val maxVisible = max(1, (listBottom - listTop) / LINE_HEIGHT)
        val totalLines = showList.size
        val end = min(totalLines, scrollIndex + maxVisible)
        for (i in scrollIndex until end) {
            val entry = showList[i]
            val key = progressKey(entry)
            val progress = progressByKey[key] ?: continue
            if (!shouldShowSwitch(key, entry, progress)) {
                continue
            }
            val row = i - scrollIndex
            // listTop here already includes the header row, matching render's y after the
            // select-all line.
            val rowY = listTop + row * LINE_HEIGHT
            val barWidth = 36
            val textWidth = font.width("100%")
            val paddingRight = 18
            val rightX = width - paddingRight
            val textX = rightX - textWidth
            val barGap = 6
            val barRightX = textX - barGap
            val barLeftX = barRightX - barWidth
            val barY = rowY + 2
            val switchRightX = barLeftX - SWITCH_BUTTON_PAD
            val switchLeftX = switchRightX - SWITCH_BUTTON_SIZE
            val switchY = barY - 1
            if (mouseX >= switchLeftX && mouseX <= switchLeftX + SWITCH_BUTTON_SIZE &&
                mouseY >= switchY && mouseY <= switchY + SWITCH_BUTTON_SIZE
            ) {
                switchRequested.add(key)
                return true
            }
        }
        return false
    }

    /**
     * Cancel signal private to this screen, separate from the service's own cancel exception.
     * Extending IOException lets it pass through methods declared to throw IOException.
     */
    private class DownloadCanceledException : IOException {
        constructor(message: String?) : super(message)
    }

    /**
     * Stored as the last error when a switch abandons a candidate, so an entry that runs out of
     * candidates reports the switch.
     */
    private class DownloadSwitchException : IOException {
        constructor(message: String?) : super(message)
    }

    /**
     * Opens a connection that follows redirects, with the configured timeouts. A positive offset
     * adds a Range header; the only call here passes 0.
     */
    @Throws(IOException::class)
    private fun openDownload(url: String, offset: Long): DownloadInfo {
        val connection = (URI.create(url).toURL().openConnection() as HttpURLConnection)
        connection.instanceFollowRedirects = true
        connection.connectTimeout = connectTimeoutMs
        connection.readTimeout = taskTimeoutMs
        connection.setRequestProperty("User-Agent", "DLC-Manager")
        if (offset > 0L) {
            connection.setRequestProperty("Range", "bytes=$offset-")
        }
        connection.connect()
        // The header name is preferred, then a name taken from the URL the connection ended on
        // after redirects.
        var fileName = DlcDownloadHeaderUtil.extractFileNameFromHeaders(connection)
        if (fileName.isNullOrBlank()) {
            fileName = DlcDownloadUtil.extractFileNameFromUrl(connection.url.toString())
        }
        val responseCode = connection.responseCode
        val contentLength = connection.contentLengthLong
        // Total size is the body length plus the offset, so offset 1000 with length 4000 gives
        // 5000. An unknown length gives -1.
        val totalBytes = if (contentLength > 0L) {
            contentLength + max(0L, offset)
        } else {
            -1L
        }
        val contentMd5 = connection.getHeaderField("Content-MD5")
        return DownloadInfo(connection, fileName, responseCode, totalBytes, contentMd5)
    }

    /**
     * Carries the open connection and the header data read from it; the caller disconnects it.
     */
    private class DownloadInfo(
        val connection: HttpURLConnection,
        val fileName: String?,
        val responseCode: Int,
        val totalBytes: Long,
        val contentMd5: String?
    )

    /**
     * Outcome of one parallel task. The worker sets success or canceled, never both, and error
     * only on an ordinary failure.
     */
    private class DownloadResult(
        val entry: DlcRemoteEntry,
        val success: Boolean,
        val canceled: Boolean,
        val error: Exception?
    )

    /**
     * A blank name falls back to fileNameHint, then dlcIdentifier, then "dlc-download". A name
     * with no dot gets a type-based extension, so "mymod" for a MOD becomes "mymod.jar", while
     * "pack.v2" is left alone.
     */
    private fun finalizeFileName(fileName: String?, entry: DlcRemoteEntry, url: String): String {
        var resolved = fileName ?: ""
        if (resolved.isBlank()) {
            resolved = entry.fileNameHint ?: ""
            if (resolved.isBlank()) {
                resolved = entry.dlcIdentifier ?: ""
            }
            if (resolved.isBlank()) {
                resolved = "dlc-download"
            }
        }
        if (!resolved.contains(".")) {
            val ext = guessExtension(entry)
            if (ext != null) {
                resolved += ext
            }
        }
        return resolved
    }

    /**
     * MOD maps to ".jar", and every other DlcType listed maps to ".zip". A null entry or type
     * gives no extension.
     */
    private fun guessExtension(entry: DlcRemoteEntry?): String? {
        val type = entry?.type ?: return null
        return when (type) {
            DlcType.MOD -> ".jar"
            DlcType.RESOURCE_PACK, DlcType.DATA_PACK, DlcType.TACZ_PACK, DlcType.DLC_PACK, DlcType.UNKNOWN -> ".zip"
        }
    }

    /**
     * Runs exactly one check: the candidate's hash if present, else the server's Content-MD5, else
     * the expected size. Any mismatch deletes the file and throws.
     */
    @Throws(IOException::class)
    private fun verifyDownloadedFile(tempFile: Path, candidate: DlcDownloadCandidate?, info: DownloadInfo?) {
        checkCanceled()
        val hashType = candidate?.hashType
        val hashValue = candidate?.hashValue
        if (hashType != null && !hashValue.isNullOrBlank()) {
            val algorithm = mapHashAlgorithm(hashType)
            val actual = DlcDownloadUtil.computeHashHex(tempFile, algorithm)
            val expected = DlcDownloadUtil.normalizeHash(hashValue)
            if (actual == null || !actual.equals(expected, ignoreCase = true)) {
                Files.deleteIfExists(tempFile)
                throw IOException("hash mismatch")
            }
            return
        }
        // Content-MD5 is normally base64, but both the hex and base64 digests are accepted.
        if (info != null && !info.contentMd5.isNullOrBlank()) {
            val expected = DlcDownloadUtil.normalizeHash(info.contentMd5)
            val actualHex = DlcDownloadUtil.computeHashHex(tempFile, "MD5")
            val actualBase64 = DlcDownloadUtil.computeMd5Base64(tempFile)
            if (actualHex == null || actualBase64 == null) {
                Files.deleteIfExists(tempFile)
                throw IOException("hash mismatch")
            }
            if (!expected.equals(actualHex, ignoreCase = true) && !expected.equals(actualBase64, ignoreCase = true)) {
                Files.deleteIfExists(tempFile)
                throw IOException("hash mismatch")
            }
            return
        }
        // The candidate's expected size is used first, then the server's total length. With
        // neither known, the file passes unchecked.
        var expectedSize = candidate?.expectedSize ?: -1L
        if (expectedSize <= 0L && info != null && info.totalBytes > 0L) {
            expectedSize = info.totalBytes
        }
        if (expectedSize > 0L) {
            val actualSize = Files.size(tempFile)
            if (actualSize != expectedSize) {
                Files.deleteIfExists(tempFile)
                throw IOException("size mismatch")
            }
        }
    }

    /**
     * Maps common spellings to Java MessageDigest names, so "sha-1" becomes "SHA-1". Unknown names
     * are passed through unchanged.
     */
    private fun mapHashAlgorithm(hashType: String?): String? {
        if (hashType == null) {
            return null
        }
        return when (hashType.lowercase(Locale.ROOT)) {
            "md5" -> "MD5"
            "sha1", "sha-1" -> "SHA-1"
            "sha256", "sha-256" -> "SHA-256"
            "sha512", "sha-512" -> "SHA-512"
            else -> hashType
        }
    }

    /**
     * Errors from disconnect are ignored, since the connection was only opened to read headers.
     */
    private fun closeQuietly(connection: HttpURLConnection?) {
        if (connection != null) {
            try {
                connection.disconnect()
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Clears every per-key map and the active entry before a new run, so keys from an earlier run
     * cannot affect bars or switch buttons.
     */
    private fun initProgressMap(pending: List<DlcRemoteEntry>?) {
        progressByKey.clear()
        attemptByKey.clear()
        downloadStartByKey.clear()
        switchRequested.clear()
        activeDownloadEntry = null
        if (pending == null) {
            return
        }
        for (entry in pending) {
            progressByKey[progressKey(entry)] = 0f
        }
    }

    /**
     * A registered attempt that differs from attemptId means the write is stale and is dropped.
     * With no attempt registered yet, the write is accepted.
     */
    private fun setEntryProgress(key: String?, attemptId: Int, progress: Float) {
        key ?: return
        val active = attemptByKey[key]
        if (active != null && active != attemptId) {
            return
        }
        progressByKey[key] = progress
        if (maxConcurrentDownloads <= 1) {
            currentProgress = progress
        }
    }

    /**
     * Averages over totalCount, not over the map size. Example: four targets at 1, 1, 0.5 and 0
     * give 2.5 / 4 = 0.625.
     */
    private val totalProgress: Float
        get() {
            if (totalCount <= 0) {
                return 0f
            }
            var sum = 0f
            for (value in progressByKey.values) {
                sum += value.toFloat()
            }
            return sum / max(1, totalCount)
        }

    /**
     * uniqueKey plus "#" and the object's identity hash, so two distinct entry objects with the
     * same uniqueKey keep separate bars. A blank key gives "#" and the hash alone, and null gives
     * "".
     */
    private fun progressKey(entry: DlcRemoteEntry?): String {
        entry ?: return ""
        val unique = entry.uniqueKey ?: ""
        val identity = "#" + System.identityHashCode(entry)
        return if (unique.isBlank()) identity else unique + identity
    }

    /**
     * Empty under NONE_MARKER, a copy of the whole list under ALL_MARKER, otherwise the rows whose
     * selectionKey is ticked, in list order.
     */
    private fun resolveSelectionTargets(showList: List<DlcRemoteEntry>): List<DlcRemoteEntry> {
        if (showList.isEmpty()) {
            return emptyList()
        }
        if (isNoneSelected()) {
            return emptyList()
        }
        if (isAllSelected()) {
            return ArrayList(showList)
        }
        val result = ArrayList<DlcRemoteEntry>()
        for (entry in showList) {
            if (selectedKeys.contains(selectionKey(entry))) {
                result.add(entry)
            }
        }
        return result
    }

    /**
     * The marker goes under the first configured DLC root; with no roots, nothing is written.
     * clearSkipMarker mirrors this.
     */
    private fun writeSkipMarker() {
        val root = firstDlcRoot() ?: return
        DlcRemoteMarker.writePartMarker(root, partMarkerKey)
    }

    private fun clearSkipMarker() {
        val root = firstDlcRoot() ?: return
        DlcRemoteMarker.clearPartMarker(root, partMarkerKey)
    }

    private fun firstDlcRoot(): Path? {
        val roots = DlcConfig.getDlcRoots()
        return if (roots.isEmpty()) null else roots[0]
    }

    /**
     * Example with rows A, B and C all ticked: unticking B leaves {A, C}, ticking B again fills
     * all three and collapses back to ALL_MARKER, and unticking everything becomes NONE_MARKER.
     */
    private fun toggleSelection(entry: DlcRemoteEntry, showList: List<DlcRemoteEntry>) {
        val key = selectionKey(entry)
        if (key.isBlank()) {
            return
        }
        // Leaving select-all expands it into explicit keys minus the clicked one. With a single
        // row this leaves nothing, so NONE_MARKER is set.
        if (isAllSelected() && showList.isNotEmpty()) {
            selectedKeys.clear()
            for (item in showList) {
                val itemKey = selectionKey(item)
                if (!itemKey.isBlank() && itemKey != key) {
                    selectedKeys.add(itemKey)
                }
            }
            if (selectedKeys.isEmpty()) {
                selectedKeys.add(NONE_MARKER)
            }
            return
        }
        if (isNoneSelected()) {
            selectedKeys.clear()
        }
        if (selectedKeys.contains(key)) {
            selectedKeys.remove(key)
        } else {
            selectedKeys.add(key)
        }
        // A full set is stored as ALL_MARKER again, which is what lets a select-all run clear the
        // marker later.
        if (showList.isNotEmpty() && selectedKeys.size == showList.size) {
            selectedKeys.clear()
            selectedKeys.add(ALL_MARKER)
            return
        }
        if (selectedKeys.isEmpty()) {
            selectedKeys.add(NONE_MARKER)
        }
    }

    /**
     * Prefers the config path, then dlcIdentifier, then uniqueKey. Rows that resolve to the same
     * string share one tick state.
     */
    private fun selectionKey(entry: DlcRemoteEntry?): String {
        entry ?: return ""
        val config = entry.configPath
        if (config != null) {
            return config.toString()
        }
        val id = entry.dlcIdentifier
        if (!id.isNullOrBlank()) {
            return id
        }
        return entry.uniqueKey ?: ""
    }

    /**
     * Draws a 1 px border, an inner background, and a fill inset by 2 px when checked.
     */
    private fun drawCheckbox(guiGraphics: GuiGraphics, x: Int, y: Int, size: Int, checked: Boolean) {
        val bg = 0xFF2B2B2B.toInt()
        val border = 0xFF6B6B6B.toInt()
        val fill = 0xFF4CAF50.toInt()
        guiGraphics.fill(x, y, x + size, y + size, border)
        guiGraphics.fill(x + 1, y + 1, x + size - 1, y + size - 1, bg)
        if (checked) {
            guiGraphics.fill(x + 2, y + 2, x + size - 2, y + size - 2, fill)
        }
    }

    /**
     * Must stay in step with render's header layout: title, description, and the optional
     * detecting line.
     */
    private fun getListTop(): Int {
        var y = 20 + 18 + 16
        if (detecting && !downloading) {
            y += 12
        }
        return y
    }

    /**
     * Toggles between the two markers. Any partial choice is discarded either way.
     */
    private fun toggleSelectAll() {
        if (isAllSelected()) {
            selectedKeys.clear()
            selectedKeys.add(NONE_MARKER)
        } else {
            selectedKeys.clear()
            selectedKeys.add(ALL_MARKER)
        }
    }

    private fun isAllSelected(): Boolean {
        return selectedKeys.contains(ALL_MARKER)
    }

    private fun isNoneSelected(): Boolean {
        return selectedKeys.contains(NONE_MARKER)
    }

    /**
     * Returns the entries that failed in this batch. Sequential mode walks them in order on this
     * thread, and parallel mode runs them on a pool.
     */
    private fun runDownloadBatch(pending: List<DlcRemoteEntry>): List<DlcRemoteEntry> {
        val failed = ArrayList<DlcRemoteEntry>()
        if (pending.isEmpty()) {
            return failed
        }
        if (cancelRequested) {
            return failed
        }
        if (maxConcurrentDownloads <= 1) {
            for (entry in pending) {
                if (cancelRequested) {
                    break
                }
                statusText = Component.translatable("dlc_manager.remote.downloading", entry.resolveDisplayName(), completedCount + 1, totalCount).string
                try {
                    downloadEntry(entry)
                    completedCount++
                } catch (e: Exception) {
                    // A cancel exception stops the loop without marking the entry as failed.
                    if (e is DownloadCanceledException) {
                        cancelRequested = true
                        break
                    }
                    failed.add(entry)
                    errorText = Component.translatable("dlc_manager.remote.error", e.message).string
                }
                if (cancelRequested) {
                    break
                }
            }
            return failed
        }
        // A new pool is made for each batch. shutdownNow afterwards interrupts any tasks still
        // running after a cancel.
        val executor = Executors.newFixedThreadPool(maxConcurrentDownloads)
        val completion = ExecutorCompletionService<DownloadResult>(executor)
        for (entry in pending) {
            // All tasks are submitted at once, and the pool size limits how many run together.
            completion.submit { this.downloadEntryWithResult(entry) }
        }
        // Takes one result per submitted task, in the order they finish rather than submission
        // order.
        for (i in pending.indices) {
            try {
                val future = completion.take()
                val result = future.get()
                // A canceled result raises the flag, which makes the other tasks stop at their
                // next check.
                if (result.canceled) {
                    cancelRequested = true
                } else if (result.success) {
                    completedCount++
                } else {
                    failed.add(result.entry)
                    if (result.error != null) {
                        errorText = Component.translatable("dlc_manager.remote.error", result.error.message).string
                    }
                }
            } catch (e: Exception) {
                if (e is DownloadCanceledException) {
                    cancelRequested = true
                } else {
                    errorText = Component.translatable("dlc_manager.remote.error", e.message).string
                    failed.add(pending[i])
                }
            }
            // Breaking out leaves unfinished tasks to shutdownNow and to their own cancel checks.
            if (cancelRequested) {
                break
            }
        }
        executor.shutdownNow()
        return failed
    }

    /**
     * Turns every outcome into a DownloadResult, so future.get only throws for failures outside
     * downloadEntry itself.
     */
    private fun downloadEntryWithResult(entry: DlcRemoteEntry): DownloadResult {
        return try {
            downloadEntry(entry)
            DownloadResult(entry, true, false, null)
        } catch (e: DownloadCanceledException) {
            DownloadResult(entry, false, true, null)
        } catch (e: Exception) {
            DownloadResult(entry, false, false, e)
        }
    }

    private fun stripJson(name: String): String {
        return DlcDcFormatUtil.stripConfigExtension(name)
    }

    /**
     * Layout values are in pixels. The two markers live in selectedKeys alongside real keys, and
     * SWITCH_DELAY_MS is 20 seconds.
     */
    companion object {
        private const val LINE_HEIGHT = 10
        private const val CHECKBOX_SIZE = 8
        private const val CHECKBOX_X = 12
        private const val NONE_MARKER = "__NONE__"
        private const val ALL_MARKER = "__ALL__"
        private const val SWITCH_DELAY_MS = 20_000L
        private const val SWITCH_BUTTON_SIZE = 8
        private const val SWITCH_BUTTON_PAD = 4
    }
}
