/*
 * Shows a modal screen for a modpack release update: base and DLC version lines, a scrollable
 * changelog built from release steps, and buttons to download, open the modpack page, skip this
 * update and skip. init places the buttons and forces a changelog build. Each render re-runs the
 * layout, rebuilds the changelog rows only when the language or geometry changed, then draws them.
 * A download runs on a worker thread; render reads the volatile progress, status and error fields,
 * and finishDownload is posted back through Minecraft.execute. Pressing download again sets the
 * shared cancel flag, which the service reads through cancelRequested::get.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.core.DlcMarkdownRenderer
import com.selladex.dlc_manager.client.server.DlcServerEntry
import com.selladex.dlc_manager.client.update.DlcPackReleaseUpdateService
import com.selladex.dlc_manager.client.update.DlcUpdateClient
import com.selladex.dlc_manager.client.update.DlcUpdateService
import com.selladex.dlc_manager.platform.CrossPlatformRuntime
import net.minecraft.Util
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.Style
import net.minecraft.util.FormattedCharSequence
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Layout and scroll fields are read and written by render and the mouse handlers. The volatile
 * fields are also written by onProgress, which is handed to the download service from inside the
 * worker thread.
 */
class DlcModpackUpdateScreen : DlcScreenCompat.MouseScroll {
    private val parent: Screen?
    private val checkResult: DlcPackReleaseUpdateService.CheckResult
    private val allowSkipThisUpdate: Boolean
    /**
     * SERVER when a server entry was passed, CLIENT otherwise. It picks the download call, whether
     * skip-this-update is offered and what happens after success.
     */
    private val side: DlcPackReleaseUpdateService.Side
    private val serverEntry: DlcServerEntry?

    private var openButton: Button? = null
    private var downloadButton: Button? = null
    private var skipThisUpdateButton: Button? = null
    private var skipButton: Button? = null

    /**
     * While true, Escape and onClose are blocked, the download button acts as cancel and render
     * shows progress instead of warnings.
     */
    @Volatile
    private var downloading = false

    @Volatile
    private var progress = 0.0f

    @Volatile
    private var statusText: String = ""

    @Volatile
    private var errorText: String = ""

    /**
     * Reset to false at each download start and set by a second press of the download button; the
     * service polls it through the method reference.
     */
    private val cancelRequested = AtomicBoolean(false)

    /**
     * Flattened display rows for the changelog, each with its own height; draw and click
     * hit-testing walk it in the same top-down order.
     */
    private val changelogLines = ArrayList<ChangelogLine>()
    /**
     * The changelog bounds and width from the last relayout are kept so the next relayout can tell
     * whether the rows must be rebuilt.
     */
    private var changelogLeft = 0
    private var changelogRight = 0
    private var changelogTop = 0
    private var changelogBottom = 0
    private var changelogWidth = 0
    /**
     * Pixels scrolled from the top of the content, kept within 0..maxScroll.
     */
    private var scrollOffset = 0
    private var maxScroll = 0
    private var visibleHeight = 0
    private var totalContentHeight = 0
    private var scrollbarX = 0
    private var scrollbarTop = 0
    private var scrollbarBottom = 0
    /**
     * Set by drawScrollBar and read by the drag math. Before the first draw it is 0, so a drag
     * then uses the whole track.
     */
    private var scrollbarHeight = 0
    private var draggingScrollbar = false
    /**
     * Pointer y and scroll offset when a scrollbar drag started; mouseDragged measures movement
     * from this anchor.
     */
    private var dragStartY = 0
    private var dragStartScroll = 0
    private var changelogLang: String = ""

    /**
     * Passes a null server entry, so screens built this way are always on the CLIENT side.
     */
    constructor(parent: Screen?, checkResult: DlcPackReleaseUpdateService.CheckResult?, allowSkipThisUpdate: Boolean)
            : this(parent, checkResult, null, allowSkipThisUpdate)

    /**
     * JvmOverloads gives Java callers overloads that leave out the trailing defaulted parameters.
     */
    @JvmOverloads
    constructor(parent: Screen?, checkResult: DlcPackReleaseUpdateService.CheckResult?, serverEntry: DlcServerEntry? = null, allowSkipThisUpdate: Boolean = false)
            : super(Component.translatable("dlc_manager.pack_update.title")) {
        this.parent = parent
        this.checkResult = checkResult ?: DlcPackReleaseUpdateService.CheckResult()
        this.serverEntry = serverEntry
        this.allowSkipThisUpdate = allowSkipThisUpdate
        this.side = if (serverEntry == null) DlcPackReleaseUpdateService.Side.CLIENT else DlcPackReleaseUpdateService.Side.SERVER
    }

