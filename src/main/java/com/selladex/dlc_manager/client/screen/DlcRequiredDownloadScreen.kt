/*
 * Shows the required entries, scans which ones are missing on disk or still need applying,
 * downloads the missing files, then copies every listed entry into its applied targets. init
 * starts the scan on a background thread, and detectEntries reveals the download button only when
 * there is work to do. The button calls startDownload, which runs downloadAll on a worker thread;
 * downloadAll runs runDownloadBatch once plus one pass over failures, and each entry goes through
 * downloadEntry's candidate and retry loop. After downloads, applyAll picks the next screen.
 * Worker threads share volatile flags with the render thread, along with concurrent progress,
 * attempt and switch maps keyed by progressKey.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.DlcClientRuntime
import com.selladex.dlc_manager.client.core.DlcTextFormatter
import com.selladex.dlc_manager.client.download.DlcDownloadCandidate
import com.selladex.dlc_manager.client.download.DlcDownloadHeaderUtil
import com.selladex.dlc_manager.client.download.DlcDownloadService
import com.selladex.dlc_manager.client.download.DlcDownloadUtil
import com.selladex.dlc_manager.client.remote.DlcRemoteManager
import com.selladex.dlc_manager.client.required.DlcRequiredEntry
import com.selladex.dlc_manager.client.required.DlcRequiredManager
import com.selladex.dlc_manager.client.required.DlcRequiredNotice
import com.selladex.dlc_manager.client.required.DlcRequiredRuntime
import com.selladex.dlc_manager.client.required.DlcRequiredRuntimeState
import com.selladex.dlc_manager.client.update.DlcUpdateService
import com.selladex.dlc_manager.client.update.DlcUpdateService.UpdateApplyResult
import com.selladex.dlc_manager.core.DlcConfig
import com.selladex.dlc_manager.core.DlcDcFormatUtil
import com.selladex.dlc_manager.core.DlcPaths

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.function.BooleanSupplier

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.screens.ConfirmScreen
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

class DlcRequiredDownloadScreen @JvmOverloads constructor(
    private val parent: Screen?,
    entries: List<DlcRequiredEntry>?,
    private val postUpdateResult: UpdateApplyResult? = null
) : DlcScreenCompat.MouseScroll(
    Component.translatable("dlc_manager.required.title")
) {
    /**
     * An empty list makes init route away before any widget is built.
     */
    private val entries: List<DlcRequiredEntry> = entries ?: emptyList()
    /**
     * These are the rows that are drawn: entries that are missing or still need applying. It is
     * rewritten only inside the client-thread task posted by detectEntries.
     */
    private val displayList = ArrayList<DlcRequiredEntry>()
    /**
     * These are entries with no usable file on disk. detectEntries fills it, and downloadAll,
     * initProgressMap and the final set-to-1 loop all read it.
     */
    private val downloadQueue = ArrayList<DlcRequiredEntry>()
    /**
     * This holds every in-list entry, whether or not its file exists. applyAll copies each one and
     * marks each one applied, and ensureAllRequiredReady requires a file for each one.
     */
    private val applyQueue = ArrayList<DlcRequiredEntry>()
    /**
     * This is read once at construction. When set, the skip button is hidden, the download button
     * is centred, Esc is blocked and the force notice is drawn.
     */
    private val forceRequired = DlcRequiredManager.hasForceMarker()
    /**
     * When set, a finished apply shows RestartRequiredScreen instead of the restart-or-later
     * prompt.
     */
    private val forceRestartRequired = DlcRequiredManager.hasForceRestartMarker()
    /**
     * detectEntries sets this when any apply target lies under the dlc root's update folder, and
     * it makes applyAll run the update check.
     */
    private var updatePackageRequired = false
    /**
     * Each config value is clamped to at least 1, so a configured 0 becomes 1. A concurrency of 1
     * selects the sequential path and the single large progress bar.
     */
    private val maxConcurrentDownloads = Math.max(1, DlcConfig.getMaxConcurrentDownloads())
    private val maxRetry = Math.max(1, DlcConfig.getMaxRetryCount())
    private val connectTimeoutMs = Math.max(1, DlcConfig.getConnectTimeoutMs())
    private val taskTimeoutMs = Math.max(1, DlcConfig.getTaskTimeoutMs())
    /**
     * This maps each key to a fraction from 0 to 1. Worker threads write it and the render thread
     * reads it, hence the concurrent map. totalProgress averages its values.
     */
    private val progressByKey: MutableMap<String, Float> = ConcurrentHashMap()
    /**
     * This holds the latest attempt id per key. setEntryProgress drops writes that carry any other
     * id, so callbacks from an abandoned attempt cannot overwrite newer progress.
     */
    private val attemptByKey: MutableMap<String, Int> = ConcurrentHashMap()
    /**
     * This is one counter shared by all entries, so attempt ids are unique across keys and only
     * ever increase.
     */
    private val attemptCounter = AtomicInteger()
    /**
     * This records when each key's latest attempt started. shouldShowSwitch waits SWITCH_DELAY_MS
     * from this time, and downloadEntry removes the key when it finishes.
     */
    private val downloadStartByKey: MutableMap<String, Long> = ConcurrentHashMap()
    /**
     * These are keys the user clicked the switch icon for. The cancellation supplier in
     * downloadEntry polls this set, which aborts the running transfer so the loop moves on to the
     * next candidate.
     */
    private val switchRequested: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /**
     * This is only set in sequential mode. render and handleSwitchClick use it to place and
     * hit-test the single switch icon.
     */
    @Volatile
    private var activeDownloadEntry: DlcRequiredEntry? = null
    private var downloadButton: Button? = null
    private var skipButton: Button? = null
    /**
     * This is true from init until the scan ends. While it is true and no download runs, a
     * detecting line is drawn and the list starts 12 px lower.
     */
    @Volatile
    private var detecting = true
    @Volatile
    private var downloading = false
    /**
     * Cooperative cancel flag. checkCanceled throws on it, and the download service sees it
     * through the BooleanSupplier.
     */
    @Volatile
    private var cancelRequested = false
    @Volatile
    private var statusText: String? = null
    @Volatile
    private var errorText: String? = null
    /**
     * downloadAll sets this to the size of the download queue. It is the denominator of
     * totalProgress and the total in the status text.
     */
    @Volatile
    private var totalCount = 0
    /**
     * This counts successful downloads only. It is not reset between the first pass and the retry
     * pass, so the status numbering continues across both passes.
     */
    @Volatile
    private var completedCount = 0
    @Volatile
    private var currentProgress = 0f
    /**
     * downloadEntry sets this only after an actual transfer verifies. It seeds didApply, so a
     * download alone is enough to reach the restart prompt.
     */
    @Volatile
    private var downloadedAny = false
    /**
     * This is the first visible row index. render clamps it to maxScroll when the list or the
     * window shrinks.
     */
    private var scrollIndex = 0
    /**
     * These are the extra notice lines appended below the translated description. init loads them.
     */
    private var noticeLines: MutableList<String> = ArrayList()

    override fun init() {
        // With no entries, no widgets are built. The screen routes away: a post-update result
        // either chains to more downloads or shows the update result, and otherwise first-run
        // continuation is tried before falling back to the parent.
        if (entries.isEmpty()) {
            if (postUpdateResult != null) {
                if (!tryShowPostUpdateDownloads(postUpdateResult)) {
                    Minecraft.getInstance().setScreen(createPostUpdateResultScreen(postUpdateResult))
                }
            } else if (!DlcClientRuntime.tryContinueFirstRun(parent)) {
                Minecraft.getInstance().setScreen(parent)
            }
            return
        }

        // Example at width 400: the download button starts at x 54 (200 - 140 - 6) and skip starts
        // at 206. When forced, download is centred at 130 because skip is hidden.
        val buttonWidth = 140
        val buttonHeight = 20
        val y = height - 40
        var downloadX = width / 2 - buttonWidth - 6
        if (forceRequired) {
            downloadX = width / 2 - buttonWidth / 2
        }
        downloadButton = Button.builder(Component.translatable("dlc_manager.required.download")) {
            handleDownloadButton()
        }.bounds(downloadX, y, buttonWidth, buttonHeight).build()
        // The button stays hidden and inactive until detectEntries finishes and finds something to
        // download or apply.
        downloadButton!!.active = false
        downloadButton!!.visible = false
        // Skip records both markers on DlcRequiredManager, then takes the same routing as the
        // empty-entries case in init.
        skipButton = Button.builder(Component.translatable("dlc_manager.required.skip")) {
            DlcRequiredManager.markPrompted()
            DlcRequiredManager.markSkipped()
            if (postUpdateResult != null) {
                if (!tryShowPostUpdateDownloads(postUpdateResult)) {
                    Minecraft.getInstance().setScreen(createPostUpdateResultScreen(postUpdateResult))
                }
            } else if (!DlcClientRuntime.tryContinueFirstRun(parent)) {
                Minecraft.getInstance().setScreen(parent)
            }
        }.bounds(width / 2 + 6, y, buttonWidth, buttonHeight).build()
        skipButton!!.visible = !forceRequired
        skipButton!!.active = !forceRequired

        addRenderableWidget(downloadButton)
        addRenderableWidget(skipButton)
        // The notice text is split on newlines and shown after the translated description. listTop
        // counts these lines too.
        noticeLines = splitLines(DlcRequiredNotice.load().resolveDownloadDesc())
        // A resize during a download keeps the running queues and shows the cancel button again.
        if (downloading) {
            updateDownloadButtonLabel(true)
            downloadButton!!.visible = true
            downloadButton!!.active = !cancelRequested
            skipButton!!.active = false
            return
        }

        // The scan runs on its own thread because it touches the file system and may walk download
        // candidates through resolveFileName. Because init reruns on resize, a resize while idle
        // starts a fresh scan.
        detecting = true
        statusText = Component.translatable("dlc_manager.required.preparing").string
        Thread({ detectEntries() }, "dlc-required-detect").start()
    }

    override fun render(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        // The vertical layout below must match the listTop getter and handleSwitchClick, which
        // recompute the same positions to scroll and hit-test.
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick)
        val centerX = width / 2
        var y = 20

        guiGraphics.drawCenteredString(font, title, centerX, y, 0xFFFFFF)
        y += 18

        for (line in descLines) {
            guiGraphics.drawCenteredString(font, line, centerX, y, 0xC8C8C8)
            y += font.lineHeight + 2
        }
        if (forceRequired) {
            guiGraphics.drawCenteredString(
                font,
                Component.translatable("dlc_manager.required.force_notice"),
                centerX,
                y,
                0xFFAA55
            )
            y += font.lineHeight + 2
        }
        y += 6

        // The detecting line only shows while scanning and not downloading, matching the 12 px
        // that listTop adds.
        if (detecting && !downloading) {
            guiGraphics.drawCenteredString(
                font,
                Component.translatable("dlc_manager.required.detecting"),
                centerX,
                y,
                0xE6E6E6
            )
            y += 12
        }

        val listTop = y
        val listBottom = height - 70
        // Example: with listTop 70 and height 240, listBottom is 170 and (170 - 70) / 10 gives 10
        // rows. With 25 entries, maxScroll is 15.
        val maxVisible = max(1, (listBottom - listTop) / LINE_HEIGHT)
        val totalLines = displayList.size
        val maxScroll = max(0, totalLines - maxVisible)
        // Clamping here handles a list that shrank after a rescan and a window that grew taller.
        if (scrollIndex > maxScroll) {
            scrollIndex = maxScroll
        }
        val end = min(totalLines, scrollIndex + maxVisible)

        for (i in scrollIndex until end) {
            val entry = displayList[i]
            val name = entry.resolveDisplayName()
            guiGraphics.drawString(font, DlcTextFormatter.parse("- $name"), 24, y, 0xE6E6E6, false)
            // Per-row bars are drawn when idle or when downloads run in parallel. In sequential
            // mode while downloading, the single bar at the bottom replaces them.
            if (!downloading || maxConcurrentDownloads > 1) {
                val progressKey = progressKey(entry)
                // While downloading, live progress is used. Otherwise, or when the entry has no
                // key in the map, the row shows 100% only if its file already exists, and no bar
                // at all if it does not.
                var progress: Float? = if (downloading) progressByKey[progressKey] else null
                if (progress == null) {
                    progress = getCompletedProgress(entry)
                }
                if (progress != null) {
                    // Progress is clamped to 0 to 1 and rounded, so 0.456 is drawn as 46%.
                    val clamped = max(0f, min(1f, progress))
                    val percent = (clamped * 100f).roundToInt()
                    val text = "$percent%"
                    val textWidth = font.width(text)
                    val percentWidth = font.width("100%")
                    val barWidth = 36
                    val barHeight = 6
                    // The percent column reserves the width of "100%" so that bars line up. The
                    // bar sits 6 px left of that column and the switch icon SWITCH_BUTTON_PAD px
                    // left of the bar; handleSwitchClick repeats these sums.
                    val percentX = width - 18
                    val percentLeft = percentX - percentWidth
                    val barRight = percentLeft - 6
                    val barLeft = barRight - barWidth
                    val barY = y + 2
                    drawProgressBar(guiGraphics, barLeft, barY, barWidth, barHeight, clamped)
                    if (shouldShowSwitch(progressKey, entry, clamped)) {
                        val iconRight = barLeft - SWITCH_BUTTON_PAD
                        val iconLeft = iconRight - SWITCH_BUTTON_SIZE
                        val iconTop = barY - 1
                        drawSwitchButton(guiGraphics, iconLeft, iconTop)
                    }
                    guiGraphics.drawString(font, text, percentX - textWidth, y, 0xC8C8C8, false)
                }
            }
            y += LINE_HEIGHT
        }
        drawScrollBar(guiGraphics, listTop, listBottom, totalLines, maxVisible, maxScroll)

        if (downloading) {
            y = height - 70
            if (maxConcurrentDownloads <= 1) {
                val status = statusText ?: ""
                guiGraphics.drawCenteredString(
                    font,
                    DlcTextFormatter.parse(status),
                    centerX,
                    y,
                    0xE6E6E6
                )
                y += 12
                // The field is copied to a local because the worker thread may set it to null
                // mid-frame.
                val activeEntry = activeDownloadEntry
                val activeKey = if (activeEntry == null) null else progressKey(activeEntry)
                if (activeKey != null && shouldShowSwitch(activeKey, activeEntry, currentProgress)) {
                    // The icon sits left of the 240 px bar, which starts at centerX - 120.
                    // handleSwitchClick uses the same x and a top of height - 70 + 12 - 1.
                    val iconLeft = centerX - 120 - SWITCH_BUTTON_PAD - SWITCH_BUTTON_SIZE
                    val iconTop = y - 1
                    drawSwitchButton(guiGraphics, iconLeft, iconTop)
                }
                drawProgressBar(guiGraphics, centerX - 120, y, 240, 8, currentProgress)
                val pct = (max(0f, min(1f, currentProgress)) * 100f).roundToInt()
                guiGraphics.drawCenteredString(font, "$pct%", centerX, y + 10, 0xC8C8C8)
            } else {
                val status = Component.translatable("dlc_manager.required.downloading_multi").string
                guiGraphics.drawCenteredString(font, status, centerX, y, 0xE6E6E6)
                y += 12
                // This is the average of all keys' progress over totalCount, so finished and
                // not-yet-started entries both count.
                val total = totalProgress
                drawProgressBar(guiGraphics, centerX - 120, y, 240, 8, total)
                val pct = (max(0f, min(1f, total)) * 100f).roundToInt()
                guiGraphics.drawCenteredString(font, "$pct%", centerX, y + 10, 0xC8C8C8)
            }
        } else if (errorText != null && !errorText!!.isBlank()) {
            y = height - 70
            guiGraphics.drawCenteredString(
                font,
                DlcTextFormatter.parse(errorText!!),
                centerX,
                y,
                0xFF6B6B
            )
        }

        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)
    }

    override fun handleCompatibleMouseScrolled(
        mouseX: Double,
        mouseY: Double,
        deltaY: Double
    ): Boolean {
        return handleMouseScrolled(deltaY)
    }

    /**
     * One wheel event moves exactly one row whatever the delta's size, and a positive delta
     * scrolls up. It returns false when every row fits, so the event is not consumed.
     */
    private fun handleMouseScrolled(deltaY: Double): Boolean {
        val listTop = listTop
        val listBottom = height - 70
        val maxVisible = max(1, (listBottom - listTop) / LINE_HEIGHT)
        val totalLines = displayList.size
        val maxScroll = max(0, totalLines - maxVisible)
        if (maxScroll > 0) {
            val step = if (deltaY > 0) -1 else 1
            scrollIndex = max(0, min(maxScroll, scrollIndex + step))
            return true
        }
        return false
    }

    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        // Switch icons are not widgets, so they are hit-tested before widget handling and only
        // while downloading.
        if (downloading && handleSwitchClick(mouseX, mouseY)) {
            return true
        }
        return super.mouseClicked(mouseX, mouseY, button)
    }

    override fun shouldCloseOnEsc(): Boolean {
        // Esc cannot close the screen when downloads are forced.
        return !forceRequired
    }

    /**
     * Runs on the detection thread. For each in-list entry it resolves a payload file name: the
     * required name, then candidate metadata, rejecting config-format and .part names. When no
     * name results, it scans the directory for baseName.*. Entries with no file go to both the
     * download and display lists; present entries appear only when entryNeedsApply says so.
     * Entries outside the list are skipped entirely and are never applied.
     */
    private fun detectEntries() {
        val missingOrApply = ArrayList<DlcRequiredEntry>()
        val download = ArrayList<DlcRequiredEntry>()
        val applyCandidates = ArrayList<DlcRequiredEntry>()
        for (entry in entries) {
            if (!entry.isInList) {
                continue
            }
            // Present and missing entries alike are queued for apply, so applyAll also marks
            // entries whose files already existed.
            applyCandidates.add(entry)
            var fileName = entry.requiredFileName
            // A config-format name never counts as the payload file, so it is discarded before and
            // after candidate resolution.
            if (isConfigFileName(fileName)) {
                fileName = null
            }
            if (fileName == null || fileName.isBlank()) {
                // Candidate resolution may go through the remote resolver, which is one reason
                // this scan runs off the client thread.
                fileName = resolveFileName(entry)
            }
            if (isConfigFileName(fileName)) {
                fileName = null
            }
            if (isTempFileName(fileName)) {
                fileName = null
            }
            entry.resolvedFileName = fileName
            var hasFile = false
            if (fileName != null) {
                val target = entry.resolveRequiredPath(fileName)
                hasFile = target != null && Files.exists(target) && !isTempFileName(fileName)
            }
            // The directory scan runs only when no name could be resolved. A resolved name whose
            // file is absent goes straight to download without scanning.
            if (!hasFile && fileName == null) {
                val base = entry.baseName
                val dir = entry.requiredDir
                if (!base.isBlank() && dir != null) {
                    try {
                        // Directory-listing order decides which file wins: the first match that is
                        // neither a config file nor a .part file.
                        Files.newDirectoryStream(dir, base + ".*").use { stream ->
                            val iterator = stream.iterator()
                            while (iterator.hasNext()) {
                                val path = iterator.next()
                                if (isConfigFile(entry, path)) {
                                    continue
                                }
                                val nameValue = path.fileName.toString()
                                if (isTempFileName(nameValue)) {
                                    continue
                                }
                                fileName = nameValue
                                entry.resolvedFileName = fileName
                                hasFile = true
                                break
                            }
                        }
                    } catch (_: IOException) {
                    }
                }
            }
            if (!hasFile) {
                download.add(entry)
                missingOrApply.add(entry)
                continue
            }
            // The file is present but not applied yet, so the entry is shown without being
            // downloaded.
            if (DlcRequiredManager.entryNeedsApply(entry)) {
                missingOrApply.add(entry)
            }
            if (fileName != null && !fileName.isBlank()) {
                // This runs only for entries with a file on disk. Missing entries get their name
                // key from updateFileNameKey after a download.
                DlcRequiredManager.ensureFileNameKey(entry, fileName)
            }
        }
        // These lists are replaced only after the scan, the drawn list on the client thread, and
        // the button becomes visible only once detection ends.
        downloadQueue.clear()
        downloadQueue.addAll(download)
        applyQueue.clear()
        applyQueue.addAll(applyCandidates)
        // This is computed from the final apply queue, which includes entries that need no
        // download.
        updatePackageRequired = hasUpdatePackageTargets(applyQueue)
        detecting = false
        statusText = Component.translatable("dlc_manager.required.ready").string
        scrollIndex = 0
        // If there is nothing to download or apply, the screen leaves without ever showing the
        // download button.
        Minecraft.getInstance().execute {
            displayList.clear()
            displayList.addAll(missingOrApply)
            if (downloadQueue.isEmpty() && applyQueue.isEmpty()) {
                if (!DlcClientRuntime.tryContinueFirstRun(parent)) {
                    Minecraft.getInstance().setScreen(parent)
                }
                return@execute
            }
            downloadButton?.visible = true
            downloadButton?.active = true
        }
    }

    /**
     * The 38 is the title's y of 20 plus the 18 px step below it, followed by the description
     * lines, the force notice when required, the 6 px gap and the detecting line while it shows.
     */
    private val listTop: Int
        get() {
            var y = 38
            y += descLines.size * (font.lineHeight + 2)
            if (forceRequired) {
                y += font.lineHeight + 2
            }
            y += 6
            // This must match the detecting condition in render, or the list rows and the switch
            // hit areas drift 12 px apart.
            if (detecting && !downloading) {
                y += 12
            }
            return y
        }

    /**
     * A fresh list is built on each call, which happens every frame from render and listTop, so a
     * language change shows up at once.
     */
    private val descLines: MutableList<String>
        get() {
            val lines = ArrayList<String>()
            lines.addAll(splitLines(Component.translatable("dlc_manager.required.desc").string))
            if (noticeLines.isNotEmpty()) {
                lines.addAll(noticeLines)
            }
            return lines
        }

    /**
     * Blank or null text gives an empty list. Text with newlines is split and empty parts are
     * dropped, so "a\n\nb\n" gives [a, b]. If every part is empty, the whole text is kept as one
     * line.
     */
    private fun splitLines(text: String?): MutableList<String> {
        if (text == null || text.isBlank()) {
            return ArrayList()
        }
        if (text.contains("\n")) {
            val lines = ArrayList<String>()
            val parts = text.split("\\n".toRegex()).dropLastWhile { it.isEmpty() }
            for (part in parts) {
                if (part.isNotEmpty()) {
                    lines.add(part)
                }
            }
            if (lines.isNotEmpty()) {
                return lines
            }
        }
        return ArrayList(listOf(text))
    }

    private fun handleDownloadButton() {
        // The same button starts downloads and, while downloading, acts as cancel;
        // updateDownloadButtonLabel switches its text.
        if (downloading) {
            requestCancel()
            return
        }
        startDownload()
    }

    /**
     * Cancel only sets the flag. Workers stop at their next checkCanceled or when the service
     * polls the cancellation supplier, and disabling the button prevents a second request
     * meanwhile.
     */
    private fun requestCancel() {
        if (!downloading || cancelRequested) {
            return
        }
        cancelRequested = true
        statusText = Component.translatable("dlc_manager.required.canceling").string
        downloadButton?.active = false
        if (!forceRequired) {
            skipButton?.active = false
        }
    }

    private fun updateDownloadButtonLabel(isDownloading: Boolean) {
        if (downloadButton != null) {
            downloadButton!!.message = Component.translatable(
                if (isDownloading) "dlc_manager.required.cancel" else "dlc_manager.required.download"
            )
        }
    }

    /**
     * Resets per-run state, relabels the button to cancel and seeds a zero for each queued entry.
     * The button stays active so it can cancel, while skip is disabled.
     */
    private fun startDownload() {
        if (downloading) {
            return
        }
        downloading = true
        cancelRequested = false
        errorText = null
        downloadedAny = false
        updateDownloadButtonLabel(true)
        downloadButton?.active = true
        if (!forceRequired) {
            skipButton?.active = false
        }
        initProgressMap(downloadQueue)

        // Nothing is missing, so only the apply step runs, on its own thread. An exception shows
        // the error and re-enables the buttons, and downloading is cleared in finally either way.
        if (downloadQueue.isEmpty()) {
            Thread({
                try {
                    Minecraft.getInstance().execute {
                        updateDownloadButtonLabel(false)
                        downloadButton?.active = false
                    }
                    applyAll()
                } catch (ex: Exception) {
                    errorText = Component.translatable("dlc_manager.required.error", ex.message).string
                    Minecraft.getInstance().execute {
                        updateDownloadButtonLabel(false)
                        downloadButton?.active = true
                        if (!forceRequired) {
                            skipButton?.active = true
                        }
                    }
                } finally {
                    downloading = false
                }
            }, "dlc-required-apply").start()
            return
        }
        Thread({ downloadAll() }, "dlc-required-download").start()
    }

    /**
     * Runs on the download thread. It makes one pass over the queue and then exactly one more pass
     * over entries that failed, so each entry gets at most two passes, each with maxRetry attempts
     * per candidate. A cancel after either pass restores the buttons and shows the canceled
     * status.
     */
    private fun downloadAll() {
        var pending: MutableList<DlcRequiredEntry> = ArrayList(downloadQueue)
        totalCount = pending.size
        completedCount = 0

        var failed = runDownloadBatch(pending)
        if (cancelRequested) {
            downloading = false
            statusText = Component.translatable("dlc_manager.required.canceled").string
            Minecraft.getInstance().execute {
                updateDownloadButtonLabel(false)
                downloadButton?.active = true
                if (!forceRequired) {
                    skipButton?.active = true
                }
            }
            return
        }

        if (failed.isNotEmpty()) {
            failed = runDownloadBatch(failed)
        }

        if (cancelRequested) {
            downloading = false
            statusText = Component.translatable("dlc_manager.required.canceled").string
            Minecraft.getInstance().execute {
                updateDownloadButtonLabel(false)
                downloadButton?.active = true
                if (!forceRequired) {
                    skipButton?.active = true
                }
            }
            return
        }

        // Entries still failing after the second pass leave the last error text shown, and the
        // user can press download again.
        if (failed.isNotEmpty()) {
            downloading = false
            Minecraft.getInstance().execute {
                updateDownloadButtonLabel(false)
                downloadButton?.active = true
                if (!forceRequired) {
                    skipButton?.active = true
                }
            }
            return
        }

        // Every queued entry is forced to 1, including those that returned early because the file
        // existed. An existing attempt id is reused, or a new one is stored, so setEntryProgress
        // accepts the write.
        for (entry in downloadQueue) {
            val key = progressKey(entry)
            val attemptId = attemptByKey[key] ?: attemptCounter.incrementAndGet()
            attemptByKey[key] = attemptId
            setEntryProgress(key, attemptId, 1f)
        }
        errorText = null
        try {
            Minecraft.getInstance().execute {
                updateDownloadButtonLabel(false)
                downloadButton?.active = false
            }
            // applyAll runs on this worker thread and posts its own screen changes to the client
            // thread.
            applyAll()
        } catch (ex: Exception) {
            errorText = Component.translatable("dlc_manager.required.error", ex.message).string
            downloading = false
            Minecraft.getInstance().execute {
                updateDownloadButtonLabel(false)
                downloadButton?.active = true
                if (!forceRequired) {
                    skipButton?.active = true
                }
            }
            return
        }
        downloading = false
    }

    /**
     * Returns the entries that failed, which is an empty list when canceled early. In sequential
     * mode the entries run in order with a per-entry status. Otherwise a fixed pool sized by
     * maxConcurrentDownloads runs every entry, and results are taken in completion order, not
     * submission order.
     */
    private fun runDownloadBatch(pending: MutableList<DlcRequiredEntry>): MutableList<DlcRequiredEntry> {
        val failed = ArrayList<DlcRequiredEntry>()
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
                statusText = Component.translatable(
                    "dlc_manager.required.downloading",
                    entry.resolveDisplayName(), completedCount + 1, totalCount
                ).string
                try {
                    downloadEntry(entry)
                    // This is counted only on success, and the next status text shows
                    // completedCount + 1.
                    completedCount++
                    if (cancelRequested) {
                        break
                    }
                } catch (ex: Exception) {
                    // A cancel stops the whole batch, and the canceled entry is not added to the
                    // failures.
                    if (ex is DownloadCanceledException) {
                        cancelRequested = true
                        break
                    }
                    failed.add(entry)
                    errorText = Component.translatable("dlc_manager.required.error", ex.message)
                        .string
                }
            }
            return failed
        }

        val executor = Executors.newFixedThreadPool(maxConcurrentDownloads)
        val completion = ExecutorCompletionService<DownloadResult>(executor)
        for (entry in pending) {
            // downloadEntryWithResult turns every Exception into a DownloadResult, so outcomes
            // arrive as values and not as thrown errors.
            completion.submit(Callable { downloadEntryWithResult(entry) })
        }
        for (i in pending.indices) {
            try {
                val result = completion.take().get()
                if (result.canceled) {
                    cancelRequested = true
                } else if (result.success) {
                    completedCount++
                } else {
                    failed.add(result.entry)
                    if (result.error != null) {
                        errorText = Component.translatable(
                            "dlc_manager.required.error",
                            result.error.message
                        ).string
                    }
                }
            } catch (ex: Exception) {
                if (ex is DownloadCanceledException) {
                    cancelRequested = true
                } else {
                    errorText = Component.translatable("dlc_manager.required.error", ex.message)
                        .string
                    failed.add(pending[i])
                }
            }
            if (cancelRequested) {
                break
            }
        }
        // shutdownNow interrupts tasks still running when the loop broke on cancel, and otherwise
        // just releases the threads.
        executor.shutdownNow()
        return failed
    }

    /**
     * Maps the three outcomes to flags: success, canceled with no error, or failure carrying the
     * exception for the error text.
     */
    private fun downloadEntryWithResult(entry: DlcRequiredEntry): DownloadResult {
        try {
            downloadEntry(entry)
            return DownloadResult(entry, true, false, null)
        } catch (ex: DownloadCanceledException) {
            return DownloadResult(entry, false, true, null)
        } catch (ex: Exception) {
            return DownloadResult(entry, false, false, ex)
        }
    }

    @Throws(Exception::class)
    private fun downloadEntry(entry: DlcRequiredEntry?) {
        if (entry == null) {
            return
        }
        checkCanceled()
        // In parallel mode this shared value is overwritten by every entry, but only the
        // sequential layout reads it.
        currentProgress = 0f
        val progressKey = progressKey(entry)
        if (maxConcurrentDownloads <= 1) {
            activeDownloadEntry = entry
        }
        try {
            val resolver = DlcDownloadCandidate.resolver(entry)
            var lastError: IOException? = null
            var activeAttemptId = 0
            while (true) {
                val candidates = resolver.next()
                if (candidates.isEmpty()) {
                    break
                }
                for (candidate in candidates) {
                    var attempt = 1
                    while (attempt <= maxRetry) {
                        var fileName: String?
                        try {
                            checkCanceled()
                            // The new id is stored before any progress arrives, so late callbacks
                            // from an earlier attempt on the same key are rejected by
                            // setEntryProgress.
                            activeAttemptId = attemptCounter.incrementAndGet()
                            attemptByKey[progressKey] = activeAttemptId
                            // Each attempt restarts the delay before the switch icon appears.
                            markDownloadStart(progressKey)
                            fileName = DlcDownloadUtil.sanitizeFileName(entry.resolvedFileName)
                            if (fileName == null && candidate.fileNameOverride != null) {
                                fileName = DlcDownloadUtil.sanitizeFileName(candidate.fileNameOverride)
                            }
                            if (fileName == null) {
                                fileName = DlcDownloadUtil.sanitizeFileName(
                                    DlcDownloadUtil.extractFileNameFromUrl(candidate.url)
                                )
                            }
                            var downloadInfo: DownloadInfo? = null
                            // A probe happens for direct candidates or when the name does not look
                            // like a file. It opens at offset 0 to read headers and disconnects at
                            // once, and its info is kept for the Content-MD5 and length checks in
                            // verifyDownloadedFile.
                            val shouldProbe = candidate.direct || !DlcDownloadUtil.isLikelyFileName(
                                fileName
                            )
                            if (shouldProbe) {
                                downloadInfo = openDownload(candidate.url, 0L)
                                if (fileName == null) {
                                    fileName = DlcDownloadUtil.sanitizeFileName(downloadInfo.fileName)
                                }
                                closeQuietly(downloadInfo.connection)
                            }
                            if (fileName == null) {
                                fileName = DlcDownloadService.suggestFileName(candidate.url)
                            }
                            if (fileName == null) {
                                fileName = DlcDownloadUtil.stripQuery(entry.baseName)
                            }

                            val target = entry.resolveRequiredPath(fileName)
                            // A null target becomes an IOException, which is retried like any
                            // other I/O failure.
                            if (target == null) {
                                throw IOException("invalid target path")
                            }
                            Files.createDirectories(target.parent)
                            // A file already at the target counts as finished without downloading
                            // or verifying it.
                            if (Files.exists(target)) {
                                entry.resolvedFileName = fileName
                                setEntryProgress(progressKey, activeAttemptId, 1f)
                                return
                            }
                            val listener = this.progressListener(progressKey, activeAttemptId, entry)
                            // The service is told to stop when the whole run is canceled or when
                            // the user asked to switch this key's source.
                            val cancellation = BooleanSupplier {
                                cancelRequested || isSwitchRequested(
                                    progressKey
                                )
                            }
                            // Probed candidates use the general download. The others pass
                            // candidate.expectedSize to downloadKnown.
                            val downloaded = if (shouldProbe) {
                                DlcDownloadService.download(
                                    candidate.url,
                                    target.parent,
                                    fileName,
                                    listener,
                                    cancellation
                                )
                            } else {
                                DlcDownloadService.downloadKnown(
                                    candidate.url,
                                    target.parent,
                                    fileName,
                                    candidate.expectedSize,
                                    listener,
                                    cancellation
                                )
                            }
                            var resolved = downloaded
                            // If the service wrote under another path, the file is moved onto the
                            // target and replaces any file that is already there.
                            if (downloaded != target) {
                                resolved = Files.move(
                                    downloaded,
                                    target,
                                    StandardCopyOption.REPLACE_EXISTING
                                )
                            }
                            // Verification runs on the moved file. On a mismatch it deletes the
                            // file and throws an IOException, which leads to the next retry.
                            verifyDownloadedFile(resolved, candidate, downloadInfo)
                            downloadedAny = true
                            setEntryProgress(progressKey, activeAttemptId, 1f)
                            entry.resolvedFileName = fileName
                            DlcRequiredManager.updateFileNameKey(entry, fileName)
                            return
                        } catch (ex: DlcDownloadService.DownloadCanceledException) {
                            // A service-level cancel means either a switch or a real cancel. A
                            // switch records DownloadSwitchException, clears the request, zeroes
                            // progress and breaks to the next candidate. A real cancel becomes
                            // this screen's DownloadCanceledException, which unwinds the whole
                            // entry.
                            if (isSwitchRequested(progressKey)) {
                                lastError = DownloadSwitchException("switch")
                                clearSwitchRequest(progressKey)
                                setEntryProgress(progressKey, activeAttemptId, 0f)
                                break
                            }
                            throw DownloadCanceledException("canceled")
                        } catch (ex: DownloadCanceledException) {
                            throw ex
                        } catch (ex: IOException) {
                            // A switch can also arrive as an IOException's cause, and it is
                            // handled the same way as the service cancel.
                            if (isSwitchException(ex)) {
                                lastError = ex
                                clearSwitchRequest(progressKey)
                                setEntryProgress(progressKey, activeAttemptId, 0f)
                                break
                            }
                            if (ex.cause is DownloadCanceledException) {
                                throw ex.cause as Throwable
                            }
                            lastError = ex
                            // A segment failure skips the remaining retries for this candidate and
                            // moves on to the next one.
                            if (ex is DlcDownloadService.SegmentDownloadException) {
                                setEntryProgress(progressKey, activeAttemptId, 0f)
                                break
                            }
                            // After the last retry fails, progress drops back to 0 so the bar does
                            // not freeze at a partial value.
                            if (attempt >= maxRetry) {
                                setEntryProgress(progressKey, activeAttemptId, 0f)
                            }
                        }
                        attempt++
                    }
                }
            }
            // A cancel that lands after every candidate is exhausted is reported as a cancel, not
            // as a failure.
            checkCanceled()
            if (activeAttemptId > 0) {
                setEntryProgress(progressKey, activeAttemptId, 0f)
            }
            if (lastError == null) {
                lastError = resolver.lastError()
            }
            if (lastError != null) {
                throw lastError
            }
            throw IOException("missing download url")
        } finally {
            downloadStartByKey.remove(progressKey)
            switchRequested.remove(progressKey)
            // The field is compared by identity and cleared only if no other entry has replaced
            // it.
            if (activeDownloadEntry === entry) {
                activeDownloadEntry = null
            }
        }
    }

    @Throws(Exception::class)
    private fun applyAll() {
        val minecraft = Minecraft.getInstance()
        // Anything downloaded in this run already counts as a change that needs a restart.
        var didApply = downloadedAny
        var updateApplied = false
        var copyFailure: IOException? = null
        if (!ensureAllRequiredReady()) {
            throw IOException("download incomplete")
        }
        // Baselines are read before any copy, so DlcRequiredRuntimeState.getBaseline receives each
        // entry's pre-apply state. Entries with blank identifiers get no baseline.
        val baselines: MutableMap<String?, Boolean?> = HashMap()
        for (entry in applyQueue) {
            val key = entry.identifier
            if (key.isBlank()) {
                continue
            }
            baselines[key] = isApplied(entry)
            DlcRequiredRuntimeState.getBaseline(key, baselines[key] == true)
        }
        for (entry in applyQueue) {
            val fileName = entry.resolvedFileName
            if (fileName == null || fileName.isBlank()) {
                continue
            }
            val source = entry.resolveRequiredPath(fileName)
            if (source == null || !Files.exists(source)) {
                continue
            }
            val targets = entry.resolveAppliedTargets()
            // An entry with no targets counts as a change, so it still leads to the restart
            // prompt.
            if (targets.isEmpty()) {
                didApply = true
            }
            for (targetDir in targets) {
                val target = resolveTargetPath(targetDir, fileName)
                if (target == null) {
                    continue
                }
                try {
                    Files.createDirectories(target.parent)
                    // An existing target is never overwritten. A failed copy to one target is
                    // recorded, and the remaining targets are still tried.
                    if (!Files.exists(target)) {
                        Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING)
                        didApply = true
                    }
                } catch (ex: IOException) {
                    copyFailure = copyFailure ?: ex
                }
            }
        }
        // A failed copy stops here, before any entry is marked applied.
        copyFailure?.let { throw it }
        // Every queued entry is marked as not removed by the user and given a runtime override.
        for (entry in applyQueue) {
            val key = entry.identifier
            if (key.isBlank()) {
                continue
            }
            DlcRequiredManager.updateUserRemoved(entry, false)
            DlcRequiredRuntimeState.setOverride(key, true)
        }
        // This only runs when some apply target is under the update folder. A missing result opens
        // the missing-files screen, a failure opens the failure screen, and a success may chain
        // into more downloads.
        if (updatePackageRequired) {
            val updateCheck = DlcUpdateService.checkForUpdates(true)
            if (!updateCheck.updates.isEmpty()) {
                val updateResult = DlcUpdateService.applyUpdates(
                    updateCheck.updates,
                    false
                )
                if (updateResult != null && updateResult.isMissing) {
                    Minecraft.getInstance().execute {
                        minecraft.setScreen(
                            DlcUpdateMissingScreen(
                                parent,
                                updateCheck,
                                updateResult.missingPaths
                            )
                        )
                    }
                    return
                }
                if (updateResult == null || !updateResult.isSuccess) {
                    Minecraft.getInstance().execute {
                        minecraft.setScreen(
                            DlcUpdateResultScreen(
                                parent,
                                false,
                                DlcUpdateService.toFailureComponent(updateResult)
                            )
                        )
                    }
                    return
                }
                updateApplied = true
                // A successful update may add required or remote entries, and
                // tryShowPostUpdateDownloads then replaces this screen.
                if (tryShowPostUpdateDownloads(updateResult)) {
                    return
                }
            }
        }
        // When this screen came from a post-update flow, it either chains again or shows the
        // update result screen, and skips the restart prompt.
        if (postUpdateResult != null) {
            if (tryShowPostUpdateDownloads(postUpdateResult)) {
                return
            }
            Minecraft.getInstance().execute {
                minecraft.setScreen(
                    createPostUpdateResultScreen(postUpdateResult)
                )
            }
            return
        }
        // When nothing was downloaded, copied or updated, no restart is offered.
        if (!didApply && !updateApplied) {
            Minecraft.getInstance().execute {
                if (!DlcClientRuntime.tryContinueFirstRun(parent)) {
                    minecraft.setScreen(parent)
                }
            }
            return
        }
        if (forceRestartRequired) {
            Minecraft.getInstance().execute {
                minecraft.setScreen(
                    RestartRequiredScreen()
                )
            }
            return
        }
        // Accepting stops the client. Declining continues first run, or returns to the parent.
        Minecraft.getInstance().execute {
            minecraft.setScreen(
                ConfirmScreen(
                    { accepted ->
                        if (accepted) {
                            minecraft.stop()
                        } else if (!DlcClientRuntime.tryContinueFirstRun(parent)) {
                            minecraft.setScreen(parent)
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

    /**
     * Returns true only if every apply entry has an existing file that is neither config nor temp,
     * and it stores each found name in resolvedFileName. A single missing file fails the whole
     * check.
     */
    private fun ensureAllRequiredReady(): Boolean {
        for (entry in applyQueue) {
            val fileName = resolveExistingFileName(entry)
            if (fileName == null || fileName.isBlank()) {
                return false
            }
            entry.resolvedFileName = fileName
            val target = entry.resolveRequiredPath(fileName)
            if (target == null || !Files.exists(target)) {
                return false
            }
        }
        return true
    }

    /**
     * Returns true when it has scheduled another screen. Required additions are checked before
     * remote additions, and a failed or null result never chains.
     */
    private fun tryShowPostUpdateDownloads(result: UpdateApplyResult?): Boolean {
        if (result == null || !result.isSuccess) {
            return false
        }
        if (result.hasRequiredAdd()) {
            val missing = DlcRequiredManager.collectMissingDownloadsForPrompt()
            if (missing.isNotEmpty()) {
                // The new screen gets the same result, so when it finishes it comes back through
                // this method with its own entry list.
                Minecraft.getInstance().execute {
                    Minecraft.getInstance().setScreen(
                        DlcRequiredDownloadScreen(parent, missing, result)
                    )
                }
                return true
            }
        }
        if (result.hasRemoteAdd()) {
            val missing = DlcRemoteManager.collectMissing()
            if (missing.isNotEmpty()) {
                Minecraft.getInstance().execute {
                    Minecraft.getInstance().setScreen(
                        DlcRemoteDownloadScreen(createPostUpdateResultScreen(result), missing)
                    )
                }
                return true
            }
        }
        return false
    }

    /**
     * A scheduled helper gives the deferred-restart message, and anything else, including null,
     * gives the plain success message.
     */
    private fun createPostUpdateResultScreen(result: UpdateApplyResult?): Screen {
        val message = if (result != null && result.isHelperScheduled) {
            Component.translatable("dlc_manager.update.deferred_restart")
        } else {
            Component.translatable("dlc_manager.update.success")
        }
        return DlcUpdateResultScreen(parent, true, message)
    }

    /**
     * True if any applied target, after normalising, equals or lies under <dlc root>/update.
     * Path.startsWith compares whole name elements, so /g/dlc/update/x matches and /g/dlc/updates
     * does not. A null root gives false.
     */
    private fun hasUpdatePackageTargets(entries: List<DlcRequiredEntry>?): Boolean {
        if (entries == null || entries.isEmpty()) {
            return false
        }
        val root = DlcPaths.dlcRoot() ?: return false
        val updateRoot = root.resolve("update").normalize()
        for (entry in entries) {
            for (target in entry.resolveAppliedTargets()) {
                val normalized = target!!.normalize()
                if (normalized == updateRoot) {
                    return true
                }
                if (normalized.startsWith(updateRoot)) {
                    return true
                }
            }
        }
        return false
    }

    private fun resolveTargetPath(targetDir: Path?, fileName: String?): Path? {
        if (targetDir == null) {
            return null
        }
        // A file target is used as it is. A directory target gets the file name appended.
        if (DlcRequiredRuntime.isFileTarget(targetDir)) {
            return targetDir
        }
        return targetDir.resolve(fileName!!)
    }

    /**
     * An entry counts as applied when every target file exists, and an entry with no targets
     * always counts as applied.
     */
    private fun isApplied(entry: DlcRequiredEntry?): Boolean {
        if (entry == null) {
            return false
        }
        val targets = entry.resolveAppliedTargets()
        if (targets.isEmpty()) {
            return true
        }
        val fileName = resolveAppliedFileName(entry, targets)
        for (target in targets) {
            val targetFile = resolveTargetPath(target, fileName)
            if (targetFile == null || !Files.exists(targetFile)) {
                return false
            }
        }
        return true
    }

    private fun isConfigFileName(fileName: String?): Boolean {
        if (fileName == null) {
            return false
        }
        return DlcDcFormatUtil.isDcName(fileName)
    }

    /**
     * The check ignores case, so "Mod.JAR.PART" counts as a temp file.
     */
    private fun isTempFileName(fileName: String?): Boolean {
        if (fileName == null) {
            return false
        }
        val lower = fileName.lowercase(Locale.ROOT)
        return lower.endsWith(".part")
    }

    /**
     * The result is only 1 or null, never a partial value: 1 when a real payload file exists, and
     * null so that no bar is drawn.
     */
    private fun getCompletedProgress(entry: DlcRequiredEntry?): Float? {
        if (entry == null) {
            return null
        }
        val fileName = resolveExistingFileName(entry)
        if (fileName == null || isTempFileName(fileName)) {
            return null
        }
        val target = entry.resolveRequiredPath(fileName)
        if (target != null && Files.exists(target)) {
            return 1f
        }
        return null
    }

    /**
     * A path counts as config when it equals the entry's config path or has a config-format name.
     */
    private fun isConfigFile(entry: DlcRequiredEntry?, path: Path?): Boolean {
        if (entry == null || path == null) {
            return false
        }
        if (path == entry.configPath) {
            return true
        }
        val name = path.fileName?.toString() ?: ""
        return isConfigFileName(name)
    }

    /**
     * The name comes first from resolvedFileName, then from the first file target's own name, then
     * from the first non-config baseName.* match in a directory target. Listing errors are
     * ignored, and the method returns null when nothing matches.
     */
    private fun resolveAppliedFileName(
        entry: DlcRequiredEntry?,
        targets: List<Path>?
    ): String? {
        if (entry == null) {
            return null
        }
        val resolved = entry.resolvedFileName
        if (resolved != null && !resolved.isBlank()) {
            return resolved
        }
        if (targets != null) {
            for (target in targets) {
                if (DlcRequiredRuntime.isFileTarget(target)) {
                    return target.fileName.toString()
                }
            }
        }
        val base = entry.baseName
        if (base.isBlank() || targets == null) {
            return null
        }
        for (target in targets) {
            if (Files.isDirectory(target)) {
                try {
                    Files.newDirectoryStream(target, base + ".*").use { stream ->
                        val iterator = stream.iterator()
                        while (iterator.hasNext()) {
                            val path = iterator.next()
                            val name = path.fileName?.toString() ?: ""
                            if (DlcDcFormatUtil.isDcName(name)) {
                                continue
                            }
                            return name
                        }
                    }
                } catch (_: IOException) {
                }
            }
        }
        return null
    }

    private fun resolveExistingFileName(entry: DlcRequiredEntry?): String? {
        // The entry must not be null. A resolved name is trusted only if its file exists and is
        // not config. Otherwise requiredDir is scanned. If nothing is found, the unchecked name,
        // which may be null, is returned, and callers check for existence themselves.
        var fileName = entry!!.resolvedFileName
        if (isConfigFileName(fileName) || isTempFileName(fileName)) {
            fileName = null
        }
        if (fileName != null && !fileName.isBlank()) {
            val target = entry.resolveRequiredPath(fileName)
            if (target != null && Files.exists(target) && !isConfigFile(entry, target)) {
                return fileName
            }
        }
        val base = entry.baseName
        val dir = entry.requiredDir
        if (dir == null || base.isBlank()) {
            return fileName
        }
        try {
            Files.newDirectoryStream(dir, base + ".*").use { stream ->
                val iterator = stream.iterator()
                while (iterator.hasNext()) {
                    val path = iterator.next()
                    if (isConfigFile(entry, path)) {
                        continue
                    }
                    val nameValue = path.fileName?.toString() ?: ""
                    if (isTempFileName(nameValue)) {
                        continue
                    }
                    return nameValue
                }
            }
        } catch (_: IOException) {
        }
        return fileName
    }

    /**
     * Only candidate metadata is used, with no HTTP probe: the override name first, then the URL's
     * name for direct candidates. The first sanitised name that looks like a file wins. An
     * IOException or interruption returns null, and on interruption the thread's interrupt flag is
     * set again.
     */
    private fun resolveFileName(entry: DlcRequiredEntry?): String? {
        if (entry == null) {
            return null
        }
        val resolver = DlcDownloadCandidate.resolver(entry)
        try {
            while (true) {
                val candidates = resolver.next()
                if (candidates.isEmpty()) {
                    break
                }
                for (candidate in candidates) {
                    var fileName: String? = candidate.fileNameOverride
                    if (!DlcDownloadUtil.isLikelyFileName(fileName) && candidate.direct) {
                        fileName = DlcDownloadUtil.extractFileNameFromUrl(candidate.url)
                    }
                    fileName = DlcDownloadUtil.sanitizeFileName(fileName)
                    if (DlcDownloadUtil.isLikelyFileName(fileName)) {
                        return fileName
                    }
                }
            }
        } catch (ex: IOException) {
            if (Thread.currentThread().isInterrupted) {
                Thread.currentThread().interrupt()
            }
        } catch (ex: InterruptedException) {
            Thread.currentThread().interrupt()
        }
        return null
    }

    @Throws(IOException::class)
    private fun verifyDownloadedFile(
        tempFile: Path?,
        candidate: DlcDownloadCandidate?,
        info: DownloadInfo?
    ) {
        // Only the first check that applies runs: the candidate's hash, then the probe's
        // Content-MD5 compared as hex or Base64, then the file size. Every mismatch deletes the
        // file before throwing.
        checkCanceled()
        val hashType = candidate?.hashType
        val hashValue = candidate?.hashValue
        if (hashType != null && hashValue != null && !hashValue.isBlank()) {
            // Algorithm names are mapped to JDK MessageDigest names, and an unknown name is passed
            // through unchanged.
            val algorithm = mapHashAlgorithm(hashType)
            val actual = DlcDownloadUtil.computeHashHex(tempFile, algorithm)
            if (actual == null || !actual.equals(
                    DlcDownloadUtil.normalizeHash(hashValue),
                    ignoreCase = true
                )
            ) {
                Files.deleteIfExists(tempFile)
                throw IOException("hash mismatch")
            }
            return
        }
        if (info != null) {
            val contentMd5 = info.contentMd5
            if (contentMd5 != null && !contentMd5.isBlank()) {
                val expected = DlcDownloadUtil.normalizeHash(contentMd5)
                val actualHex = DlcDownloadUtil.computeHashHex(tempFile, "MD5")
                val actualBase64 = DlcDownloadUtil.computeMd5Base64(tempFile)
                if (actualHex == null || actualBase64 == null || (!expected.equals(
                        actualHex,
                        ignoreCase = true
                    ) && !expected.equals(actualBase64, ignoreCase = true))
                ) {
                    Files.deleteIfExists(tempFile)
                    throw IOException("hash mismatch")
                }
                return
            }
        }
        // Example: with a candidate size of 0 and a probed length of 1048576, the file must be
        // exactly 1048576 bytes. If neither size is known, no size check runs.
        var expectedSize = candidate?.expectedSize ?: -1L
        if (expectedSize <= 0 && info != null && info.totalBytes > 0) {
            expectedSize = info.totalBytes
        }
        if (expectedSize > 0) {
            val size = Files.size(tempFile)
            if (size != expectedSize) {
                Files.deleteIfExists(tempFile)
                throw IOException("size mismatch")
            }
        }
    }

    private fun mapHashAlgorithm(hashType: String?): String? {
        if (hashType == null) {
            return null
        }
        when (hashType.lowercase(Locale.ROOT)) {
            "sha1", "sha-1" -> return "SHA-1"
            "sha256", "sha-256" -> return "SHA-256"
            "sha512", "sha-512" -> return "SHA-512"
            "md5" -> return "MD5"
            else -> return hashType
        }
    }

    private fun drawScrollBar(
        guiGraphics: GuiGraphics,
        top: Int,
        bottom: Int,
        totalLines: Int,
        maxVisible: Int,
        maxScroll: Int
    ) {
        // No bar is drawn when every row fits.
        if (maxScroll <= 0 || totalLines <= maxVisible) {
            return
        }
        val barX = width - 12
        val barWidth = 4
        // Example: a 100 px track with 10 of 25 rows visible gives a 40 px thumb, which leaves 60
        // px of travel. At scrollIndex 15 of maxScroll 15, the thumb sits at top + 60.
        val barHeight = max(12, (bottom - top) * maxVisible / totalLines)
        val trackHeight = bottom - top
        val maxTrack = max(1, trackHeight - barHeight)
        val barY = top + (scrollIndex.toFloat() / maxScroll * maxTrack).toInt()
        guiGraphics.fill(barX, top, barX + barWidth, bottom, 0xFF2B2B2B.toInt())
        guiGraphics.fill(barX, barY, barX + barWidth, barY + barHeight, 0xFF6B6B6B.toInt())
    }

    private fun drawProgressBar(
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
        // The filled width is truncated, so 0.999 on a 240 px bar fills 239 px.
        val filled = (width * max(0f, min(1f, progress))).toInt()
        guiGraphics.fill(x, y, x + filled, y + height, fg)
    }

    /**
     * The listener is bound to one key and attempt id, so setEntryProgress ignores its callbacks
     * once a newer attempt starts. Byte progress is ignored while the total is unknown (0 or
     * less).
     */
    private fun progressListener(
        progressKey: String,
        attemptId: Int,
        entry: DlcRequiredEntry?
    ): DlcDownloadService.ProgressListener {
        return object : DlcDownloadService.StatusProgressListener() {
            override fun onProgress(downloadedBytes: Long, totalBytes: Long) {
                if (totalBytes > 0) {
                    setEntryProgress(
                        progressKey,
                        attemptId,
                        min(1f, downloadedBytes.toFloat() / totalBytes)
                    )
                }
            }

            override fun onStatusKey(statusKey: String) {
                // Status keys other than "selecting_source" fall back to the sequential per-entry
                // text or to the shared multi-download text.
                statusText = if (statusKey == "selecting_source") {
                    Component.translatable("dlc_manager.required.selecting_source")
                        .string
                } else if (maxConcurrentDownloads <= 1 && entry != null) {
                    Component.translatable(
                        "dlc_manager.required.downloading",
                        entry.resolveDisplayName(), completedCount + 1, totalCount
                    ).string
                } else {
                    Component.translatable("dlc_manager.required.downloading_multi").string
                }
            }
        }
    }

    @Throws(DownloadCanceledException::class)
    private fun checkCanceled() {
        if (cancelRequested) {
            throw DownloadCanceledException("canceled")
        }
    }

    private fun markDownloadStart(progressKey: String?) {
        if (progressKey == null) {
            return
        }
        downloadStartByKey[progressKey] = System.currentTimeMillis()
    }

    private fun isSwitchRequested(progressKey: String?): Boolean {
        return progressKey != null && switchRequested.contains(progressKey)
    }

    private fun clearSwitchRequest(progressKey: String?) {
        if (progressKey != null) {
            switchRequested.remove(progressKey)
        }
    }

    private fun isSwitchException(ex: IOException): Boolean {
        return ex is DownloadSwitchException || ex.cause is DownloadSwitchException
    }

    /**
     * A CurseForge project id or, failing that, a file id counts as one source, and Modrinth
     * counts the same way. Each direct URL adds one more. For example, a Modrinth project plus one
     * direct URL gives 2, so switching is offered.
     */
    private fun hasMultipleSources(entry: DlcRequiredEntry?): Boolean {
        if (entry == null) {
            return false
        }
        var count = 0
        val curseforgeProjectId = entry.getCurseforgeProjectId()
        if (curseforgeProjectId == null || curseforgeProjectId.isBlank()) {
            val curseforgeFileId = entry.getCurseforgeFileId()
            if (curseforgeFileId != null && !curseforgeFileId.isBlank()) {
                count++
            }
        } else {
            count++
        }
        val modrinthProjectId = entry.getModrinthProjectId()
        if (modrinthProjectId == null || modrinthProjectId.isBlank()) {
            val modrinthVersionId = entry.getModrinthVersionId()
            if (modrinthVersionId != null && !modrinthVersionId.isBlank()) {
                count++
            }
        } else {
            count++
        }
        val directCount = entry.getDirectUrls().size
        if (directCount > 0) {
            count += directCount
        }
        return count > 1
    }

    /**
     * The switch is offered only while downloading, below 100%, at least SWITCH_DELAY_MS after the
     * latest attempt started, and when the entry has more than one source.
     */
    private fun shouldShowSwitch(progressKey: String?, entry: DlcRequiredEntry?, progress: Float): Boolean {
        if (!downloading || progressKey == null || entry == null) {
            return false
        }
        if (progress >= 1f) {
            return false
        }
        val start = downloadStartByKey[progressKey] ?: return false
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
     * Repeats render's geometry to find the icon under the mouse. A hit adds the key to
     * switchRequested, and the running transfer's cancellation supplier then aborts it. In list
     * mode, rows with no progress value get no hit area.
     */
    private fun handleSwitchClick(mouseX: Double, mouseY: Double): Boolean {
        if (!downloading) {
            return false
        }
        if (maxConcurrentDownloads <= 1) {
            val activeEntry = activeDownloadEntry
            val progressKey = if (activeEntry == null) null else progressKey(activeEntry)
            if (progressKey == null || !shouldShowSwitch(progressKey, activeEntry, currentProgress)) {
                return false
            }
            val centerX = width / 2
            val iconLeft = centerX - 120 - SWITCH_BUTTON_PAD - SWITCH_BUTTON_SIZE
            // This matches the icon top in render: the status line at height - 70, plus 12 for the
            // bar row, minus 1.
            val iconTop = height - 70 + 12 - 1
            val withinX = mouseX >= iconLeft && mouseX <= iconLeft + SWITCH_BUTTON_SIZE
            val withinY = mouseY >= iconTop && mouseY <= iconTop + SWITCH_BUTTON_SIZE
            if (withinX && withinY) {
                switchRequested.add(progressKey)
                return true
            }
            return false
        }

        val listTop = listTop
        val listBottom = height - 70
        val maxVisible = max(1, (listBottom - listTop) / LINE_HEIGHT)
        val totalLines = displayList.size
        val end = min(totalLines, scrollIndex + maxVisible)
        for (i in scrollIndex until end) {
            val entry = displayList[i]
            val key = progressKey(entry)
            val progress = progressByKey[key]
            if (progress == null || !shouldShowSwitch(key, entry, progress)) {
                continue
            }
            val row = i - scrollIndex
            val lineY = listTop + row * LINE_HEIGHT
            val barWidth = 36
            val percentWidth = font.width("100%")
            val percentX = width - 18
            val percentLeft = percentX - percentWidth
            val barRight = percentLeft - 6
            val barLeft = barRight - barWidth
            val barY = lineY + 2
            val iconRight = barLeft - SWITCH_BUTTON_PAD
            val iconLeft = iconRight - SWITCH_BUTTON_SIZE
            val iconTop = barY - 1
            val withinX = mouseX >= iconLeft && mouseX <= iconLeft + SWITCH_BUTTON_SIZE
            val withinY = mouseY >= iconTop && mouseY <= iconTop + SWITCH_BUTTON_SIZE
            if (withinX && withinY) {
                switchRequested.add(key)
                return true
            }
        }
        return false
    }

    @Throws(IOException::class)
    private fun openDownload(url: String?, offset: Long): DownloadInfo {
        // Redirects are followed, so the name fallback below reads the final URL.
        val connection = URI.create(url).toURL().openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = true
        connection.connectTimeout = connectTimeoutMs
        connection.readTimeout = taskTimeoutMs
        connection.setRequestProperty("User-Agent", "DLC-Manager")
        if (offset > 0) {
            // An offset asks for a byte range. This screen only calls it with 0, which sends no
            // Range header.
            connection.setRequestProperty("Range", "bytes=" + offset + "-")
        }
        connection.connect()
        var fileName = DlcDownloadHeaderUtil.extractFileNameFromHeaders(connection)
        if (fileName == null || fileName.isBlank()) {
            fileName = DlcDownloadUtil.extractFileNameFromUrl(connection.url.toString())
        }
        val responseCode = connection.responseCode
        val contentLength = connection.contentLengthLong
        // The offset is added back to get the full size, so offset 500 with 1500 remaining gives
        // 2000. An unknown length gives -1.
        val totalBytes = if (contentLength > 0) contentLength + max(0L, offset) else -1L
        val contentMd5 = connection.getHeaderField("Content-MD5")
        return DownloadInfo(connection, fileName, responseCode, totalBytes, contentMd5)
    }

    private fun closeQuietly(connection: HttpURLConnection?) {
        if (connection == null) {
            return
        }
        try {
            // Any exception from disconnect is ignored.
            connection.disconnect()
        } catch (_: Exception) {
        }
    }

    private fun initProgressMap(entries: List<DlcRequiredEntry>?) {
        // All per-run state is cleared so that attempts, start times and switch requests from a
        // previous run do not carry over. Each queued entry is then seeded with 0.
        progressByKey.clear()
        attemptByKey.clear()
        downloadStartByKey.clear()
        switchRequested.clear()
        activeDownloadEntry = null
        if (entries == null) {
            return
        }
        for (entry in entries) {
            progressByKey[progressKey(entry)] = 0f
        }
    }

    private fun setEntryProgress(progressKey: String?, attemptId: Int, progress: Float) {
        if (progressKey == null) {
            return
        }
        val current = attemptByKey[progressKey]
        // A write is accepted when no attempt is recorded for the key or its id matches. For
        // example, a listener from attempt 7 firing after attempt 8 started is dropped.
        if (current != null && current != attemptId) {
            return
        }
        progressByKey[progressKey] = progress
        if (maxConcurrentDownloads <= 1) {
            currentProgress = progress
        }
    }

    private val totalProgress: Float
        get() {
            // Example: three entries at 1, 0.5 and 0 with totalCount 3 give 0.5. An empty run
            // gives 0.
            if (totalCount <= 0) {
                return 0f
            }
            var sum = 0f
            for (value in progressByKey.values) {
                sum += value
            }
            return sum / max(1, totalCount)
        }

    // The identity suffix keeps entries that share an identifier apart.
    private fun progressKey(entry: DlcRequiredEntry?): String {
        // A null entry gives an empty key. Otherwise the key is the identifier plus "#" and the
        // identity hash, or only "#" and the hash when the identifier is blank.
        if (entry == null) {
            return ""
        }
        val id = entry.identifier
        val suffix = "#" + System.identityHashCode(entry)
        if (!id.isBlank()) {
            return id + suffix
        }
        return suffix
    }

    /**
     * Offers only a restart button that stops the client, and Esc cannot close it.
     */
    private inner class RestartRequiredScreen : Screen(Component.translatable("dlc_manager.title")) {
        override fun init() {
            val buttonWidth = 140
            val buttonHeight = 20
            val y = height - 40
            addRenderableWidget(
                Button.builder(Component.translatable("dlc_manager.restart_now")) {
                    Minecraft.getInstance().stop()
                }.bounds(width / 2 - buttonWidth / 2, y, buttonWidth, buttonHeight).build()
            )
        }

        override fun render(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
            DlcScreenCompat.renderBackground(this, guiGraphics, mouseX, mouseY, partialTick)
            val centerX = width / 2
            var y = 40
            val titleX = (width - font.width(title)) / 2
            guiGraphics.drawString(font, title, titleX, y, 0xFFFFFF, false)
            y += 20
            guiGraphics.drawCenteredString(
                font,
                Component.translatable("dlc_manager.required.restart_prompt"),
                centerX,
                y,
                0xC8C8C8
            )
            DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)
        }

        override fun shouldCloseOnEsc(): Boolean {
            return false
        }
    }

    /**
     * Holds what the header probe found. Its connection is already disconnected when
     * verifyDownloadedFile reads the other fields.
     */
    private class DownloadInfo(
        val connection: HttpURLConnection,
        val fileName: String?,
        val responseCode: Int,
        val totalBytes: Long,
        val contentMd5: String?
    )

    private class DownloadResult(
        val entry: DlcRequiredEntry,
        val success: Boolean,
        val canceled: Boolean,
        val error: Exception?
    )

    /**
     * It extends IOException so it passes through I/O signatures. downloadEntry catches it before
     * its general IOException handler so it is never retried.
     */
    private class DownloadCanceledException(message: String?) : IOException(message)

    /**
     * Marks a user-requested source switch, which makes the candidate loop break to the next
     * candidate instead of retrying.
     */
    private class DownloadSwitchException(message: String?) : IOException(message)

    companion object {
        /**
         * 20000 ms is 20 seconds, the wait from an attempt's start before its switch icon appears.
         */
        private const val SWITCH_DELAY_MS = 20000L
        private const val SWITCH_BUTTON_SIZE = 8
        private const val SWITCH_BUTTON_PAD = 4
        /**
         * Row spacing in pixels, shared by render, scrolling and switch hit-testing.
         */
        private const val LINE_HEIGHT = 10
    }
}
