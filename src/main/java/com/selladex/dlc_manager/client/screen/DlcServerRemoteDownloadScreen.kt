/*
 * Lists the items the server reports as missing, lets the player tick which ones to fetch, asks
 * the server to download them and shows per-item and overall progress until the server reports it
 * has finished. init builds the buttons and starts an async fetch, and the result is applied on
 * the client thread: it fills items, shows an error, or returns to the parent when nothing is
 * missing. The download button sends the selection and, once the server accepts it, a background
 * thread polls status every 200 ms, writing status and progressByKey for render to read each
 * frame. The list geometry is recomputed in render and in each mouse handler from getListTop, so
 * the drawing and the hit tests agree.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.core.DlcTextFormatter
import com.selladex.dlc_manager.client.server.DlcServerConnection
import com.selladex.dlc_manager.client.server.DlcServerEntry
import com.selladex.dlc_manager.client.server.DlcServerRemoteItem
import com.selladex.dlc_manager.client.server.DlcServerRemoteStatus
import com.selladex.dlc_manager.core.DlcDcConfigIO
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * parent is the screen restored by the back button, by an empty missing list and by a finished
 * download; serverEntry is passed unchanged to every DlcServerConnection call.
 */
class DlcServerRemoteDownloadScreen(
    private val parent: Screen?,
    private val serverEntry: DlcServerEntry?
) : DlcScreenCompat.MouseScroll(Component.translatable("dlc_manager.remote.title")) {

    /**
     * Holds either ALL_MARKER alone, meaning every item, or explicit item keys; an empty set means
     * nothing is selected and handleDownload refuses to start.
     */
    private val selectedKeys = hashSetOf(ALL_MARKER)
    /**
     * Written by the poller thread and read by render on the client thread, hence a concurrent
     * map; each value is a downloaded fraction that render clamps to 0..1.
     */
    private val progressByKey = ConcurrentHashMap<String, Float>()

    /**
     * Replaced as a whole when the fetch completes and never changed in place afterwards.
     */
    @Volatile
    private var items: List<DlcServerRemoteItem> = emptyList()
    private var downloadButton: Button? = null
    private var backButton: Button? = null
    /**
     * Stays true until the missing-list fetch completes; while true, render and getListTop add a
     * 12-pixel line above the list.
     */
    @Volatile
    private var loading = true
    /**
     * Set on the client thread when a download is requested and cleared by the poller on finish or
     * by the failed-start path; it is the poller's loop condition and blocks checkbox clicks.
     */
    @Volatile
    private var downloading = false
    @Volatile
    private var status: DlcServerRemoteStatus? = null
    @Volatile
    private var errorText: String? = null
    /**
     * Index of the first visible row, kept within 0..maxScroll by the scroll handlers and
     * re-clamped in render when the list or the window shrinks.
     */
    private var scrollIndex = 0
    private var draggingScrollBar = false
    /**
     * Distance from the top of the scroll thumb to the point where it was grabbed, so that
     * dragging does not make the thumb jump under the cursor.
     */
    private var scrollBarDragOffset = 0
    /**
     * Highest overall progress shown so far, so that the total bar never moves backwards between
     * polls.
     */
    private var lastTotalProgress = 0.0f

    /**
     * Each call rebuilds both buttons and starts a new fetch of the missing list.
     */
    override fun init() {
        val buttonWidth = 120
        val buttonHeight = 20
        // The buttons sit 40 pixels above the bottom, and the list ends at height - 70, leaving
        // room for the overall progress lines. With width 400 the download button spans 74..194
        // and the back button spans 206..326.
        val y = height - 40

        val download = Button.builder(Component.translatable("dlc_manager.remote.download")) {
            handleDownload()
        }.bounds(width / 2 - buttonWidth - 6, y, buttonWidth, buttonHeight).build()
        // Enabled only after the fetch returns a non-empty list.
        download.active = false

        val back = Button.builder(Component.translatable("dlc_manager.required.skip")) {
            Minecraft.getInstance().setScreen(parent)
        }.bounds(width / 2 + 6, y, buttonWidth, buttonHeight).build()

        downloadButton = download
        backButton = back
        addRenderableWidget(download)
        addRenderableWidget(back)

        loadMissingList()
    }

    /**
     * fetchMissing already turns every exception into null, so the ignored throwable is never the
     * only sign of failure, and a null list is treated as a failed fetch.
     */
    private fun loadMissingList() {
        loading = true
        CompletableFuture.supplyAsync { fetchMissing() }.whenComplete { list, _ ->
            Minecraft.getInstance().execute {
                loading = false
                if (list == null) {
                    errorText = Component.translatable("dlc_manager.server.remote_missing_failed").string
                    return@execute
                }
                items = list
                // Nothing is missing, so the screen closes straight back to the parent.
                if (items.isEmpty()) {
                    Minecraft.getInstance().setScreen(parent)
                    return@execute
                }
                downloadButton?.active = true
            }
        }
    }

    /**
     * Passes the same 8000 value that startDownload uses; the status polls use 3000.
     */
    private fun fetchMissing(): List<DlcServerRemoteItem>? {
        return try {
            DlcServerConnection.fetchRemoteMissingList(serverEntry, 8000)
        } catch (_: Exception) {
            null
        }
    }

    private fun handleDownload() {
        // Guards against a second click starting a second download and a second poller, and
        // against an empty selection, which the server would take for every item.
        if (downloading || selectedKeys.isEmpty()) return
        // Set before the async start so that render and mouseClicked see the download as running
        // at once, which also locks the checkboxes.
        downloading = true
        downloadButton?.active = false
        // Polling starts only after the server accepted the start request. This callback runs off
        // the client thread; a refused start frees the button again.
        CompletableFuture.supplyAsync { startDownload() }.whenComplete { started, _ ->
            if (started == null) {
                // The start was refused or threw, so the state is reset on the client thread and
                // the button becomes clickable again.
                Minecraft.getInstance().execute {
                    downloading = false
                    downloadButton?.active = true
                    errorText = Component.translatable("dlc_manager.server.remote_missing_failed").string
                }
                return@whenComplete
            }
            // Runs on the thread that completed the future; the status returned by the start
            // request is only checked for null, and all progress comes from polling.
            startPolling()
        }
    }

    /**
     * Any exception, including one thrown while building the key list, is reported as null, which
     * handleDownload treats as a refused start.
     */
    private fun startDownload(): DlcServerRemoteStatus? {
        return try {
            val keys = resolveSelectionKeys()
            DlcServerConnection.startRemoteDownload(serverEntry, 8000, keys)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * The poller runs on its own thread every 200 ms until downloading is cleared or the screen is
     * left. A null status (failed or timed-out request) is skipped and retried, so otherwise only
     * a finished status or an interrupt ends the loop.
     */
    private fun startPolling() {
        Thread({
            while (downloading && Minecraft.getInstance().screen === this) {
                // This runs on the poller thread; both fetchStatus and updateStatus are called
                // here, away from the client thread.
                val next = fetchStatus()
                if (next != null) {
                    updateStatus(next)
                    if (next.finished) {
                        // Cleared before the hop to the client thread, so render stops drawing
                        // progress at once and the loop cannot poll again.
                        downloading = false
                        // Computed on the poller thread from the final status; only the boolean is
                        // captured into the client-thread task.
                        val ok = isStatusOk(next)
                        Minecraft.getInstance().execute {
                            if (ok) {
                                DlcScreenCompat.addOrUpdatePeriodicNotification(Minecraft.getInstance().toasts, Component.translatable("dlc_manager.server.remote_missing_success"), Component.empty())
                            } else {
                                DlcScreenCompat.addOrUpdatePeriodicNotification(Minecraft.getInstance().toasts, Component.translatable("dlc_manager.server.remote_missing_failed"), Component.empty())
                            }
                            // Only these two parent types are told to refresh; any other parent is
                            // simply shown again.
                            when (parent) {
                                is DlcServerManagerScreen -> parent.refreshServerInfo()
                                is DlcServerMaLiLibScreen -> parent.refreshServerInfo()
                            }
                            // Closes only if the player is still on this screen, so it does not
                            // override navigation the player has already made.
                            if (Minecraft.getInstance().screen === this) Minecraft.getInstance().setScreen(parent)
                        }
                        break
                    }
                }
                try {
                    Thread.sleep(200L)
                } catch (_: InterruptedException) {
                    break
                }
            }
        }, "dlc-server-remote-poll").start()
    }

    /**
     * A single item that is done but failed makes the whole result a failure even when the overall
     * flag says success; otherwise the overall flag decides.
     */
    private fun isStatusOk(next: DlcServerRemoteStatus?): Boolean {
        if (next == null) {
            return false
        }
        for (item in next.items) {
            if (item.done && !item.success) {
                return false
            }
        }
        return next.success
    }

    /**
     * Any exception becomes null, which the poller skips before waiting for the next round.
     */
    private fun fetchStatus(): DlcServerRemoteStatus? {
        return try {
            DlcServerConnection.fetchRemoteDownloadStatus(serverEntry, 3000)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Progress for each item is its byte fraction; if totalBytes is 0, it is 1 when the item is
     * done and 0 otherwise. For example, 512 of 2048 bytes gives 0.25. Items without a key are
     * skipped, and no clamping is done here.
     */
    private fun updateStatus(next: DlcServerRemoteStatus?) {
        status = next
        if (next == null) {
            return
        }
        for (item in next.items) {
            val key = item.key ?: continue
            val progress = if (item.totalBytes > 0L) {
                item.downloadedBytes.toFloat() / item.totalBytes.toFloat()
            } else if (item.done) {
                1.0f
            } else {
                0.0f
            }
            progressByKey[key] = progress
        }
    }

    /**
     * The fixed offsets of 20, 18 and 16 add up to the 54 used by getListTop, and each optional
     * 12-pixel line must stay in step with that method.
     */
    override fun render(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick)

        val centerX = width / 2
        var y = 20
        guiGraphics.drawCenteredString(font, title, centerX, y, 0xFFFFFF)
        y += 18

        guiGraphics.drawCenteredString(font, Component.translatable("dlc_manager.remote.desc"), centerX, y, 0xC8C8C8)
        y += 16

        if (loading) {
            guiGraphics.drawCenteredString(font, Component.translatable("dlc_manager.remote.detecting"), centerX, y, 0xE6E6E6)
            y += 12
        }
        if (!errorText.isNullOrBlank()) {
            guiGraphics.drawCenteredString(font, DlcTextFormatter.parse(errorText!!), centerX, y, 0xE6E6E6)
            y += 12
        }

        val listTop = y
        drawCheckbox(guiGraphics, CHECKBOX_X, listTop + 1, CHECKBOX_SIZE, isAllSelected())
        guiGraphics.drawString(font, Component.translatable("dlc_manager.remote.select_all"), CHECKBOX_X + CHECKBOX_SIZE + 6, listTop, 0xE6E6E6, false)

        val listStart = listTop + LINE_HEIGHT
        val listBottom = height - 70
        // Example: height 240 with no status lines gives listStart 64 and listBottom 170, so 10
        // rows are visible; 25 items then give a maxScroll of 15.
        val maxVisible = max(1, (listBottom - listStart) / LINE_HEIGHT)
        val totalLines = items.size
        val maxScroll = max(0, totalLines - maxVisible)
        if (scrollIndex > maxScroll) {
            scrollIndex = maxScroll
        }

        val end = min(totalLines, scrollIndex + maxVisible)
        for (i in scrollIndex until end) {
            val item = items[i]
            val rowY = listStart + (i - scrollIndex) * LINE_HEIGHT
            // An item is drawn checked either through the all marker or through its own key; its
            // key is compared as is, so a null key matches only if null was added.
            val checked = isAllSelected() || selectedKeys.contains(item.key)
            drawCheckbox(guiGraphics, CHECKBOX_X, rowY + 1, CHECKBOX_SIZE, checked)
            val name = resolveDisplayName(item)
            guiGraphics.drawString(font, DlcTextFormatter.parse(name), CHECKBOX_X + CHECKBOX_SIZE + 6, rowY, 0xE6E6E6, false)
            if (downloading) {
                val progress = progressByKey[item.key]
                if (progress != null) {
                    // For example, a progress of 0.256 is shown as 26%, and values outside 0..1
                    // are clamped before the conversion.
                    val percent = (max(0.0f, min(1.0f, progress)) * 100.0f).roundToInt()
                    val progressText = "$percent%"
                    val textWidth = font.width(progressText)
                    // Reserving the width of "100%" keeps the bar in a fixed position while the
                    // right-aligned percentage text changes width.
                    val percentBoxWidth = font.width("100%")
                    val barWidth = 36
                    val barHeight = 6
                    val percentRight = width - 18
                    val percentLeft = percentRight - percentBoxWidth
                    val barRight = percentLeft - 6
                    val barLeft = barRight - barWidth
                    val barY = rowY + 2
                    drawProgressBar(guiGraphics, barLeft, barY, barWidth, barHeight, progress)
                    guiGraphics.drawString(font, progressText, percentRight - textWidth, rowY, 0xC8C8C8, false)
                }
            }
        }

        drawScrollBar(guiGraphics, listStart, listBottom, totalLines, maxVisible, maxScroll)

        val currentStatus = status
        // The overall bar appears only once the poller has stored a status for the current
        // download.
        if (downloading && currentStatus != null) {
            y = height - 70
            val totalProgress = resolveTotalProgress(currentStatus)
            guiGraphics.drawCenteredString(font, Component.translatable("dlc_manager.remote.downloading_multi"), centerX, y, 0xE6E6E6)
            y += 12
            drawProgressBar(guiGraphics, centerX - 120, y, 240, 8, totalProgress)
            val percent = (totalProgress * 100.0f).roundToInt()
            guiGraphics.drawCenteredString(font, "$percent%", centerX, y + 10, 0xC8C8C8)
        }

        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)
    }

    /**
     * Looks for a name in this order: the client language's entry, en_us, the first map value, the
     * plain name, the key, and finally an empty string. Blank entries fall through to the next
     * choice.
     */
    private fun resolveDisplayName(item: DlcServerRemoteItem?): String {
        if (item == null) {
            return ""
        }
        if (item.displayNames.isNotEmpty()) {
            val lang = DlcDcConfigIO.normalizeLangKey(Minecraft.getInstance().options.languageCode)
            var name = lang?.let { item.displayNames[it] }
            if (name.isNullOrBlank()) {
                name = item.displayNames["en_us"]
            }
            if (name.isNullOrBlank()) {
                name = item.displayNames.values.firstOrNull()
            }
            if (!name.isNullOrBlank()) {
                return name
            }
        }
        if (!item.name.isNullOrBlank()) {
            return item.name!!
        }
        return item.key ?: ""
    }

    /**
     * Averages the clamped per-item fractions, or else uses the byte totals, or else the completed
     * count. Items at 1.0, 0.5 and 0 give 0.5. Every branch except the last is held monotonic
     * through lastTotalProgress.
     */
    private fun resolveTotalProgress(status: DlcServerRemoteStatus?): Float {
        if (status == null) {
            return 0.0f
        }
        if (status.items.isNotEmpty()) {
            var sum = 0.0f
            var count = 0
            for (item in status.items) {
                val progress = if (item.totalBytes > 0L) {
                    item.downloadedBytes.toFloat() / item.totalBytes.toFloat()
                } else if (item.done) {
                    1.0f
                } else {
                    0.0f
                }
                sum += max(0.0f, min(1.0f, progress))
                count++
            }
            if (count > 0) {
                val computed = sum / count.toFloat()
                val clamped = max(0.0f, min(1.0f, computed))
                lastTotalProgress = max(lastTotalProgress, clamped)
                return lastTotalProgress
            }
        }
        if (status.totalBytes > 0L) {
            val computed = max(0.0f, min(1.0f, status.downloadedBytes.toFloat() / status.totalBytes.toFloat()))
            lastTotalProgress = max(lastTotalProgress, computed)
            return lastTotalProgress
        }
        if (status.totalCount > 0) {
            val computed = max(0.0f, min(1.0f, status.completedCount.toFloat() / status.totalCount.toFloat()))
            lastTotalProgress = max(lastTotalProgress, computed)
            return lastTotalProgress
        }
        return 0.0f
    }

    override fun handleCompatibleMouseScrolled(mouseX: Double, mouseY: Double, deltaY: Double): Boolean {
        return handleMouseScrolled(deltaY)
    }

    /**
     * Moves exactly one row per event whatever the size of the delta: a positive deltaY moves
     * toward the top. It returns false when the whole list fits, so the event is not consumed.
     */
    private fun handleMouseScrolled(deltaY: Double): Boolean {
        val listTop = getListTop() + LINE_HEIGHT
        val listBottom = height - 70
        val maxVisible = max(1, (listBottom - listTop) / LINE_HEIGHT)
        val totalLines = items.size
        val maxScroll = max(0, totalLines - maxVisible)
        if (maxScroll > 0) {
            val step = if (deltaY > 0) -1 else 1
            scrollIndex = max(0, min(maxScroll, scrollIndex + step))
            return true
        }
        return false
    }
    /**
     * A left click on the scroll bar takes priority; checkboxes react only while no download runs,
     * and only the 8-pixel box is a hit target, not the label.
     */
    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (button == 0 && beginScrollDrag(mouseX, mouseY)) {
            return true
        }
        if (!downloading) {
            val listTop = getListTop()
            val listBottom = height - 70
            if (mouseY >= listTop && mouseY < listTop + LINE_HEIGHT) {
                val boxY = listTop + 1
                if (mouseX >= CHECKBOX_X && mouseX <= CHECKBOX_X + CHECKBOX_SIZE
                    && mouseY >= boxY && mouseY <= boxY + CHECKBOX_SIZE) {
                    toggleSelectAll()
                    return true
                }
            }

            val listStart = listTop + LINE_HEIGHT
            if (mouseY >= listStart && mouseY < listBottom) {
                // Example: with listStart 64, mouseY 87 gives row 2, whose box spans y 85..93, so
                // the click toggles items[scrollIndex + 2].
                val row = ((mouseY - listStart) / LINE_HEIGHT).toInt()
                val index = scrollIndex + row
                if (index in items.indices) {
                    val boxY = listStart + row * LINE_HEIGHT + 1
                    if (mouseX >= CHECKBOX_X && mouseX <= CHECKBOX_X + CHECKBOX_SIZE
                        && mouseY >= boxY && mouseY <= boxY + CHECKBOX_SIZE) {
                        toggleSelection(items[index])
                        return true
                    }
                }
            }
        }
        return super.mouseClicked(mouseX, mouseY, button)
    }
    /**
     * While a thumb drag is active, every left-button move repositions the list and consumes the
     * event.
     */
    override fun mouseDragged(mouseX: Double, mouseY: Double, button: Int, deltaX: Double, deltaY: Double): Boolean {
        if (button == 0 && draggingScrollBar) {
            updateScrollFromDrag(mouseY)
            return true
        }
        return super.mouseDragged(mouseX, mouseY, button, deltaX, deltaY)
    }

    /**
     * Ends a thumb drag; any other release is passed to the base screen.
     */
    override fun mouseReleased(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (button == 0 && draggingScrollBar) {
            draggingScrollBar = false
            return true
        }
        return super.mouseReleased(mouseX, mouseY, button)
    }

    /**
     * The thumb height is proportional to the visible share of the list, with a minimum of 12.
     * With a 106-pixel track and 10 of 25 rows visible it is 42 pixels, leaving 64 pixels of
     * travel; at scrollIndex 15 of 15 the thumb sits at the bottom.
     */
    private fun drawScrollBar(
        guiGraphics: GuiGraphics,
        top: Int,
        bottom: Int,
        totalLines: Int,
        maxVisible: Int,
        maxScroll: Int
    ) {
        if (maxScroll <= 0 || totalLines <= maxVisible) {
            return
        }
        val barX = width - 12
        val barWidth = 4
        val barHeight = max(12, (bottom - top) * maxVisible / totalLines)
        val trackHeight = bottom - top
        val maxTrack = max(1, trackHeight - barHeight)
        val barY = top + (scrollIndex.toFloat() / maxScroll.toFloat() * maxTrack).toInt()
        guiGraphics.fill(barX, top, barX + barWidth, bottom, 0xFF2B2B2B.toInt())
        guiGraphics.fill(barX, barY, barX + barWidth, barY + barHeight, 0xFF6B6B6B.toInt())
    }

    /**
     * Uses the same geometry as drawScrollBar. A press on the thumb starts a drag that keeps the
     * grab offset; a press elsewhere on the track centres the thumb on the pointer and jumps
     * there. Both cases consume the click.
     */
    private fun beginScrollDrag(mouseX: Double, mouseY: Double): Boolean {
        val listTop = getListTop() + LINE_HEIGHT
        val listBottom = height - 70
        val maxVisible = max(1, (listBottom - listTop) / LINE_HEIGHT)
        val totalLines = items.size
        val maxScroll = max(0, totalLines - maxVisible)
        if (maxScroll <= 0 || totalLines <= maxVisible) {
            return false
        }
        val barX = width - 12
        val barWidth = 4
        val barHeight = max(12, (listBottom - listTop) * maxVisible / totalLines)
        val trackHeight = listBottom - listTop
        val maxTrack = max(1, trackHeight - barHeight)
        val barY = listTop + (scrollIndex.toFloat() / maxScroll.toFloat() * maxTrack).toInt()
        if (mouseX < barX || mouseX > barX + barWidth || mouseY < listTop || mouseY > listBottom) {
            return false
        }
        if (mouseY in barY.toDouble()..(barY + barHeight).toDouble()) {
            draggingScrollBar = true
            scrollBarDragOffset = mouseY.toInt() - barY
            return true
        }
        var targetBarY = mouseY.toInt() - barHeight / 2
        targetBarY = max(listTop, min(listTop + maxTrack, targetBarY))
        // Maps the thumb position back to a row. Example: 32 of 64 pixels of travel with a
        // maxScroll of 15 gives 7.5, which rounds to 8.
        val newIndex = (((targetBarY - listTop).toFloat() / maxTrack.toFloat()) * maxScroll.toFloat()).roundToInt()
        scrollIndex = max(0, min(maxScroll, newIndex))
        return true
    }

    /**
     * Same mapping as a track click, but it keeps the grab offset instead of centring, and it does
     * nothing once the list fits.
     */
    private fun updateScrollFromDrag(mouseY: Double) {
        val listTop = getListTop() + LINE_HEIGHT
        val listBottom = height - 70
        val maxVisible = max(1, (listBottom - listTop) / LINE_HEIGHT)
        val totalLines = items.size
        val maxScroll = max(0, totalLines - maxVisible)
        if (maxScroll <= 0 || totalLines <= maxVisible) {
            return
        }
        val barHeight = max(12, (listBottom - listTop) * maxVisible / totalLines)
        val trackHeight = listBottom - listTop
        val maxTrack = max(1, trackHeight - barHeight)
        var targetBarY = mouseY.toInt() - scrollBarDragOffset
        targetBarY = max(listTop, min(listTop + maxTrack, targetBarY))
        val newIndex = (((targetBarY - listTop).toFloat() / maxTrack.toFloat()) * maxScroll.toFloat()).roundToInt()
        scrollIndex = max(0, min(maxScroll, newIndex))
    }

    private fun drawProgressBar(guiGraphics: GuiGraphics, x: Int, y: Int, width: Int, height: Int, progress: Float) {
        val bg = 0xFF2B2B2B.toInt()
        val fg = 0xFF4CAF50.toInt()
        guiGraphics.fill(x, y, x + width, y + height, bg)
        // The filled width is truncated, so a 36-pixel bar at 0.5 fills 18 pixels.
        val filled = (width * max(0.0f, min(1.0f, progress))).toInt()
        guiGraphics.fill(x, y, x + filled, y + height, fg)
    }

    /**
     * Draws a 1-pixel outline with a dark inner square, plus a green square inset by 2 pixels when
     * checked.
     */
    private fun drawCheckbox(guiGraphics: GuiGraphics, x: Int, y: Int, size: Int, checked: Boolean) {
        val bg = 0xFF2B2B2B.toInt()
        val outline = 0xFF6B6B6B.toInt()
        val fill = 0xFF4CAF50.toInt()
        guiGraphics.fill(x, y, x + size, y + size, outline)
        guiGraphics.fill(x + 1, y + 1, x + size - 1, y + size - 1, bg)
        if (checked) {
            guiGraphics.fill(x + 2, y + 2, x + size - 2, y + size - 2, fill)
        }
    }

    /**
     * Equals render's listTop of 20 + 18 + 16, plus 12 for each loading or error line drawn.
     */
    private fun getListTop(): Int {
        return 54 + (if (loading) 12 else 0) + (if (!errorText.isNullOrBlank()) 12 else 0)
    }

    private fun isAllSelected(): Boolean {
        return selectedKeys.contains(ALL_MARKER)
    }

    /**
     * From all, it goes to an empty set (nothing selected, download blocked); from any explicit
     * set, including an empty one, it goes to all.
     */
    private fun toggleSelectAll() {
        if (isAllSelected()) {
            selectedKeys.clear()
        } else {
            selectedKeys.clear()
            selectedKeys.add(ALL_MARKER)
        }
    }

    /**
     * Items with a blank key cannot be toggled, and items with a null key are left out of the
     * explicit list built from the all state.
     */
    private fun toggleSelection(item: DlcServerRemoteItem?) {
        val key = item?.key
        if (key.isNullOrBlank()) {
            return
        }
        if (isAllSelected()) {
            // Switch from "all" to an explicit list of every key except the toggled one
            selectedKeys.clear()
            for (entry in items) {
                val entryKey = entry.key
                if (entryKey == null || entryKey == key) {
                    continue
                }
                selectedKeys.add(entryKey)
            }
            return
        } else if (selectedKeys.contains(key)) {
            selectedKeys.remove(key)
        } else {
            selectedKeys.add(key)
        }

        // Collapses back to the marker once the count of explicit keys equals the item count. For
        // example, with items A, B and C all selected, unticking B leaves {A, C}, and ticking it
        // again restores ALL_MARKER.
        if (items.isNotEmpty() && selectedKeys.size == items.size) {
            selectedKeys.clear()
            selectedKeys.add(ALL_MARKER)
        }
    }

    /**
     * Turns the all state into an empty list and returns any other selection as a new list, so
     * ALL_MARKER itself is never sent.
     */
    private fun resolveSelectionKeys(): List<String> {
        if (isAllSelected()) {
            return emptyList()
        }
        return ArrayList(selectedKeys)
    }

    /**
     * Layout sizes are in GUI pixels, and LINE_HEIGHT is both the row spacing and the unit of
     * every row hit test.
     */
    companion object {
        private const val LINE_HEIGHT = 10
        private const val CHECKBOX_SIZE = 8
        private const val CHECKBOX_X = 12
        private const val ALL_MARKER = "__ALL__"
    }
}