    /**
     * Forcing the rebuild means every init, including one after a resize, starts from freshly
     * wrapped rows. Buttons go in one centered row: with four buttons it is 4*100+3*6 = 418 px
     * wide, with three it is 3*120+2*6 = 372 px.
     */
    override fun init() {
        relayoutChangelog(true)
        // Skip-this-update is offered only on the client side, and only when the caller allowed
        // it.
        val showSkipThis = allowSkipThisUpdate && side == DlcPackReleaseUpdateService.Side.CLIENT
        val buttonWidth = if (showSkipThis) 100 else 120
        val buttonHeight = 20
        val gap = 6
        val buttonCount = if (showSkipThis) 4 else 3
        val totalWidth = buttonWidth * buttonCount + gap * (buttonCount - 1)
        val startX = width / 2 - totalWidth / 2
        val y = height - 40

        // The open button takes the second slot; download takes the first.
        val open = Button.builder(Component.translatable("dlc_manager.pack_update.open_modpack")) { openModpackUrl() }
            .bounds(startX + buttonWidth + gap, y, buttonWidth, buttonHeight)
            .build()
        val download = Button.builder(Component.translatable("dlc_manager.pack_update.download")) { onDownloadButton() }
            .bounds(startX, y, buttonWidth, buttonHeight)
            .build()

        // The third slot holds skip-this-update when it is shown, otherwise the plain skip button.
        val thirdX = startX + (buttonWidth + gap) * 2
        val skipThis: Button?
        val skip: Button
        if (showSkipThis) {
            skipThis = Button.builder(Component.translatable("dlc_manager.self_update.skip_this_update")) { skipThisUpdate() }
                .bounds(thirdX, y, buttonWidth, buttonHeight)
                .build()
            skip = Button.builder(Component.translatable("dlc_manager.pack_update.skip")) {
                // Plain skip returns to the parent without recording anything, so the same update
                // can prompt again.
                Minecraft.getInstance().setScreen(parent)
            }.bounds(startX + (buttonWidth + gap) * 3, y, buttonWidth, buttonHeight).build()
        } else {
            skipThis = null
            skip = Button.builder(Component.translatable("dlc_manager.pack_update.skip")) {
                Minecraft.getInstance().setScreen(parent)
            }.bounds(thirdX, y, buttonWidth, buttonHeight).build()
        }

        openButton = open
        downloadButton = download
        skipThisUpdateButton = skipThis
        skipButton = skip
        addRenderableWidget(open)
        addRenderableWidget(download)
        if (skipThis != null) {
            addRenderableWidget(skipThis)
        }
        addRenderableWidget(skip)
        // The buttons were created without state; this sets their labels and active flags for the
        // current download state.
        updateButtons()
    }

    /**
     * Asks the service to stop prompting for this check result on this side, then leaves the
     * screen.
     */
    private fun skipThisUpdate() {
        DlcPackReleaseUpdateService.skipPromptForUpdate(checkResult, side)
        Minecraft.getInstance().setScreen(parent)
    }

    override fun render(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick)
        // Button state is refreshed every frame because finishDownload and the cancel flow change
        // what is allowed.
        updateButtons()
        relayoutChangelog(false)

        val centerX = width / 2
        // Content starts 78 px above the vertical center, moved further by CONTENT_Y_OFFSET.
        var y = height / 2 - 78 + CONTENT_Y_OFFSET
        guiGraphics.drawCenteredString(font, title, centerX, y, 0xFFFFFF)
        y += 20

        val baseLabel = Component.translatable("dlc_manager.pack_update.base").string
        // The helper returns y unchanged, so the caller adds the line spacing itself.
        y = drawCenteredVersionLine(guiGraphics, centerX, y, baseLabel, checkResult.currentBase, checkResult.targetBase)
        y += 14
        val dlcLabel = Component.translatable("dlc_manager.pack_update.dlc").string
        y = drawCenteredVersionLine(guiGraphics, centerX, y, dlcLabel, checkResult.currentDlc, checkResult.targetDlc)
        y += 16

        y = renderChangelog(guiGraphics, y)

