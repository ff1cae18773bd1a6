/*
 * Fetches the server's list of required content off the client thread and shows the items that are
 * in the list and not hidden as scrollable rows, each with a download or uninstall button. Network
 * results come back on worker threads and are handed to the client thread with Minecraft.execute
 * before lists or widgets change. A download sends a request, then a polling thread reads status
 * every 200 ms into progressById and batchState, which render draws each frame. When the download
 * finishes or an uninstall completes, the list is fetched again, so applied flags and buttons
 * follow the server's state. Volatile fields and a concurrent map hold the state that both threads
 * touch.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.core.DlcTextFormatter
import com.selladex.dlc_manager.client.required.DlcRequiredNotice
import com.selladex.dlc_manager.client.server.DlcServerConnection
import com.selladex.dlc_manager.client.server.DlcServerEntry
import com.selladex.dlc_manager.client.server.DlcServerRequiredItem
import com.selladex.dlc_manager.client.server.DlcServerRequiredStatus
import java.util.ArrayDeque
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import net.minecraft.ChatFormatting
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

/**
 * 服务端必要列表管理界面。
 * - 只展示允许展示且显示于列表的内容
 * - 提供单项下载与一键下载
 * - 进度显示在按钮上
 * - 悬停提示使用 tips，按当前语言选择，缺失时回退 en_us
 */