        // Only one status block is drawn. Priority: an active download, then an error, then the
        // partial-chain warning, then the missing-asset note.
        if (downloading) {
            guiGraphics.drawCenteredString(font, statusText, centerX, y, 0xE6E6E6)
            y += 14
            drawProgressBar(guiGraphics, centerX - 120, y, 240, 8, progress)
            // Clamped to 0..1 before scaling; for example progress 0.456 shows as 46%.
            val percent = (max(0.0f, min(1.0f, progress)) * 100.0f).roundToInt()
            guiGraphics.drawCenteredString(font, "$percent%", centerX, y + 12, TEXT_COLOR)
        } else if (!errorText.isBlank()) {
            guiGraphics.drawCenteredString(font, errorText, centerX, y, 0xFF7777)
        } else if (checkResult.hasLatestGap()) {
            // With a gap, the warning names the base and DLC versions the download can actually
            // reach, or says nothing can be downloaded.
            val warning = if (checkResult.canDownload())
                Component.translatable("dlc_manager.pack_update.latest_unreachable", normalizeVersion(checkResult.downloadBase), normalizeVersion(checkResult.downloadDlc))
            else
                Component.translatable("dlc_manager.pack_update.latest_unreachable_no_download")
            guiGraphics.drawCenteredString(font, warning, centerX, y, WARNING_COLOR)
            y += 12
            if (checkResult.canDownload()) {
                guiGraphics.drawCenteredString(font, Component.translatable("dlc_manager.pack_update.partial_download_hint"), centerX, y, WARNING_COLOR)
            } else {
                guiGraphics.drawCenteredString(font, Component.translatable("dlc_manager.pack_update.asset_missing"), centerX, y, WARNING_COLOR)
            }
        } else if (!checkResult.canDownload()) {
            guiGraphics.drawCenteredString(font, Component.translatable("dlc_manager.pack_update.asset_missing"), centerX, y, WARNING_COLOR)
        }
        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)
    }

    private fun renderChangelog(guiGraphics: GuiGraphics, y: Int): Int {
        // With no changelog rows the heading and panel are skipped and the status text goes right
        // under the version lines.
        if (changelogLines.isEmpty()) return y
        guiGraphics.drawString(font, Component.translatable("dlc_manager.update.changelog_tooltip_title"), changelogLeft, y, 0xE6E6E6, false)
        drawChangelogPanel(guiGraphics)
        // The following content starts 8 px below the panel, not below the drawn text.
        return changelogBottom + 8
    }

    private fun drawChangelogPanel(guiGraphics: GuiGraphics) {
        // The background extends 6 px past the content bounds; the next four fills draw a 1 px
        // border on its edges.
        guiGraphics.fill(changelogLeft - 6, changelogTop - 6, changelogRight + 6, changelogBottom + 6, PANEL_BG)
        guiGraphics.fill(changelogLeft - 6, changelogTop - 6, changelogRight + 6, changelogTop - 5, PANEL_BORDER)
        guiGraphics.fill(changelogLeft - 6, changelogBottom + 5, changelogRight + 6, changelogBottom + 6, PANEL_BORDER)
        guiGraphics.fill(changelogLeft - 6, changelogTop - 6, changelogLeft - 5, changelogBottom + 6, PANEL_BORDER)
        guiGraphics.fill(changelogRight + 5, changelogTop - 6, changelogRight + 6, changelogBottom + 6, PANEL_BORDER)

        // Rows are laid out from the panel top, shifted up by the scroll offset.
        var textY = changelogTop - scrollOffset
        // The scissor clips rows that are partly outside the panel; the finally block makes sure
        // clipping is switched off even if drawing throws.
        guiGraphics.enableScissor(changelogLeft, changelogTop, changelogRight, changelogBottom)
        try {
            for (line in changelogLines) {
                if (line.hr) {
                    val hrY = textY + line.height / 2
                    // A rule is drawn only when its midline lies within the panel.
                    if (hrY >= changelogTop && hrY <= changelogBottom - 1) {
                        guiGraphics.fill(changelogLeft, hrY, changelogRight, hrY + 1, 0xFF5A5A5A.toInt())
                    }
                    textY += line.height
                } else if (line.empty) {
                    textY += line.height
                } else if (textY <= changelogBottom - line.height && textY + line.height >= changelogTop) {
                    if (line.scale > 1.0f) {
                        guiGraphics.pose().pushPose()
                        guiGraphics.pose().scale(line.scale, line.scale, 1.0f)
                        // Under the scaled pose, coordinates are divided by the scale. With scale
                        // 1.5, left 40 becomes 26, which lands at pixel 39.
                        guiGraphics.drawString(font, line.sequence, (changelogLeft / line.scale).toInt(), (textY / line.scale).toInt(), line.color, false)
                        guiGraphics.pose().popPose()
                    } else {
                        guiGraphics.drawString(font, line.sequence, changelogLeft, textY, line.color, false)
                    }
                    textY += line.height
                } else {
                    textY += line.height
                }
            }
        } finally {
            guiGraphics.disableScissor()
        }
        drawScrollBar(guiGraphics)
    }

    /**
     * Escape cannot close the screen mid-download; onClose applies the same rule to other close
     * paths.
     */
    override fun shouldCloseOnEsc(): Boolean = !downloading

    override fun onClose() {
        if (!downloading) super.onClose()
    }

    private fun openModpackUrl() {
        // A missing or whitespace-only URL makes the button do nothing.
        val url = (checkResult.modpackUrl ?: "").trim()
        if (url.isBlank()) return
        Util.getPlatform().openUri(url)
    }

    /**
     * Missing or blank versions count as "1.0.0" wherever versions are shown or compared.
     */
    private fun normalizeVersion(value: String?): String =
        if (value.isNullOrBlank()) "1.0.0" else value

    private fun drawCenteredVersionLine(guiGraphics: GuiGraphics, centerX: Int, y: Int, prefix: String, current: String?, target: String?): Int {
        val prefixText = "$prefix "
        val versionText = formatVersionLineValue(current, target)
        // Centers the label and version together by their combined width.
        val startX = centerX - (font.width(prefixText) + font.width(versionText)) / 2
        guiGraphics.drawString(font, prefixText, startX, y, LABEL_COLOR, false)
        guiGraphics.drawString(font, versionText, startX + font.width(prefixText), y, VERSION_COLOR, false)
        return y
    }

    private fun formatVersionLineValue(current: String?, target: String?): String {
        val currentValue = normalizeVersion(current)
        val targetValue = normalizeVersion(target)
        // Shows "1.2.0 -> 1.3.0" when the versions differ, or just "1.2.0" when they match after
        // normalizing.
        return if (currentValue != targetValue) "$currentValue -> $targetValue" else currentValue
    }

    /**
     * Recomputes panel bounds from the screen size. For a 854x480 screen: left 40, right 814, top
     * 480/2-4-30 = 206, bottom max(266, 390) = 390, content width 754, visible height 184.
     */
    private fun relayoutChangelog(force: Boolean) {
        val languageCode = CrossPlatformRuntime.languageCode()
        val left = 40
        val right = max(left + 120, width - 40)
        val top = height / 2 - 4 + CONTENT_Y_OFFSET
        val bottom = max(top + 60, height - 60 + CONTENT_Y_OFFSET)
        val contentWidth = max(120, right - left - 20)
        // Rewrapping is costly, so rows are rebuilt only when forced, or when the language or any
        // bound changed since the last call.
        val needsRebuild = force
                || languageCode != changelogLang
                || left != changelogLeft
                || right != changelogRight
                || top != changelogTop
                || bottom != changelogBottom
                || contentWidth != changelogWidth
        changelogLeft = left
        changelogRight = right
        changelogTop = top
        changelogBottom = bottom
        changelogWidth = contentWidth
        scrollbarX = changelogRight - 4
        scrollbarTop = changelogTop
        scrollbarBottom = changelogBottom
        // Visible height never drops below 10, which keeps maxScroll and the knob math from using
        // a zero-height panel.
        visibleHeight = max(10, changelogBottom - changelogTop)
        if (needsRebuild) {
            changelogLang = languageCode
            rebuildChangelogLines(languageCode)
        }
    }

    /**
     * Rows are built as follows: the downloadable steps first, then, if the full chain goes
     * further, a warning notice and the steps that cannot be downloaded, separated by blank rows.
     */
    private fun rebuildChangelogLines(languageCode: String) {
        changelogLines.clear()
        val lineHeight = font.lineHeight + 2
        // A null step list is treated as empty.
        val downloadableSteps = if (checkResult.steps != null) checkResult.steps!! else emptyList()
        appendChangelogSteps(downloadableSteps, languageCode, lineHeight)

        val unreachableSteps = resolveUnreachableSteps(downloadableSteps)
        if (unreachableSteps.isNotEmpty()) {
            // A blank separator is added only when downloadable rows come before it.
            if (changelogLines.isNotEmpty()) {
                changelogLines.add(ChangelogLine.empty(lineHeight))
            }
            val noticeLines = font.split(Component.translatable("dlc_manager.pack_update.unreachable_changelog"), changelogWidth)
            for (line in noticeLines) {
                changelogLines.add(ChangelogLine.text(line, WARNING_COLOR, 1.0f, lineHeight))
            }
            changelogLines.add(ChangelogLine.empty(lineHeight))
            appendChangelogSteps(unreachableSteps, languageCode, lineHeight)
        }

        // The total of the row heights sets maxScroll. The offset is clamped so content that has
        // shrunk, for example after a resize, does not leave the view past the end.
        totalContentHeight = 0
        for (line in changelogLines) {
            totalContentHeight += line.height
        }
        maxScroll = max(0, totalContentHeight - visibleHeight)
        if (scrollOffset > maxScroll) scrollOffset = maxScroll
        if (maxScroll <= 0) scrollOffset = 0
    }

    /**
     * Each non-null step adds its wrapped transition title in the section color, then its
     * changelog for the given language as wrapped markdown rows, then a blank row unless it is the
     * last index.
     */
    private fun appendChangelogSteps(steps: List<DlcPackReleaseUpdateService.ReleaseStep?>, languageCode: String, lineHeight: Int) {
        if (steps.isEmpty()) return
        for ((index, step) in steps.withIndex()) {
            if (step == null) continue
            val title = formatTransition(step)
            val titleLines = font.split(Component.literal(title), changelogWidth)
            for (line in titleLines) {
                changelogLines.add(ChangelogLine.text(line, SECTION_COLOR, 1.0f, lineHeight))
            }
            val changelog = step.resolveChangelog(languageCode)
            if (!changelog.isNullOrBlank()) {
                val markdownLines = DlcMarkdownRenderer.wrapMarkdown(font, changelog.trim(), changelogWidth)
                for (markdownLine in markdownLines) {
                    // Horizontal rules become dedicated rows, drawn as a 1 px line at their
                    // midline.
                    if (DlcMarkdownRenderer.isHrLine(markdownLine)) {
                        changelogLines.add(ChangelogLine.hr(lineHeight))
                        continue
                    }
                    // The markdown renderer decides each row's scale and height, so a heading row
                    // can be taller than lineHeight.
                    val scale = DlcMarkdownRenderer.getHeadingScale(font, markdownLine, changelogWidth)
                    val height = DlcMarkdownRenderer.getLineHeight(font, markdownLine, lineHeight, changelogWidth)
                    changelogLines.add(ChangelogLine.text(markdownLine, TEXT_COLOR, scale, height))
                }
            }
            if (index < steps.size - 1) {
                changelogLines.add(ChangelogLine.empty(lineHeight))
            }
        }
    }

    // Steps of the full chain that follow the prefix shared with the downloadable chain.
    private fun resolveUnreachableSteps(downloadableSteps: List<DlcPackReleaseUpdateService.ReleaseStep>): List<DlcPackReleaseUpdateService.ReleaseStep> {
        // Finds the longest common prefix of matching transitions. For example full [A,B,C] and
        // downloadable [A,B] give prefix 2 and return [C]. A first mismatch gives prefix 0 and
        // returns the whole full chain. Without a latest gap nothing is returned.
        val fullSteps = if (checkResult.fullSteps != null) checkResult.fullSteps!! else emptyList()
        if (fullSteps.isEmpty() || !checkResult.hasLatestGap()) return emptyList()
        var prefix = 0
        while (prefix < fullSteps.size && prefix < downloadableSteps.size
            && sameTransition(fullSteps[prefix], downloadableSteps[prefix])) {
            prefix++
        }
        if (prefix >= fullSteps.size) return emptyList()
        return fullSteps.subList(prefix, fullSteps.size)
    }

    /**
     * A null on either side never matches, so a null entry ends the shared prefix.
     */
    private fun sameTransition(left: DlcPackReleaseUpdateService.ReleaseStep?, right: DlcPackReleaseUpdateService.ReleaseStep?): Boolean {
        if (left == null || right == null) return false
        return normalizeVersion(left.oldBase) == normalizeVersion(right.oldBase)
                && normalizeVersion(left.oldDlc) == normalizeVersion(right.oldDlc)
                && normalizeVersion(left.newBase) == normalizeVersion(right.newBase)
                && normalizeVersion(left.newDlc) == normalizeVersion(right.newDlc)
    }

    /**
     * Produces text such as "1.0.0+1.0.0 -> 1.1.0+1.0.2", with base and DLC joined by '+'.
     */
    private fun formatTransition(step: DlcPackReleaseUpdateService.ReleaseStep): String =
        "${normalizeVersion(step.oldBase)}+${normalizeVersion(step.oldDlc)} -> ${normalizeVersion(step.newBase)}+${normalizeVersion(step.newDlc)}"

    /**
     * The mouse position is ignored, so wheel scrolling moves the changelog wherever the pointer
     * is.
     */
    override fun handleCompatibleMouseScrolled(mouseX: Double, mouseY: Double, deltaY: Double): Boolean {
        return handleMouseScrolled(deltaY)
    }

    /**
     * Each wheel notch moves one row: with font line height 9, delta 1 scrolls up 11 px. It
     * returns false when there is nothing to scroll, so the event is not consumed.
     */
    private fun handleMouseScrolled(delta: Double): Boolean {
        if (maxScroll <= 0) return false
        val step = font.lineHeight + 2
        scrollOffset -= (delta * step).roundToInt()
        if (scrollOffset < 0) scrollOffset = 0
        else if (scrollOffset > maxScroll) scrollOffset = maxScroll
        return true
    }

    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        // Hit-tests rows with the same top-down walk used for drawing. A click on a styled span is
        // passed to handleComponentClicked so markdown link styles can act.
        if (button == 0 && isOverChangelogContent(mouseX, mouseY)) {
            var textY = changelogTop - scrollOffset
            for (line in changelogLines) {
                if (line.hr || line.empty) {
                    textY += line.height
                    continue
                }
                // Only the row under the pointer is examined; the loop stops after it whether or
                // not a style was found.
                if (mouseY >= textY && mouseY < textY + line.height) {
                    val relativeX = mouseX.toInt() - changelogLeft
                    // The hit width includes the heading scale, and the x offset is divided back
                    // into unscaled font space before the style lookup.
                    val lineWidth = (font.width(line.sequence) * line.scale).roundToInt()
                    if (relativeX in 0..lineWidth) {
                        val textX = if (line.scale > 1.0f) (relativeX / line.scale).toInt() else relativeX
                        val style = findStyleAt(line.sequence, textX)
                        if (style != null && handleComponentClicked(style)) return true
                    }
                    break
                }
                textY += line.height
            }
        }
        // A press on the scrollbar first jumps the knob to the pointer, then records the anchor
        // for dragging.
        if (button == 0 && isOverScrollbar(mouseX, mouseY)) {
            updateScrollFromDrag(mouseY)
            draggingScrollbar = true
            dragStartY = mouseY.toInt()
            dragStartScroll = scrollOffset
            return true
        }
        return super.mouseClicked(mouseX, mouseY, button)
    }

    override fun mouseDragged(mouseX: Double, mouseY: Double, button: Int, deltaX: Double, deltaY: Double): Boolean {
        if (draggingScrollbar && button == 0) {
            // Pointer movement is converted through the knob's travel range. With track 184 and
            // knob 40, the range is 144; with maxScroll 300, each pixel moves about 2.08 px of
            // content.
            val trackRange = max(1, scrollbarBottom - scrollbarTop - scrollbarHeight)
            val deltaAmount = (mouseY.toInt() - dragStartY)
            val newScroll = dragStartScroll + (deltaAmount * (maxScroll.toDouble() / trackRange)).roundToInt()
            scrollOffset = max(0, min(maxScroll, newScroll))
            return true
        }
        return super.mouseDragged(mouseX, mouseY, button, deltaX, deltaY)
    }

    override fun mouseReleased(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (draggingScrollbar && button == 0) {
            draggingScrollbar = false
            return true
        }
        return super.mouseReleased(mouseX, mouseY, button)
    }

    private fun isOverChangelogContent(mouseX: Double, mouseY: Double): Boolean =
        mouseX >= changelogLeft && mouseX <= changelogRight && mouseY >= changelogTop && mouseY <= changelogBottom

    private fun findStyleAt(sequence: FormattedCharSequence?, x: Int): Style? {
        // Negative offsets and null sequences yield no style, so clicks left of the text do
        // nothing.
        if (sequence == null || x < 0) return null
        return font.splitter.componentStyleAtWidth(sequence, x)
    }

    /**
     * The hit area runs from 2 px left of the 4 px bar to 2 px past its right edge, and exists
     * only when there is something to scroll.
     */
    private fun isOverScrollbar(mouseX: Double, mouseY: Double): Boolean =
        maxScroll > 0 && mouseX >= scrollbarX - 2 && mouseX <= scrollbarX + 6
                && mouseY >= scrollbarTop && mouseY <= scrollbarBottom

    /**
     * Centers the knob on the pointer. With top 206, knob 40, pointer 300, the relative y is
     * 300-20-206 = 74; with range 144 and maxScroll 300 the offset becomes about 154.
     */
    private fun updateScrollFromDrag(mouseY: Double) {
        if (maxScroll <= 0) { scrollOffset = 0; return }
        val trackRange = max(1, scrollbarBottom - scrollbarTop - scrollbarHeight)
        val padded = mouseY.toInt() - (scrollbarHeight / 2)
        val relativeY = max(0, min(trackRange, padded - scrollbarTop))
        scrollOffset = (relativeY * (maxScroll.toDouble() / trackRange)).roundToInt()
    }

    /**
     * Knob length is proportional to the visible share of content, at least 18 px and at most the
     * track. Track 184, visible 184, total 484 gives 69 px. With travel 115, offset 150 of 300
     * puts the knob 58 px down.
     */
    private fun drawScrollBar(guiGraphics: GuiGraphics) {
        if (maxScroll <= 0) return
        val trackRange = max(1, scrollbarBottom - scrollbarTop)
        scrollbarHeight = max(18, (trackRange * (visibleHeight.toDouble() / max(visibleHeight, totalContentHeight))).toInt())
        if (scrollbarHeight > trackRange) scrollbarHeight = trackRange
        val travel = max(1, trackRange - scrollbarHeight)
        val knobTop = scrollbarTop + (scrollOffset.toDouble() / maxScroll * travel).roundToInt()
        guiGraphics.fill(scrollbarX, scrollbarTop, scrollbarX + 4, scrollbarBottom, 0x663A3F48)
        guiGraphics.fill(scrollbarX, knobTop, scrollbarX + 4, knobTop + scrollbarHeight, 0xFF8A95A8.toInt())
    }

    /**
     * The same button starts a download or, while one runs, requests its cancellation.
     */
    private fun onDownloadButton() {
        if (downloading) { cancelRequested.set(true); return }
        startDownload()
    }

    private fun startDownload() {
        if (!checkResult.canDownload()) return
        // All shared state is reset before the worker starts, so render immediately shows a fresh
        // status with no leftover error.
        downloading = true
        progress = 0.0f
        errorText = ""
        cancelRequested.set(false)
        statusText = Component.translatable("dlc_manager.pack_update.downloading").string
        updateButtons()

        // The result of the service call is posted back to the game thread, so finishDownload and
        // the screen changes never run on the worker.
        Thread({
            val result = if (side == DlcPackReleaseUpdateService.Side.SERVER) {
                DlcPackReleaseUpdateService.downloadServerPackages(checkResult, serverEntry, 600000, this::onProgress, cancelRequested::get)
            } else {
                DlcPackReleaseUpdateService.downloadClientPackages(checkResult, this::onProgress, cancelRequested::get)
            }
            Minecraft.getInstance().execute { finishDownload(result) }
        }, "dlc-pack-release-download").start()
    }

    /**
     * stepIndex is zero-based and shown one-based; a missing file name is shown as "package.zip".
     */
    private fun onProgress(stepIndex: Int, stepCount: Int, fileName: String?, downloaded: Long, total: Long, overallProgress: Float) {
        progress = overallProgress
        val safeFile = if (fileName.isNullOrBlank()) "package.zip" else fileName
        statusText = Component.translatable("dlc_manager.pack_update.downloading_file", stepIndex + 1, stepCount, safeFile).string
    }

    private fun finishDownload(result: DlcPackReleaseUpdateService.DownloadResult?) {
        // The downloading flag is cleared and the buttons refreshed first, so every outcome,
        // including errors, re-enables the controls.
        downloading = false
        updateButtons()
        if (result == null) {
            errorText = DlcPackReleaseUpdateService.toDownloadFailureComponent("unknown").string
            return
        }
        if (result.canceled) {
            // After a cancel the old status is cleared and only the canceled message is shown.
            statusText = ""
            errorText = Component.translatable("dlc_manager.pack_update.canceled").string
            return
        }
        if (!result.success) {
            // A blank failure message is reported with the reason "failed".
            val reason = if (result.message.isNullOrBlank()) "failed" else result.message!!
            errorText = DlcPackReleaseUpdateService.toDownloadFailureComponent(reason).string
            return
        }

        // On the server side, a DlcServerUpdateManagerScreen parent reloads its data before the
        // screen returns to it.
        if (side == DlcPackReleaseUpdateService.Side.SERVER) {
            if (parent is DlcServerUpdateManagerScreen) parent.refreshData()
            Minecraft.getInstance().setScreen(parent)
            return
        }

        // On the client, updates are checked again; if more remain, the next prompt replaces this
        // screen instead of a toast.
        val check = DlcUpdateService.checkForUpdates(true)
        if (check.hasUpdates()) {
            DlcUpdateClient.showPrompt(parent, check)
            return
        }
        DlcScreenCompat.addOrUpdatePeriodicNotification(Minecraft.getInstance().toasts, Component.translatable("dlc_manager.update.manager_title"), Component.translatable("dlc_manager.pack_update.download_success"))
        Minecraft.getInstance().setScreen(parent)
    }

    /**
     * Called from init, every render and finishDownload. Open needs a URL and no active download;
     * download stays active during a download so it can cancel; both skips are disabled while
     * downloading.
     */
    private fun updateButtons() {
        openButton?.active = !checkResult.modpackUrl.isNullOrBlank() && !downloading
        if (downloadButton != null) {
            if (downloading) {
                downloadButton!!.active = true
                downloadButton!!.message = Component.translatable("dlc_manager.pack_update.cancel_download")
            } else {
                // When the latest release cannot be fully reached, the label says the download
                // only goes to the reachable version.
                downloadButton!!.message = if (checkResult.hasLatestGap())
                    Component.translatable("dlc_manager.pack_update.download_reachable")
                else
                    Component.translatable("dlc_manager.pack_update.download")
                downloadButton!!.active = checkResult.canDownload()
            }
        }
        if (skipButton != null) skipButton!!.active = !downloading
        if (skipThisUpdateButton != null) skipThisUpdateButton!!.active = !downloading
    }

    /**
     * Fills a share of the bar equal to the clamped value, for example 120 of 240 px at 0.5, then
     * adds 1 px lines above and below the bar.
     */
    private fun drawProgressBar(guiGraphics: GuiGraphics, x: Int, y: Int, width: Int, height: Int, value: Float) {
        val clamped = max(0.0f, min(1.0f, value))
        val fillWidth = max(0, min(width, (width * clamped).roundToInt()))
        guiGraphics.fill(x, y, x + width, y + height, 0xFF2B2B2B.toInt())
        if (fillWidth > 0) guiGraphics.fill(x, y, x + fillWidth, y + height, 0xFF4CAF50.toInt())
        guiGraphics.fill(x, y - 1, x + width, y, 0xFF4A4A4A.toInt())
        guiGraphics.fill(x, y + height, x + width, y + height + 1, 0xFF1A1A1A.toInt())
    }

    /**
     * A changelog display row: wrapped text with color and scale, a horizontal rule, or a blank
     * spacer. The two factory methods for rules and spacers use an empty sequence, and every row
     * kind supplies the height used for layout and scrolling.
     */
    private class ChangelogLine private constructor(
        val sequence: FormattedCharSequence,
        val color: Int,
        val scale: Float,
        val height: Int,
        val hr: Boolean,
        val empty: Boolean
    ) {
        companion object {
            fun text(sequence: FormattedCharSequence, color: Int, scale: Float, height: Int): ChangelogLine =
                ChangelogLine(sequence, color, scale, height, false, false)

            fun hr(height: Int): ChangelogLine =
                ChangelogLine(FormattedCharSequence.EMPTY, TEXT_COLOR, 1.0f, height, true, false)

            fun empty(height: Int): ChangelogLine =
                ChangelogLine(FormattedCharSequence.EMPTY, TEXT_COLOR, 1.0f, height, false, true)
        }
    }

    /**
     * CONTENT_Y_OFFSET moves the title, version lines and changelog panel up by 30 px.
     */
    companion object {
        private const val TEXT_COLOR = 0xC8C8C8
        private const val LABEL_COLOR = 0xDCDCDC
        private const val VERSION_COLOR = 0x7FD0FF
        private const val SECTION_COLOR = 0x93D9FF
        private const val WARNING_COLOR = 0xD7B56D
        private const val CONTENT_Y_OFFSET = -30
        private const val PANEL_BG = 0xAA121519.toInt()
        private const val PANEL_BORDER = 0xFF2A2F36.toInt()
    }
}