class DlcServerRequiredManagerScreen(
    private val parent: Screen?,
    private val serverEntry: DlcServerEntry?
) : DlcScreenCompat.MouseScroll(Component.translatable("dlc_manager.required.manage_title")) {
    /**
     * Every fetched item, hidden ones included, so the reverse dependency map covers items that
     * have no row.
     */
    private val allItems = mutableListOf<DlcServerRequiredItem>()
    /**
     * Items that get a row, in server order; a row's position here is what scrollIndex counts
     * against.
     */
    private val visibleItems = mutableListOf<DlcServerRequiredItem>()
    /**
     * Maps id to item for all non-blank ids, hidden ones included; if an id repeats, the later
     * item replaces the earlier one.
     */
    private val index = mutableMapOf<String, DlcServerRequiredItem>()
    /**
     * Reverse dependency map from a dependency id to the ids of the items that list it; setItems
     * replaces it as a whole.
     */
    private var dependents = mapOf<String, Set<String>>()
    /**
     * Row buttons keyed by item id, emptied and refilled on every widget rebuild.
     */
    private val entryButtons = mutableMapOf<String, Button>()
    /**
     * Per-item fraction from 0 to 1. The polling thread writes it and render reads it, hence the
     * concurrent map. Holding a key also blanks that row's button label while downloading.
     */
    private val progressById = ConcurrentHashMap<String, Float>()
    private var applyAllButton: Button? = null
    private var backButton: Button? = null
    /**
     * Progress of an apply-all batch, drawn over the apply-all button while running is true.
     */
    private val batchState = InstallState()

    /**
     * The manage description, already split into display lines.
     */
    private var noticeLines = emptyList<String>()
    @Volatile private var loading = false
    /**
     * Guards against overlapping downloads and keeps the polling loop alive; both the client
     * thread and the polling thread write it.
     */
    @Volatile private var downloading = false
    @Volatile private var status: DlcServerRequiredStatus? = null
    @Volatile private var errorText: String? = null
    /**
     * Message of the last failed network call, set on a worker thread and read in the completion
     * callback.
     */
    @Volatile private var lastError: String? = null
    /**
     * Index of the first visible row; render clamps it when the list gets shorter.
     */
    private var scrollIndex = 0
    /**
     * Ids in the current download request; their row buttons show an empty label while it runs.
     */
    private var activeIds: Set<String> = HashSet()

    /**
     * Runs on open and again from resize. It rebuilds widgets from whatever visibleItems holds
     * now, then starts a fresh fetch, so every resize also fetches the list again.
     */
    override fun init() {
        noticeLines = splitLines(DlcRequiredNotice.load().resolveManageDesc())
        rebuildAllWidgets()
        loadRequiredList()
    }

    /**
     * 窗口尺寸变化时重新布局按钮。
     */
    override fun resize(minecraft: Minecraft, width: Int, height: Int) {
        super.resize(minecraft, width, height)
        init()
    }

    /**
     * 重建所有按钮控件。
     */
    private fun rebuildAllWidgets() {
        // Removes every widget, so the bottom buttons and the row buttons are all created anew and
        // their old references are dropped.
        clearWidgets()
        entryButtons.clear()
        val buttonWidth = 140
        val buttonHeight = 20
        // The two bottom buttons sit 40 px above the bottom edge and are centred with a 12 px gap:
        // apply-all ends at width/2-6 and back starts at width/2+6.
        val y = height - 40

        applyAllButton = Button.builder(Component.translatable("dlc_manager.required.apply_all")) {
            applyAll()
        }.bounds(width / 2 - buttonWidth - 6, y, buttonWidth, buttonHeight).build()
        addRenderableWidget(applyAllButton!!)

        backButton = Button.builder(Component.translatable("dlc_manager.back")) {
            handleBack()
        }.bounds(width / 2 + 6, y, buttonWidth, buttonHeight).build()
        addRenderableWidget(backButton!!)

        buildEntryButtons()
    }

    /**
     * 生成条目按钮，仅展示允许展示且显示于列表的内容。
     */
    private fun buildEntryButtons() {
        val buttonWidth = 72
        val buttonHeight = 16
        // Row buttons are right-aligned 20 px from the edge; y is left at 0 because render places
        // each one on its row every frame.
        val x = width - 20 - buttonWidth

        for (item in visibleItems) {
            val id = item.id
            // Items without an id get no button; render still draws their row, with no button.
            if (id.isNullOrBlank()) {
                continue
            }
            val entryButton = Button.builder(
                Component.literal(getEntryButtonLabel(item))
            ) {
                onEntryAction(item)
            }.bounds(x, 0, buttonWidth, buttonHeight).build()
            entryButtons[id] = entryButton
            addRenderableWidget(entryButton)
        }
        // Brings the new buttons' labels and enabled state in line with any download still
        // running.
        updateEntryButtons()
    }

    /**
     * 异步加载远端必要内容列表。
     */
    private fun loadRequiredList() {
        loading = true
        // The fetch runs on the common pool; the second callback parameter is ignored because
        // fetchRequiredList already turns exceptions into null.
        CompletableFuture.supplyAsync { fetchRequiredList() }
            .whenComplete { list, _ ->
                Minecraft.getInstance().execute {
                    loading = false
                    if (list == null) {
                        // Prefers the message of the failed call; otherwise falls back to the
                        // translated error text with an empty argument.
                        errorText = lastError?.takeIf { it.isNotBlank() }
                            ?: Component.translatable("dlc_manager.required.error", "").string
                        return@execute
                    }
                    errorText = null
                    setItems(list)
                }
            }
    }

    /**
     * 写入拉取结果并构建可见列表。
     */
    private fun setItems(list: List<DlcServerRequiredItem>) {
        // Rebuilds the id index and the visible rows from scratch, so items the server no longer
        // reports disappear.
        allItems.clear()
        allItems.addAll(list)
        index.clear()
        visibleItems.clear()
        for (item in allItems) {
            val id = item.id
            if (id.isNullOrBlank()) {
                continue
            }
            index[id] = item
            // Hidden or out-of-list items stay in the index, so uninstall dependency walks still
            // see them.
            if (item.inList && !item.hidden) {
                visibleItems.add(item)
            }
        }
        dependents = buildDependents(allItems)
        // Creates one button per new visible item.
        rebuildAllWidgets()
    }

    /**
     * 拉取远端列表信息。
     */
    private fun fetchRequiredList(): List<DlcServerRequiredItem>? {
        return try {
            // Cleared before each attempt so a message from an earlier failure is not shown after
            // a later one.
            lastError = null
            DlcServerConnection.fetchRequiredList(serverEntry, 8000)
        } catch (e: Exception) {
            lastError = e.message
            null
        }
    }

    /**
     * 处理单项下载或卸载操作。
     */
    private fun onEntryAction(item: DlcServerRequiredItem?) {
        // Clicks are ignored while any download runs, uninstalls included.
        if (item == null || downloading) {
            return
        }
        // An already applied item toggles to uninstall instead of download.
        if (isApplied(item)) {
            uninstallEntry(item)
            return
        }
        val id = item.id ?: return
        startDownload(listOf(id), false)
    }

    /**
     * 一键下载所有可见内容。
     */
    private fun applyAll() {
        // Sends every visible id, already applied ones included, as one batch request.
        if (downloading) {
            return
        }
        val ids = ArrayList<String>()
        for (item in visibleItems) {
            val id = item.id
            if (!id.isNullOrBlank()) {
                ids.add(id)
            }
        }
        startDownload(ids, true)
    }

    /**
     * 启动下载任务并轮询进度。
     */
    private fun startDownload(ids: List<String>, batch: Boolean) {
        if (downloading) {
            return
        }

        // State is set before the request goes out, so all buttons are disabled right away and a
        // second click cannot start another download.
        downloading = true
        activeIds = HashSet(ids)
        batchState.running = batch
        batchState.progress = 0f
        updateEntryButtons()
        // Disables apply-all; for a batch its label is blanked so the percentage overlay can be
        // drawn on top.
        updateApplyAllButton(batch, true)

        CompletableFuture.supplyAsync { startDownloadRequest(ids) }
            .whenComplete { started, _ ->
                if (started == null) {
                    Minecraft.getInstance().execute {
                        downloading = false
                        errorText = lastError?.takeIf { it.isNotBlank() }
                            ?: Component.translatable("dlc_manager.required.error", "").string
                        updateEntryButtons()
                        updateApplyAllButton(false, false)
                    }
                    return@whenComplete
                }

                Minecraft.getInstance().execute {
                    // The first status may already be finished, for example when nothing needs
                    // fetching; in that case it is finished directly without starting a poll.
                    updateStatus(started)
                    if (started.finished) {
                        finishDownload(started)
                        return@execute
                    }
                    startPolling()
                }
            }
    }

    /**
     * 发起下载请求，返回初始状态。
     */
    private fun startDownloadRequest(ids: List<String>): DlcServerRequiredStatus? {
        return try {
            lastError = null
            DlcServerConnection.startRequiredDownload(serverEntry, 8000, ids)
        } catch (e: Exception) {
            lastError = e.message
            null
        }
    }

    /**
     * 请求服务端卸载指定条目及其关联项，完成后刷新列表。
     */
    private fun uninstallEntry(root: DlcServerRequiredItem) {
        // Errors from the uninstall call are swallowed. The list is fetched again either way, so
        // the rows show whatever the server now reports.
        val ids = collectUninstallTargets(root)
        CompletableFuture.runAsync {
            try {
                DlcServerConnection.uninstallRequired(serverEntry, 8000, ArrayList(ids))
            } catch (_: Exception) {
            }
        }.whenComplete { _, _ ->
            Minecraft.getInstance().execute {
                loadRequiredList()
            }
        }
    }

    /**
     * 轮询远端下载状态。
     */
    private fun startPolling() {
        // Loops while downloading is true. It stops on a finished status, on interruption, or when
        // downloading is cleared elsewhere. A failed status fetch returns null and is simply
        // retried on the next cycle.
        Thread(Runnable {
            while (downloading) {
                val next = fetchStatus()
                if (next != null) {
                    // Called on the polling thread; it only writes the volatile fields and the
                    // concurrent progress map, not widgets.
                    updateStatus(next)
                    if (next.finished) {
                        // Cleared here before finishDownload is posted, so the loop exits and only
                        // one finish is queued.
                        downloading = false
                        Minecraft.getInstance().execute {
                            finishDownload(next)
                        }
                        return@Runnable
                    }
                }
                try {
                    Thread.sleep(200)
                } catch (_: InterruptedException) {
                    return@Runnable
                }
            }
        }, "dlc-server-required-poll").start()
    }

    /**
     * 拉取远端下载状态细节。
     */
    private fun fetchStatus(): DlcServerRequiredStatus? {
        return try {
            DlcServerConnection.fetchRequiredDownloadStatus(serverEntry, 3000)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * 更新进度显示数据。
     */
    private fun updateStatus(next: DlcServerRequiredStatus?) {
        status = next
        if (next == null) {
            return
        }
        // The status-level error wins; if it is blank, the first non-blank item error found in the
        // loop is used.
        var statusError = next.error
        for (item in next.items) {
            val id = item.id
            if (id == null) {
                continue
            }
            if (statusError.isNullOrBlank() && !item.error.isNullOrBlank()) {
                statusError = item.error
            }
            // Uses the byte ratio when the size is known, for example 512 of 2048 bytes gives
            // 0.25; with unknown size a done item counts as 1, otherwise 0.
            val progress = when {
                item.totalBytes > 0 -> item.downloadedBytes.toFloat() / item.totalBytes.toFloat()
                item.done -> 1f
                else -> 0f
            }
            progressById[id] = progress
        }
        // The batch uses bytes across all items first, then item counts, for example 3 of 4
        // completed gives 0.75, otherwise 0.
        batchState.progress = when {
            next.totalBytes > 0 -> next.downloadedBytes.toFloat() / next.totalBytes.toFloat()
            next.totalCount > 0 -> next.completedCount.toFloat() / next.totalCount.toFloat()
            else -> 0f
        }
        // The error is only shown once the download has finished, not while it is in progress.
        if (next.finished && !statusError.isNullOrBlank()) {
            errorText = statusError
        }
    }

    /**
     * 下载完成后的收尾逻辑。
     */
    private fun finishDownload(next: DlcServerRequiredStatus?) {
        downloading = false
        // Success needs the overall success flag and no item that is done but failed; a null
        // status counts as failure.
        val ok = isStatusOk(next)
        val reason = getStatusError(next)
        if (ok) {
            DlcScreenCompat.addOrUpdatePeriodicNotification(Minecraft.getInstance().toasts,
                Component.translatable("dlc_manager.required.ready"),
                Component.empty()
            )
        } else {
            DlcScreenCompat.addOrUpdatePeriodicNotification(Minecraft.getInstance().toasts,
                Component.translatable("dlc_manager.required.error", ""),
                if (reason.isBlank()) Component.empty() else Component.literal(reason)
            )
        }
        // Runs with downloading already false, so row labels go back to download or uninstall;
        // after that, the active ids and progress are cleared and the list is fetched again to
        // pick up new applied flags.
        updateEntryButtons()
        updateApplyAllButton(false, false)
        activeIds = HashSet()
        progressById.clear()
        loadRequiredList()
    }

    private fun isStatusOk(next: DlcServerRequiredStatus?): Boolean {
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
     * Returns the status-level error, else the first non-blank item error, else an empty string;
     * the caller shows an empty toast body for the empty case.
     */
    private fun getStatusError(next: DlcServerRequiredStatus?): String {
        if (next == null) {
            return ""
        }
        if (!next.error.isNullOrBlank()) {
            return next.error ?: ""
        }
        for (item in next.items) {
            if (!item.error.isNullOrBlank()) {
                return item.error ?: ""
            }
        }
        return ""
    }

    /**
     * 绘制列表与说明文本。
     */
    override fun render(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick)
        val centerX = width / 2
        // Layout is built top-down: title at 20, then 18 px, then each description line at
        // lineHeight+2, then an optional error block of lineHeight+6, then 8 px.
        // handleMouseScrolled repeats this arithmetic and must stay in step with it.
        var y = 20
        guiGraphics.drawCenteredString(font, title, centerX, y, 0xFFFFFF)
        y += 18

        for (line in getManageDescLines()) {
            guiGraphics.drawCenteredString(font, line, centerX, y, 0xC8C8C8)
            y += font.lineHeight + 2
        }

        val error = errorText
        if (!error.isNullOrBlank()) {
            y += 4
            guiGraphics.drawCenteredString(font, error, centerX, y, 0xE6E6E6)
            y += font.lineHeight + 2
        }

        y += 8
        val listTop = y
        // The list stops 70 px above the bottom, which leaves room for the bottom buttons at
        // height-40.
        val listBottom = height - 70
        val rowHeight = 18
        // For example, listTop 60 and height 240 give listBottom 170, so 110/18 gives 6 rows; at
        // least one row is always allowed.
        val maxVisible = max(1, (listBottom - listTop) / rowHeight)
        val totalLines = visibleItems.size
        val maxScroll = max(0, totalLines - maxVisible)
        // Clamps the scroll position after a reload shortens the list.
        if (scrollIndex > maxScroll) {
            scrollIndex = maxScroll
        }

        var rowY = listTop
        for (i in visibleItems.indices) {
            val item = visibleItems[i]
            val itemId = item.id
            val entryButton = if (itemId != null) entryButtons[itemId] else null
            // Rows outside the window hide their buttons so they cannot be clicked; rowY only
            // advances for rows that are drawn.
            val visible = i in scrollIndex until (scrollIndex + maxVisible)
            if (!visible) {
                if (entryButton != null) {
                    entryButton.visible = false
                }
                continue
            }

            if (entryButton != null) {
                entryButton.visible = true
                // Lifts the 16 px button 2 px so it sits inside the 18 px row around the text.
                entryButton.y = rowY - 2
            }

            val label = buildEntryLabel(item)
            guiGraphics.drawString(font, label, 20, rowY, 0xE6E6E6, false)

            if (itemId != null) {
                // Progress is only drawn for ids that a status report has filled in.
                val progress = progressById[itemId]
                if (progress != null) {
                    drawRightProgress(guiGraphics, rowY, entryButton, progress)
                }
            }

            // The tooltip is skipped while the pointer is over the row's own button.
            if (isMouseOverRow(mouseX, mouseY, rowY, rowHeight) && !isMouseOverButton(entryButton, mouseX, mouseY)) {
                renderTooltip(guiGraphics, item, mouseX, mouseY)
            }

            rowY += rowHeight
        }

        drawScrollBar(guiGraphics, listTop, listBottom, totalLines, maxVisible, maxScroll)

        // Widgets are drawn after the rows so buttons sit above the text; the overlay comes last
        // so it covers the apply-all button.
        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)
        renderInstallOverlays(guiGraphics)
    }

    /**
     * 处理滚轮滚动列表。
     */
    override fun handleCompatibleMouseScrolled(mouseX: Double, mouseY: Double, deltaY: Double): Boolean {
        return handleMouseScrolled(mouseX, mouseY, deltaY)
    }

    private fun handleMouseScrolled(mouseX: Double, mouseY: Double, delta: Double): Boolean {
        // Must match render's layout: the error block is 4 px plus lineHeight plus 2 px.
        val listTop = 20 + 18 +
            getManageDescLines().size * (font.lineHeight + 2) +
            (if (errorText.isNullOrBlank()) 0 else (font.lineHeight + 6)) +
            8
        val listBottom = height - 70
        val rowHeight = 18
        val maxVisible = max(1, (listBottom - listTop) / rowHeight)
        val totalLines = visibleItems.size
        val maxScroll = max(0, totalLines - maxVisible)
        // Returning false when nothing can scroll leaves the event unhandled.
        if (maxScroll <= 0) {
            return false
        }

        // Moves one row per scroll event whatever its size; a positive delta scrolls up.
        val dir = if (delta > 0) -1 else 1
        scrollIndex = max(0, min(maxScroll, scrollIndex + dir))
        return true
    }

    private fun getManageDescLines(): List<String> {
        return noticeLines
    }

    /**
     * A blank input gives no lines. Otherwise the text is split on newlines and empty pieces are
     * dropped, for example "a\n\nb" gives ["a", "b"]; text without a newline stays one line.
     */
    private fun splitLines(text: String?): List<String> {
        if (text.isNullOrBlank()) {
            return ArrayList()
        }
        if (text.contains("\n")) {
            val parts = text.split(Regex("\\n")).filter { it.isNotEmpty() }
            if (parts.isNotEmpty()) {
                return parts
            }
        }
        return ArrayList(listOf(text))
    }

    /**
     * 返回上一层界面。
     */
    private fun handleBack() {
        Minecraft.getInstance().setScreen(parent)
    }

    /**
     * 构建条目显示文本，包含应用状态。
     */
    private fun buildEntryLabel(item: DlcServerRequiredItem?): Component {
        // Applied items are drawn in green. Items not applied that have a file but need applying
        // get a pending-restart suffix in green italic. All others use the plain parsed name.
        val name = resolveDisplayName(item)
        var labelComponent: Component = DlcTextFormatter.parse(name)
        val applied = isApplied(item)
        val pendingRestart = item != null && item.hasFile && item.needsApply
        if (applied) {
            labelComponent = labelComponent.copy().withStyle(ChatFormatting.GREEN)
        } else if (pendingRestart) {
            labelComponent = DlcTextFormatter.parse(name)
                .copy()
                .append(Component.literal(" "))
                .append(Component.translatable("dlc_manager.required.pending_restart"))
                .withStyle(ChatFormatting.GREEN, ChatFormatting.ITALIC)
        }
        return labelComponent
    }

    /**
     * 返回条目按钮文字（未应用显示下载，已应用显示卸载）。
     */
    private fun getEntryButtonLabel(item: DlcServerRequiredItem): String {
        return if (isApplied(item)) {
            Component.translatable("dlc_manager.required.uninstall").string
        } else {
            Component.translatable("dlc_manager.required.download").string
        }
    }

    /**
     * 刷新条目按钮禁用状态。
     */
    private fun updateEntryButtons() {
        // While downloading, every row button is disabled; rows in the request or with progress
        // get an empty label because the bar is drawn beside them. Otherwise every button is
        // enabled with its download or uninstall label.
        for (item in visibleItems) {
            val id = item.id ?: continue
            val button = entryButtons[id] ?: continue
            if (downloading) {
                button.active = false
                if (!activeIds.contains(id) && !progressById.containsKey(id)) {
                    button.message = Component.literal(getEntryButtonLabel(item))
                } else {
                    button.message = Component.literal("")
                }
            } else {
                button.active = true
                button.message = Component.literal(getEntryButtonLabel(item))
            }
        }
        // Has no effect while downloading or while a batch runs.
        updateApplyAllAvailability()
    }

    /**
     * 更新“一键下载”按钮状态。
     */
    private fun updateApplyAllButton(batch: Boolean, active: Boolean) {
        val button = applyAllButton ?: return
        // An inactive call means a reset: it re-enables the button, restores its label and clears
        // the batch state.
        if (!active) {
            button.active = true
            button.message = Component.translatable("dlc_manager.required.apply_all")
            batchState.running = false
            batchState.progress = 0f
            return
        }

        button.active = false
        if (batch) {
            button.message = Component.literal("")
        }
    }

    /**
     * 一键下载按钮启用策略：只要有任一资源未应用就可点击。
     */
    private fun updateApplyAllAvailability() {
        // Enabled only when at least one visible item is not applied; with no visible items
        // allApplied stays true and the button is disabled.
        val button = applyAllButton ?: return
        if (downloading || batchState.running) {
            return
        }
        var allApplied = true
        for (item in visibleItems) {
            if (!isApplied(item)) {
                allApplied = false
                break
            }
        }
        button.active = !allApplied
        button.message = Component.translatable("dlc_manager.required.apply_all")
    }

    /**
     * 在一键下载按钮上绘制进度。
     */
    private fun renderInstallOverlays(guiGraphics: GuiGraphics) {
        val button = applyAllButton
        // Drawn only during a batch, covering the empty label that updateApplyAllButton set.
        if (batchState.running && button != null) {
            drawProgressButton(
                guiGraphics,
                button.x,
                button.y,
                button.width,
                button.height,
                batchState.progress
            )
        }
    }

    /**
     * 绘制带进度条的按钮外观。
     */
    private fun drawProgressButton(guiGraphics: GuiGraphics, x: Int, y: Int, width: Int, height: Int, progress: Float) {
        val bg = 0xFF2B2B2B.toInt()
        val fg = 0xFF4CAF50.toInt()
        guiGraphics.fill(x, y, x + width, y + height, bg)
        val clamped = max(0f, min(1f, progress))
        // For example, width 140 at progress 0.5 fills 70 px and shows "50%"; progress is clamped
        // to 0..1 first.
        val fillWidth = (width * clamped).toInt()
        guiGraphics.fill(x, y, x + fillWidth, y + height, fg)

        val percent = (clamped * 100f).roundToInt()
        val text = "$percent%"
        val textWidth = font.width(text)
        val textX = x + (width - textWidth) / 2
        val textY = y + (height - font.lineHeight) / 2 + 1
        guiGraphics.drawString(font, text, textX, textY, 0xFFFFFF, false)
    }

    /**
     * 在条目按钮左侧绘制进度条与百分比。
     */
    private fun drawRightProgress(guiGraphics: GuiGraphics, rowY: Int, button: Button?, progress: Float) {
        // Laid out right to left: the percent text ends 6 px left of the button, a slot as wide as
        // "100%" is reserved so the bar does not move as digits change, then a 6 px gap and a 36
        // px bar.
        val percent = (max(0f, min(1f, progress)) * 100f).roundToInt()
        val text = "$percent%"
        val textWidth = font.width(text)
        val percentWidth = font.width("100%")
        val barWidth = 36
        val barHeight = 6
        // Without a button the text is right-aligned at width-18.
        val percentRight = if (button != null) button.x - 6 else (width - 18)
        val percentLeft = percentRight - percentWidth
        val barRight = percentLeft - 6
        val barLeft = barRight - barWidth
        val barY = rowY + 2

        drawProgressBar(guiGraphics, barLeft, barY, barWidth, barHeight, progress)
        guiGraphics.drawString(font, text, percentRight - textWidth, rowY, 0xC8C8C8, false)
    }

    private fun drawProgressBar(guiGraphics: GuiGraphics, x: Int, y: Int, width: Int, height: Int, progress: Float) {
        val bg = 0xFF2B2B2B.toInt()
        val fg = 0xFF4CAF50.toInt()
        guiGraphics.fill(x, y, x + width, y + height, bg)
        val clamped = max(0f, min(1f, progress))
        val fillWidth = (width * clamped).toInt()
        guiGraphics.fill(x, y, x + fillWidth, y + height, fg)
    }

    /**
     * 渲染条目提示框。
     */
    private fun renderTooltip(guiGraphics: GuiGraphics, item: DlcServerRequiredItem?, mouseX: Int, mouseY: Int) {
        if (item == null || item.tips.isEmpty()) {
            return
        }
        val tip = resolveTip(item)
        if (tip.isBlank()) {
            return
        }
        // Tooltip text wraps at 260 px, or at the screen width minus 40 if that is narrower.
        val maxWidth = min(260, width - 40)
        val lines = DlcTextFormatter.splitMultiline(font, tip, maxWidth)
        guiGraphics.renderTooltip(font, lines, mouseX, mouseY)
    }

    /**
     * Tries the current language code, then en_us, then the first value in the map's own order.
     */
    private fun resolveTip(item: DlcServerRequiredItem?): String {
        if (item == null || item.tips.isEmpty()) {
            return ""
        }
        val lang = Minecraft.getInstance().options.languageCode
        var tip = item.tips[lang]
        if (!tip.isNullOrBlank()) {
            return tip
        }
        tip = item.tips["en_us"]
        if (!tip.isNullOrBlank()) {
            return tip
        }
        return item.tips.values.firstOrNull() ?: ""
    }

    private fun isApplied(item: DlcServerRequiredItem?): Boolean {
        return item != null && item.applied
    }

    /**
     * Falls back from the selected language to en_us, then to the item name, then to the id, and
     * finally to an empty string.
     */
    private fun resolveDisplayName(item: DlcServerRequiredItem?): String {
        if (item == null) {
            return ""
        }
        val lang = Minecraft.getInstance().languageManager.selected
        var name = item.displayNames[lang]
        if (!name.isNullOrBlank()) {
            return name
        }
        name = item.displayNames["en_us"]
        if (!name.isNullOrBlank()) {
            return name
        }
        if (!item.name.isNullOrBlank()) {
            return item.name ?: ""
        }

        return item.id ?: ""
    }

    private fun isMouseOverRow(mouseX: Int, mouseY: Int, y: Int, rowHeight: Int): Boolean {
        // Bounds are inclusive, so the bottom edge of one row is also the top edge of the next.
        return mouseX >= 16 && mouseX <= width - 16 && mouseY >= y && mouseY <= y + rowHeight
    }

    private fun isMouseOverButton(button: Button?, mouseX: Int, mouseY: Int): Boolean {
        if (button == null || !button.visible) {
            return false
        }
        return button.isMouseOver(mouseX.toDouble(), mouseY.toDouble())
    }

    /**
     * 绘制列表滚动条。
     */
    private fun drawScrollBar(guiGraphics: GuiGraphics, top: Int, bottom: Int, totalLines: Int, maxVisible: Int, maxScroll: Int) {
        if (maxScroll <= 0 || totalLines <= maxVisible) {
            return
        }
        val barX = width - 12
        val barW = 4
        // The thumb is proportional to the visible share, at least 12 px; for example, a 110 px
        // track showing 6 of 12 rows gives 55 px, and scrollIndex 3 of maxScroll 6 puts it about
        // 27 px down.
        val barH = max(12, (bottom - top) * maxVisible / totalLines)
        val barMaxY = max(1, bottom - top - barH)
        val barY = top + (scrollIndex.toFloat() / maxScroll * barMaxY).toInt()
        guiGraphics.fill(barX, top, barX + barW, bottom, 0xFF2B2B2B.toInt())
        guiGraphics.fill(barX, barY, barX + barW, barY + barH, 0xFF6B6B6B.toInt())
    }

    /**
     * 构建依赖关系的反向索引（dependents）。
     */
    private fun buildDependents(entries: List<DlcServerRequiredItem>): Map<String, Set<String>> {
        // For example, A and C both depending on B gives B mapped to {A, C}; blank dependency ids
        // are skipped.
        val map = HashMap<String, MutableSet<String>>()
        for (entry in entries) {
            val id = entry.id ?: continue
            for (dep in entry.dependencies) {
                if (dep.isBlank()) {
                    continue
                }
                map.getOrPut(dep) { HashSet() }.add(id)
            }
        }
        return map
    }

    /**
     * 计算卸载目标列表（根节点、仅被其引用的依赖及依赖它的条目）。
     */
    private fun collectUninstallTargets(root: DlcServerRequiredItem): Set<String> {
        // Breadth-first walk from the root. Dependencies are followed down only when they are
        // enabled or unknown and no other enabled item outside the set needs them. Dependents are
        // followed up when they are enabled or unknown. Unknown ids are added but not expanded,
        // and remove.add stops cycles. For example, if root A and an applied C both depend on B,
        // then B is kept, while an applied D that depends on A is removed.
        val remove = HashSet<String>()
        val rootId = root.id ?: return remove
        val queue = ArrayDeque<String>()
        queue.add(rootId)
        while (!queue.isEmpty()) {
            val id = queue.poll()
            if (!remove.add(id)) {
                continue
            }
            val item = index[id] ?: continue
            for (depId in item.dependencies) {
                if (depId.isBlank()) {
                    continue
                }
                val depEntry = index[depId]
                if (depEntry != null && !isEnabled(depEntry)) {
                    continue
                }
                if (hasOtherDependents(depId, remove)) {
                    continue
                }
                queue.add(depId)
            }
            val ups = dependents[id]
            if (ups != null) {
                for (up in ups) {
                    if (remove.contains(up)) {
                        continue
                    }
                    val upEntry = index[up]
                    if (upEntry != null && !isEnabled(upEntry)) {
                        continue
                    }
                    queue.add(up)
                }
            }
        }
        return remove
    }

    /**
     * 判断依赖是否仍被其它启用项引用。
     */
    private fun hasOtherDependents(id: String, removing: Set<String>): Boolean {
        // True if any dependent not already being removed is enabled.
        val deps = dependents[id] ?: return false
        for (dep in deps) {
            if (removing.contains(dep)) {
                continue
            }
            val entry = index[dep]
            if (entry != null && isEnabled(entry)) {
                return true
            }
        }
        return false
    }

    /**
     * Counts an item as enabled if it is applied or its file is present.
     */
    private fun isEnabled(item: DlcServerRequiredItem?): Boolean {
        return item != null && (item.applied || item.hasFile)
    }

    /**
     * Fields are volatile because the polling thread writes progress and render reads it.
     */
    private class InstallState {
        @Volatile
        var running = false
        @Volatile
        var progress = 0f
    }
}
