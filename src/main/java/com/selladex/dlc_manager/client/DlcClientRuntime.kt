/*
 * Client-side hub that the title screen, chat commands and in-game menus call into. It draws a
 * scrollable notice panel on the title screen and routes clicks, wheel, drag and release events to
 * it. The panel's resolved text, scroll offset and drag state live in fields shared by those
 * handlers, and each handler rebuilds the same layout from config and screen size so they agree on
 * geometry. It runs the startup checks once, on a background thread, then returns to the client
 * thread and chains the resulting prompts through placeholder screens so each opens after the
 * previous one. It also handles the first-run manager, opening the server manager, walking
 * changelog version chains and syncing enabled resource packs.
 */
package com.selladex.dlc_manager.client

import com.selladex.dlc_manager.client.core.DlcMarkdownRenderer
import com.selladex.dlc_manager.client.core.DlcTextFormatter
import com.selladex.dlc_manager.client.notice.DlcNoticeConfig
import com.selladex.dlc_manager.client.notice.DlcNoticeManager
import com.selladex.dlc_manager.client.pack.DlcPackRecovery
import com.selladex.dlc_manager.client.pack.DlcPackUpdateCoordinator
import com.selladex.dlc_manager.client.remote.DlcRemoteManager
import com.selladex.dlc_manager.client.required.DlcRequiredEntry
import com.selladex.dlc_manager.client.required.DlcRequiredManager
import com.selladex.dlc_manager.client.screen.DlcMaLiLibScreen
import com.selladex.dlc_manager.client.screen.DlcModpackUpdateScreen
import com.selladex.dlc_manager.client.screen.DlcPackManagerScreen
import com.selladex.dlc_manager.client.screen.DlcRequiredDownloadScreen
import com.selladex.dlc_manager.client.screen.DlcScreenCompat
import com.selladex.dlc_manager.client.screen.DlcSelfUpdateScreen
import com.selladex.dlc_manager.client.screen.DlcServerListScreen
import com.selladex.dlc_manager.client.screen.DlcServerManagerScreen
import com.selladex.dlc_manager.client.screen.DlcServerPasswordScreen
import com.selladex.dlc_manager.client.screen.DlcUpdateChangelogScreen
import com.selladex.dlc_manager.client.screen.DlcUpdatePromptScreen
import com.selladex.dlc_manager.client.selfupdate.DlcSelfUpdateService
import com.selladex.dlc_manager.client.server.DlcServerCache
import com.selladex.dlc_manager.client.server.DlcServerConnection
import com.selladex.dlc_manager.client.server.DlcServerEntry
import com.selladex.dlc_manager.client.server.DlcServerInfo
import com.selladex.dlc_manager.client.server.DlcServerList
import com.selladex.dlc_manager.client.update.DlcPackReleaseUpdateService
import com.selladex.dlc_manager.client.update.DlcUpdateClient
import com.selladex.dlc_manager.client.update.DlcUpdateMeta
import com.selladex.dlc_manager.client.update.DlcUpdateService
import com.selladex.dlc_manager.client.update.DlcUpdateVersion
import com.selladex.dlc_manager.core.DlcConfig
import com.selladex.dlc_manager.core.DlcPaths
import com.selladex.dlc_manager.core.DlcScanner
import com.selladex.dlc_manager.core.DlcType
import com.selladex.dlc_manager.platform.CrossPlatformRuntime
import com.selladex.dlc_manager.server.DlcServerApi
import com.mojang.logging.LogUtils

import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.BasicFileAttributes
import java.util.concurrent.CompletableFuture

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

import net.minecraft.Util
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.AbstractWidget
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.gui.screens.TitleScreen
import net.minecraft.client.multiplayer.ServerData
import net.minecraft.client.player.LocalPlayer
import net.minecraft.network.chat.ClickEvent
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.Style
import net.minecraft.network.chat.contents.TranslatableContents
import net.minecraft.server.packs.repository.PackRepository
import net.minecraft.util.FormattedCharSequence

import org.slf4j.Logger

object DlcClientRuntime {
    /**
     * Set to true just before the background check thread starts, and reset to false on the client
     * thread once its results are applied. runStartupChecksAsync returns early while it is true.
     */
    @Volatile
    private var startupCheckRunning = false

    /**
     * Set together with startupCheckRunning and never cleared in this object, so the startup
     * checks run at most once per process. It is only set after the synchronous setup steps
     * succeed, so an exception in those steps leaves it false and a later call tries again.
     */
    @Volatile
    private var startupChecksCompleted = false

    /**
     * Set when the self-update prompt is actually opened. The background thread reads it to skip
     * the self-update check, and the client thread reads it again before wrapping that prompt.
     */
    @Volatile
    private var selfUpdatePrompted = false

    /**
     * Language code that the cached title, subhead and body were resolved for. A different code
     * makes updateTitleNoticeText reset every titleNotice field below.
     */
    private var titleNoticeLang: String = ""
    private var titleNoticeTitle: String = ""
    private var titleNoticeSubhead: String = ""
    private var titleNoticeSubheadEnabled: Boolean = false
    private var titleNoticeText: String = ""
    /**
     * True while titleNoticeFuture is fetching remote notice content. While it is true and the
     * body is blank, the layout shows the translated loading string.
     */
    private var titleNoticeLoading: Boolean = false
    /**
     * Body scroll offset in pixels from the top of the content. Every handler clamps it to the
     * range 0 to maxScroll of the current layout before using it.
     */
    private var titleNoticeScrollOffset: Int = 0
    /**
     * Set by a left click on the scrollbar and cleared on release, or whenever the panel cannot be
     * shown, so a stale drag never resumes.
     */
    private var titleNoticeDraggingScrollbar: Boolean = false
    /**
     * Mouse Y and scroll offset captured when a drag starts. Drag updates map the total
     * displacement from these values instead of adding per-event deltas, so rounding errors do not
     * pile up.
     */
    private var titleNoticeDragStartY: Int = 0
    private var titleNoticeDragStartScroll: Int = 0
    /**
     * Pending remote-content load. It is polled each time the layout is built and dropped when the
     * language changes.
     */
    private var titleNoticeFuture: CompletableFuture<String>? = null

    /**
     * Makes maybeOpenManagerOnFirstRun act at most once per process. It is set before any other
     * check, so an early return still counts as handled.
     */
    @Volatile
    private var firstRunManagerHandled = false

    /**
     * Name of a file in the DLC root whose existence means the first-run manager has already been
     * handled.
     */
    private const val FIRST_RUN_MARKER_NAME = "ShownOnFirstRun"
    /**
     * Used by safeVersion for null or blank versions, and as the starting base and DLC versions in
     * the startup check.
     */
    private const val DEFAULT_VERSION = "1.0.0"

    private val LOGGER: Logger = LogUtils.getLogger()

    /**
     * Looks only at the screen's direct children and returns the first AbstractWidget whose
     * message is a translatable component with exactly this key. Buttons with literal text never
     * match, and the result is null when nothing matches.
     */
    @JvmStatic
    fun findButtonByKey(screen: Screen, key: String?): AbstractWidget? {
        for (widget in screen.children()) {
            if (widget is AbstractWidget) {
                val contents = widget.message.contents
                if (contents is TranslatableContents && key == contents.key) {
                    return widget
                }
            }
        }
        return null
    }

    @JvmStatic
    fun shouldShowMainMenuNoticeButton(): Boolean {
        // Button mode needs both the main-menu-button display mode and the notice-enabled flag.
        return DlcConfig.isNoticeDisplayModeMainMenuButton() && DlcNoticeManager.isNoticeEnabled()
    }

    @JvmStatic
    fun shouldShowMainMenuNoticePanel(): Boolean {
        // Panel mode also needs a positive configured width and height. Every panel handler below
        // checks this first and does nothing when it is false.
        return DlcConfig.isNoticeDisplayModeMainMenuPanel()
            && DlcNoticeManager.isNoticeEnabled()
            && DlcConfig.getNoticePanelWidth() > 0
            && DlcConfig.getNoticePanelHeight() > 0
    }

    @JvmStatic
    fun openNoticeFromTitle(parent: Screen?) {
        DlcNoticeManager.forceShow(parent)
    }

    @JvmStatic
    fun openPackManagerFromTitle(parent: Screen?) {
        // When the pack feature is switched off in config, the call does nothing.
        if (!DlcConfig.isPackFuncOn()) {
            return
        }
        Minecraft.getInstance().setScreen(DlcPackManagerScreen(parent))
    }

    @JvmStatic
    fun maybeOpenManagerOnFirstRun(parent: Screen?) {
        // Steps run in order: mark as handled, check config and marker, give the required-download
        // prompt priority, create the marker, then open the manager. A missing parent, first-run
        // switched off, a null DLC root or an existing marker all end the call with no screen
        // change.
        if (firstRunManagerHandled) {
            return
        }
        firstRunManagerHandled = true
        if (parent == null || !DlcConfig.isShowOnFirstRun()) {
            return
        }
        val dlcRoot = DlcConfig.getDlcRoot() ?: return
        val markerPath = dlcRoot.resolve(FIRST_RUN_MARKER_NAME)
        if (Files.exists(markerPath)) {
            return
        }
        // If the required-download prompt was shown, the marker is not written, so the first run
        // stays pending and tryContinueFirstRun can finish it later from the title screen.
        if (DlcRequiredManager.tryShowFromTitle(parent)) {
            return
        }
        try {
            // The marker is created before the manager opens. Any IOException aborts without
            // showing it, including the FileAlreadyExistsException that createFile throws if the
            // marker appeared meanwhile.
            Files.createDirectories(dlcRoot)
            ensurePackArchiveRoot(dlcRoot)
            Files.createFile(markerPath)
        } catch (e: IOException) {
            return
        }
        val managerScreen: Screen = DlcMaLiLibScreen(parent)
        // When DlcRemoteManager.tryShowFromManager returns true it has taken over the display, so
        // the local manager screen is not set.
        if (DlcRemoteManager.tryShowFromManager(managerScreen)) {
            return
        }
        Minecraft.getInstance().setScreen(managerScreen)
    }

    @JvmStatic
    fun tryContinueFirstRun(parent: Screen?): Boolean {
        // Uses the same marker logic as maybeOpenManagerOnFirstRun, but without the
        // once-per-process flag or the required-download check, and only for a TitleScreen parent.
        // Returns true when it used up the first run by opening or handing off the manager, and
        // false when nothing happened so the caller can carry on.
        if (parent !is TitleScreen) {
            return false
        }
        if (!DlcConfig.isShowOnFirstRun()) {
            return false
        }
        val dlcRoot = DlcConfig.getDlcRoot() ?: return false
        val markerPath = dlcRoot.resolve(FIRST_RUN_MARKER_NAME)
        if (Files.exists(markerPath)) {
            return false
        }
        try {
            Files.createDirectories(dlcRoot)
            ensurePackArchiveRoot(dlcRoot)
            Files.createFile(markerPath)
        } catch (e: IOException) {
            return false
        }
        val managerScreen: Screen = DlcMaLiLibScreen(parent)
        if (DlcRemoteManager.tryShowFromManager(managerScreen)) {
            return true
        }
        Minecraft.getInstance().setScreen(managerScreen)
        return true
    }

    @JvmStatic
    fun renderTitleNoticePanel(screen: Screen?, guiGraphics: GuiGraphics?) {
        // Passes Int.MIN_VALUE as the mouse position, which the full overload treats as "no
        // position" and so skips the drag update.
        renderTitleNoticePanel(screen, guiGraphics, Int.MIN_VALUE, Int.MIN_VALUE)
    }

    @JvmStatic
    fun renderTitleNoticePanel(screen: Screen?, guiGraphics: GuiGraphics?, mouseX: Int, mouseY: Int) {
        // Every condition that hides the panel also clears the drag flag. Each frame rebuilds the
        // layout, which also polls the async notice load, so loaded text shows up on the frame
        // after loading finishes.
        if (!shouldShowMainMenuNoticePanel() || screen == null || guiGraphics == null) {
            titleNoticeDraggingScrollbar = false
            return
        }
        val config = DlcNoticeConfig.load()
        if (!config.isNoticeEnabled()) {
            titleNoticeDraggingScrollbar = false
            return
        }
        val layout = buildTitleNoticePanelLayout(screen, config)
        if (layout == null) {
            titleNoticeDraggingScrollbar = false
            return
        }
        // Clamp first, because the content may have become shorter since the offset was set, for
        // example after the text loaded or the window was resized.
        clampTitleNoticeScroll(layout.maxScroll)
        // Maps the total mouse movement since the drag started onto the scroll range. For example,
        // with a 100 px track, a 20 px thumb and maxScroll 200, maxTrack is 80, so each pixel is
        // worth 2.5; moving down 10 px from a start scroll of 40 gives 40 + 25 = 65.
        if (titleNoticeDraggingScrollbar && mouseY != Int.MIN_VALUE && layout.maxScroll > 0) {
            val maxTrack = max(1, layout.scrollbarBottom - layout.scrollbarTop - layout.scrollbarHeight)
            val dragDy = mouseY - titleNoticeDragStartY
            val desired = titleNoticeDragStartScroll + (dragDy * (layout.maxScroll.toDouble() / maxTrack)).roundToInt()
            titleNoticeScrollOffset = max(0, min(layout.maxScroll, desired))
        }
        // Panel background first, then four 1-pixel border edges drawn over it.
        guiGraphics.fill(layout.x, layout.y, layout.right, layout.bottom, 0xCC101215.toInt())
        guiGraphics.fill(layout.x, layout.y, layout.right, layout.y + 1, 0xFF2A2F36.toInt())
        guiGraphics.fill(layout.x, layout.bottom - 1, layout.right, layout.bottom, 0xFF2A2F36.toInt())
        guiGraphics.fill(layout.x, layout.y, layout.x + 1, layout.bottom, 0xFF2A2F36.toInt())
        guiGraphics.fill(layout.right - 1, layout.y, layout.right, layout.bottom, 0xFF2A2F36.toInt())

        val font = Minecraft.getInstance().font
        val titleY = layout.y + layout.padding
        // The title is centred across the full panel width. Subhead lines are centred too, but a
        // line wider than the panel is pinned to textX so it never starts left of the text column.
        guiGraphics.drawCenteredString(font, DlcTextFormatter.parse(layout.title), layout.x + (layout.right - layout.x) / 2, titleY, 0xFFFFFF)
        if (layout.subheadLines.isNotEmpty()) {
            var subY = titleY + font.lineHeight + 2
            for (line in layout.subheadLines) {
                val subWidth = font.width(line)
                var subX = layout.x + (layout.right - layout.x - subWidth) / 2
                if (subX < layout.textX) {
                    subX = layout.textX
                }
                guiGraphics.drawString(font, line, subX, subY, 0xBFC7D5, false)
                subY += layout.lineStep
            }
        }

        // The body starts at textTop shifted up by the scroll offset. The scissor box clips lines
        // that are only partly scrolled into view at the top.
        var drawY = layout.textTop - titleNoticeScrollOffset
        guiGraphics.enableScissor(layout.x + 1, layout.textTop, layout.right - 1, layout.textBottom)
        try {
            for (line in layout.bodyLines) {
                // A horizontal-rule line takes one lineStep and draws a 1-pixel rule at its
                // middle, but only if that row lies inside the visible box.
                if (DlcMarkdownRenderer.isHrLine(line)) {
                    val hrY = drawY + layout.lineStep / 2
                    if (hrY >= layout.textTop && hrY <= layout.textBottom - 1) {
                        guiGraphics.fill(layout.textX, hrY, layout.textRight, hrY + 1, 0xFF5A5A5A.toInt())
                    }
                    drawY += layout.lineStep
                    continue
                }
                val headingScale = DlcMarkdownRenderer.getHeadingScale(font, line, layout.textWidth)
                val lineHeight = DlcMarkdownRenderer.getLineHeight(font, line, layout.lineStep, layout.textWidth)
                // Drawing stops at the first line that would reach past textBottom, so a line cut
                // off at the bottom is not drawn at all. Lines that end above textTop are skipped
                // but still move drawY forward.
                if (drawY > layout.textBottom - lineHeight) {
                    break
                }
                if (drawY + lineHeight <= layout.textTop) {
                    drawY += lineHeight
                    continue
                }
                // For headings the pose is scaled and the position divided by the same factor, so
                // the text lands at textX and drawY after scaling. For example, scale 1.5 and
                // textX 30 draw at 20, which the scale brings back to 30.
                if (headingScale > 1.0f) {
                    guiGraphics.pose().pushPose()
                    guiGraphics.pose().scale(headingScale, headingScale, 1.0f)
                    guiGraphics.drawString(font, line, (layout.textX / headingScale).toInt(), (drawY / headingScale).toInt(), 0xFFFFFF, false)
                    guiGraphics.pose().popPose()
                } else {
                    guiGraphics.drawString(font, line, layout.textX, drawY, 0xE6E6E6, false)
                }
                drawY += lineHeight
            }
        } finally {
            // Done in finally so the scissor is always turned off. Otherwise everything drawn
            // later in the frame would stay clipped if drawing threw.
            guiGraphics.disableScissor()
        }

        drawTitleNoticeScrollbar(guiGraphics, layout)
    }

    @JvmStatic
    fun handleTitleNoticePanelClick(screen: Screen?, mouseX: Double, mouseY: Double, button: Int): Boolean {
        // Only the left button (0) is handled. A click inside the panel returns true so it is used
        // up; a click outside returns false so the title-screen buttons still get it. The
        // scrollbar is tested before the content area.
        if (button != 0 || !shouldShowMainMenuNoticePanel() || screen == null) {
            return false
        }
        val config = DlcNoticeConfig.load()
        if (!config.isNoticeEnabled()) {
            return false
        }
        val layout = buildTitleNoticePanelLayout(screen, config) ?: return false
        clampTitleNoticeScroll(layout.maxScroll)
        if (!layout.contains(mouseX, mouseY)) {
            return false
        }
        if (layout.isOverScrollbar(mouseX, mouseY)) {
            // A click on the track jumps the thumb centre to the cursor. The drag then starts from
            // that new offset, so mouse movement that follows carries on smoothly.
            updateTitleNoticeScrollFromTrack(layout, mouseY)
            titleNoticeDraggingScrollbar = true
            titleNoticeDragStartY = mouseY.toInt()
            titleNoticeDragStartScroll = titleNoticeScrollOffset
            return true
        }
        // Clicks on the padding, title or subhead are used up but do nothing.
        if (!layout.isOverContent(mouseX, mouseY)) {
            return true
        }
        var drawY = layout.textTop - titleNoticeScrollOffset
        val font = Minecraft.getInstance().font
        // This walk must follow renderTitleNoticePanel exactly, with the same rule handling, line
        // heights and stop rule. Otherwise a click would land on a different line from the one
        // drawn under the cursor.
        for (line in layout.bodyLines) {
            if (DlcMarkdownRenderer.isHrLine(line)) {
                drawY += layout.lineStep
                continue
            }
            val headingScale = DlcMarkdownRenderer.getHeadingScale(font, line, layout.textWidth)
            val lineHeight = DlcMarkdownRenderer.getLineHeight(font, line, layout.lineStep, layout.textWidth)
            if (drawY > layout.textBottom - lineHeight) {
                break
            }
            if (mouseY >= drawY && mouseY < drawY + lineHeight) {
                val localX = mouseX.toInt() - layout.textX
                // The width on screen includes the heading scale, while findStyleAt measures
                // unscaled glyphs, so the local X is divided back. For example, at scale 2 a click
                // 40 px right of textX becomes 20.
                val lineWidth = (font.width(line) * headingScale).roundToInt()
                if (localX >= 0 && localX <= lineWidth) {
                    val scaledX = if (headingScale > 1.0f) (localX / headingScale).toInt() else localX
                    val style = findStyleAt(line, scaledX)
                    val clickEvent = style?.clickEvent
                    // Only OPEN_URL click events with a non-blank value act, opening the value
                    // through the platform handler. Other click actions are ignored.
                    if (clickEvent != null && clickEvent.action == ClickEvent.Action.OPEN_URL) {
                        val value = clickEvent.value
                        if (value != null && !value.isBlank()) {
                            Util.getPlatform().openUri(clickEvent.value)
                        }
                    }
                }
                // The click is used up once the row under the cursor is found, whether or not a
                // link was hit.
                return true
            }
            drawY += lineHeight
        }
        return true
    }

    @JvmStatic
    fun handleTitleNoticePanelScroll(screen: Screen?, mouseX: Double, mouseY: Double, horizontalAmount: Double, verticalAmount: Double): Boolean {
        // Wheel events inside the panel are always used up, even when there is nothing to scroll.
        // One notch moves by lineStep pixels, and a positive vertical amount (wheel up) lowers the
        // offset; with lineStep 11 and amount 1.0 the offset drops by 11.
        if (!shouldShowMainMenuNoticePanel() || screen == null) {
            return false
        }
        val config = DlcNoticeConfig.load()
        if (!config.isNoticeEnabled()) {
            return false
        }
        val layout = buildTitleNoticePanelLayout(screen, config) ?: return false
        if (!layout.contains(mouseX, mouseY)) {
            return false
        }
        clampTitleNoticeScroll(layout.maxScroll)
        if (layout.maxScroll > 0 && verticalAmount != 0.0) {
            titleNoticeScrollOffset -= (verticalAmount * layout.lineStep).roundToInt()
            clampTitleNoticeScroll(layout.maxScroll)
        }
        return true
    }

    @JvmStatic
    fun handleTitleNoticePanelDrag(
        screen: Screen?,
        mouseX: Double,
        mouseY: Double,
        button: Int,
        dragX: Double,
        dragY: Double,
    ): Boolean {
        // Works only while a drag started by a scrollbar click is active. It uses the absolute
        // displacement from the drag start rather than dragY, with the same mapping as the render
        // pass.
        if (button != 0 || !titleNoticeDraggingScrollbar || !shouldShowMainMenuNoticePanel() || screen == null) {
            return false
        }
        val config = DlcNoticeConfig.load()
        if (!config.isNoticeEnabled()) {
            titleNoticeDraggingScrollbar = false
            return false
        }
        val layout = buildTitleNoticePanelLayout(screen, config)
        // If the content no longer scrolls, for example because shorter text replaced it, the drag
        // is cancelled.
        if (layout == null || layout.maxScroll <= 0) {
            titleNoticeDraggingScrollbar = false
            return false
        }
        val maxTrack = max(1, layout.scrollbarBottom - layout.scrollbarTop - layout.scrollbarHeight)
        val dragDy = mouseY.toInt() - titleNoticeDragStartY
        val desired = titleNoticeDragStartScroll + (dragDy * (layout.maxScroll.toDouble() / maxTrack)).roundToInt()
        titleNoticeScrollOffset = max(0, min(layout.maxScroll, desired))
        return true
    }

    @JvmStatic
    fun handleTitleNoticePanelRelease(
        screen: Screen?,
        mouseX: Double,
        mouseY: Double,
        button: Int,
    ): Boolean {
        // Ends a scrollbar drag on left-button release. It returns true only when a drag was
        // active, so ordinary releases reach other widgets. The screen and coordinates are not
        // used.
        if (button != 0) {
            return false
        }
        if (titleNoticeDraggingScrollbar) {
            titleNoticeDraggingScrollbar = false
            return true
        }
        return false
    }

    /**
     * Geometry snapshot built fresh for every render and input call, in screen pixels. Fills treat
     * right and bottom as exclusive edges, but the hit tests below include them.
     */
    private class TitleNoticePanelLayout(
        val x: Int,
        val y: Int,
        val right: Int,
        val bottom: Int,
        val padding: Int,
        val textX: Int,
        val textRight: Int,
        val textTop: Int,
        val textBottom: Int,
        val textWidth: Int,
        val lineStep: Int,
        val visibleHeight: Int,
        val totalContentHeight: Int,
        val maxScroll: Int,
        val scrollbarX: Int,
        val scrollbarTop: Int,
        val scrollbarBottom: Int,
        val scrollbarWidth: Int,
        val scrollbarHeight: Int,
        val title: String,
        val subheadLines: List<FormattedCharSequence>,
        val bodyLines: List<FormattedCharSequence>,
    ) {
        fun contains(mouseX: Double, mouseY: Double): Boolean {
            return mouseX >= x && mouseX <= right && mouseY >= y && mouseY <= bottom
        }

        fun isOverContent(mouseX: Double, mouseY: Double): Boolean {
            return mouseX >= textX && mouseX <= textRight && mouseY >= textTop && mouseY <= textBottom
        }

        fun isOverScrollbar(mouseX: Double, mouseY: Double): Boolean {
            // The hit area reaches 2 px past each side of the thumb column, and the whole test is
            // off when nothing scrolls.
            if (maxScroll <= 0) {
                return false
            }
            return mouseX >= scrollbarX - 2 && mouseX <= scrollbarX + scrollbarWidth + 2 &&
                mouseY >= scrollbarTop && mouseY <= scrollbarBottom
        }

        /**
         * Places the thumb in proportion to the offset. For example, visibleHeight 100, thumb 20,
         * maxScroll 200 and offset 100 give scrollbarTop + 0.5 × 80 = scrollbarTop + 40.
         */
        fun scrollbarYForScroll(scrollOffset: Int): Int {
            if (maxScroll <= 0) {
                return scrollbarTop
            }
            val maxTrack = max(1, visibleHeight - scrollbarHeight)
            return scrollbarTop + ((scrollOffset.toFloat() / maxScroll) * maxTrack).toInt()
        }
    }

    /**
     * With maxScroll 0 any positive offset resets to 0. The offset is never allowed below 0.
     */
    private fun clampTitleNoticeScroll(maxScroll: Int) {
        if (titleNoticeScrollOffset < 0) {
            titleNoticeScrollOffset = 0
        } else if (titleNoticeScrollOffset > maxScroll) {
            titleNoticeScrollOffset = maxScroll
        }
    }

    private fun buildTitleNoticePanelLayout(screen: Screen, config: DlcNoticeConfig): TitleNoticePanelLayout? {
        // Resolves the text first (which also polls the async load), then sizes, places and wraps.
        // A blank title falls back to the translated default. A blank body becomes the loading
        // string while loading, otherwise the config's static contents.
        val lang = Minecraft.getInstance().options.languageCode
        updateTitleNoticeText(config, lang)
        var title = titleNoticeTitle
        if (title.isBlank()) {
            title = Component.translatable("dlc_manager.notice_title").string
        }
        var body = titleNoticeText
        if (body.isBlank()) {
            body = if (titleNoticeLoading) {
                Component.translatable("dlc_manager.notice.loading").string
            } else {
                config.contents.resolve(lang)
            }
        }
        val subhead = titleNoticeSubhead
        val subheadEnabled = titleNoticeSubheadEnabled

        // Minimum size is 120 × 60, capped at the screen size minus 8 but never below those
        // minimums. For example, width 300 on a 250 px screen becomes 242; on a 100 px screen it
        // becomes 120, and x then clamps to 0, so the panel runs past the right edge.
        var width = max(120, DlcConfig.getNoticePanelWidth())
        var height = max(60, DlcConfig.getNoticePanelHeight())
        width = min(width, max(120, screen.width - 8))
        height = min(height, max(60, screen.height - 8))
        // The config computes the wanted position from screen and panel size. The result is then
        // clamped so the panel's top-left stays inside the screen.
        val pos = DlcConfig.computeNoticePanelPosition(screen.width, screen.height, width, height, 0, 0)
        var x = pos[0]
        var y = pos[1]
        val maxX = max(0, screen.width - width)
        val maxY = max(0, screen.height - height)
        if (x < 0) {
            x = 0
        } else if (x > maxX) {
            x = maxX
        }
        if (y < 0) {
            y = 0
        } else if (y > maxY) {
            y = maxY
        }
        val right = x + width
        val bottom = y + height
        val padding = 6
        val font = Minecraft.getInstance().font
        val lineStep = font.lineHeight + 2
        val titleY = y + padding
        // Body area starts below the title line plus a 4 px gap. Each wrapped subhead line adds
        // lineStep, plus 2 px after the subhead block.
        var contentTop = titleY + font.lineHeight + 4

        var subLines: List<FormattedCharSequence> = emptyList()
        if (subheadEnabled && subhead.isNotBlank()) {
            subLines = wrapMultiline(subhead, max(40, width - padding * 2))
            if (subLines.isNotEmpty()) {
                contentTop += subLines.size * lineStep + 2
            }
        }

        val contentBottom = bottom - padding
        // The viewport height is never below 10, so a very small panel still has a positive height
        // for the thumb and scroll maths.
        val availableHeight = max(10, contentBottom - contentTop)
        val textX = x + padding
        val scrollbarWidth = 4
        val gap = 4
        var textRight = right - padding
        var textWidth = max(20, textRight - textX)
        var lines = DlcMarkdownRenderer.wrapMarkdown(font, body, textWidth)
        var totalHeight = computeTotalLineHeight(lines, lineStep, textWidth)
        var maxScroll = max(0, totalHeight - availableHeight)
        var scrollbarX = textRight - scrollbarWidth
        // The second pass can wrap into more lines, so totalHeight and maxScroll are recomputed.
        // In that case the scrollbar sits gap px right of the narrowed text. With no overflow,
        // scrollbarX is not used because nothing is drawn.
        if (maxScroll > 0) {
            // Narrow the text area to make room for the scrollbar and re-wrap.
            textRight = max(textX + 20, right - padding - scrollbarWidth - gap)
            textWidth = max(20, textRight - textX)
            lines = DlcMarkdownRenderer.wrapMarkdown(font, body, textWidth)
            totalHeight = computeTotalLineHeight(lines, lineStep, textWidth)
            maxScroll = max(0, totalHeight - availableHeight)
            scrollbarX = textRight + gap
        }
        val scrollbarTop = contentTop
        val scrollbarBottom = contentBottom
        // Thumb height is visible ÷ total of the viewport, at least 12 px and at most the
        // viewport. For example, 100 visible of 400 total gives 25, while 100 of 2000 gives 5,
        // which is raised to 12. Forcing the total to at least 1 avoids dividing by zero with an
        // empty body.
        var scrollbarHeight = max(12, availableHeight * availableHeight / totalHeight.coerceAtLeast(1))
        if (scrollbarHeight > availableHeight) {
            scrollbarHeight = availableHeight
        }

        return TitleNoticePanelLayout(
            x = x,
            y = y,
            right = right,
            bottom = bottom,
            padding = padding,
            textX = textX,
            textRight = textRight,
            textTop = contentTop,
            textBottom = contentBottom,
            textWidth = textWidth,
            lineStep = lineStep,
            visibleHeight = availableHeight,
            totalContentHeight = totalHeight,
            maxScroll = maxScroll,
            scrollbarX = scrollbarX,
            scrollbarTop = scrollbarTop,
            scrollbarBottom = scrollbarBottom,
            scrollbarWidth = scrollbarWidth,
            scrollbarHeight = scrollbarHeight,
            title = title,
            subheadLines = subLines,
            bodyLines = lines,
        )
    }

    private fun drawTitleNoticeScrollbar(guiGraphics: GuiGraphics, layout: TitleNoticePanelLayout) {
        // Draws nothing when the content fits. Otherwise the full-height track is drawn, then the
        // thumb at the position for the current offset.
        if (layout.maxScroll <= 0 || layout.visibleHeight <= 0) {
            return
        }
        val thumbY = layout.scrollbarYForScroll(titleNoticeScrollOffset)
        guiGraphics.fill(
            layout.scrollbarX,
            layout.scrollbarTop,
            layout.scrollbarX + layout.scrollbarWidth,
            layout.scrollbarBottom,
            0xFF2B2B2B.toInt(),
        )
        guiGraphics.fill(
            layout.scrollbarX,
            thumbY,
            layout.scrollbarX + layout.scrollbarWidth,
            thumbY + layout.scrollbarHeight,
            0xFF6B6B6B.toInt(),
        )
    }

    private fun updateTitleNoticeScrollFromTrack(layout: TitleNoticePanelLayout, mouseY: Double) {
        // Puts the thumb centre under the cursor. For example, track top 50, thumb 20, maxTrack 80
        // and maxScroll 200: a click at y 100 gives relative 50, centred 40, and 40 ÷ 80 × 200 =
        // 100.
        if (layout.maxScroll <= 0 || layout.visibleHeight <= 0) {
            titleNoticeScrollOffset = 0
            return
        }
        val maxTrack = max(1, layout.visibleHeight - layout.scrollbarHeight)
        val dragBase = layout.scrollbarTop
        val relative = mouseY.toInt() - dragBase
        val centered = relative - (layout.scrollbarHeight / 2)
        val desired = ((centered.toDouble() / maxTrack) * layout.maxScroll).roundToInt()
        titleNoticeScrollOffset = max(0, min(layout.maxScroll, desired))
    }

    /**
     * Uses the same per-line rules as drawing, where a rule line counts as lineStep and other
     * lines use the renderer's height, so maxScroll matches what is drawn.
     */
    private fun computeTotalLineHeight(lines: List<FormattedCharSequence>, lineStep: Int, textWidth: Int): Int {
        var total = 0
        for (line in lines) {
            total += if (DlcMarkdownRenderer.isHrLine(line)) {
                lineStep
            } else {
                DlcMarkdownRenderer.getLineHeight(Minecraft.getInstance().font, line, lineStep, textWidth)
            }
        }
        return total
    }

    private fun wrapMultiline(text: String, maxWidth: Int): List<FormattedCharSequence> {
        return DlcTextFormatter.splitMultiline(Minecraft.getInstance().font, text, maxWidth)
    }

    /**
     * Walks the code points, adding up widths measured with Font.width on the bare character, and
     * returns the style of the first character whose right edge passes x. With 6 px glyphs and x
     * 13, the third character (12 to 18) is picked. Returns null when x is past the line's end.
     */
    private fun findStyleAt(sequence: FormattedCharSequence, x: Int): Style? {
        var current = 0
        var resultStyle: Style? = null
        sequence.accept { index, style, codePoint ->
            if (resultStyle != null) {
                return@accept false
            }
            val width = Minecraft.getInstance().font.width(Character.toString(codePoint).toString())
            if (current + width > x) {
                resultStyle = style
                return@accept false
            }
            current += width
            true
        }
        return resultStyle
    }

    @JvmStatic
    fun canOpenServerManager(): Boolean {
        if (!DlcConfig.isServerSupportOn()) {
            return false
        }
        val minecraft = Minecraft.getInstance()
        val player = minecraft.player ?: return false
        if (minecraft.hasSingleplayerServer()) {
            return false
        }
        return player.hasPermissions(2)
    }

    @JvmStatic
    fun openManagerFromCommand() {
        val minecraft = Minecraft.getInstance()
        val parent = minecraft.screen
        val managerScreen: Screen = DlcMaLiLibScreen(parent)
        if (DlcRemoteManager.tryShowFromManager(managerScreen)) {
            return
        }
        minecraft.setScreen(managerScreen)
    }

    @JvmStatic
    fun openSelfUpdateFromCommand() {
        val minecraft = Minecraft.getInstance()
        // Opens the self-update screen with null as the result.
        minecraft.setScreen(DlcSelfUpdateScreen(minecraft.screen, null))
    }

    @JvmStatic
    fun openUpdateManagerFromCommand() {
        val minecraft = Minecraft.getInstance()
        DlcUpdateClient.openUpdateManager(minecraft.screen)
    }

    @JvmStatic
    fun openUpdatePromptFromCommand() {
        val minecraft = Minecraft.getInstance()
        val result = DlcUpdateService.checkForUpdates()
        if (!result.hasUpdates()) {
            val toasts = minecraft.toasts
            val title = Component.translatable("dlc_manager.update.no_updates")
            val message = Component.empty()
            DlcScreenCompat.addOrUpdatePeriodicNotification(toasts, title, message)
            return
        }
        DlcUpdateClient.showPrompt(minecraft.screen, result)
    }

    @JvmStatic
    fun openServerManagerFromCommand() {
        if (!canOpenServerManager()) {
            return
        }
        openServerManagerFromIngame(null)
    }

    @JvmStatic
    fun openServerManagerFromIngame(parent: Screen?) {
        val minecraft = Minecraft.getInstance()
        val serverData = minecraft.currentServer
        if (serverData == null) {
            minecraft.setScreen(DlcServerListScreen(parent))
            return
        }
        val entry = createEntryFromServer(serverData)
        if (entry == null) {
            minecraft.setScreen(DlcServerListScreen(parent))
            return
        }
        DlcServerList.load()
        val existing = findEntryByKey(entry.key)
        val resolved = existing ?: entry

        if (!resolved.password.isNullOrBlank()) {
            // fetchServerInfo turns every exception into null, so only the info value is checked.
            // The screen change is sent to the client thread because whenComplete runs on the
            // worker thread.
            CompletableFuture.supplyAsync { fetchServerInfo(resolved) }.whenComplete { info, _ ->
                minecraft.execute {
                    if (info != null) {
                        saveEntryToList(resolved)
                        DlcServerCache.put(resolved.key, info)
                        minecraft.setScreen(
                            DlcServerManagerScreen(
                                parent,
                                resolved,
                                info,
                                DlcServerManagerScreen.Tab.SERVERS,
                                true,
                            ),
                        )
                        return@execute
                    }
                    minecraft.setScreen(DlcServerPasswordScreen(parent, resolved, false, true))
                }
            }
            return
        }

        minecraft.setScreen(DlcServerPasswordScreen(parent, resolved, false, true))
    }

    @JvmStatic
    fun runStartupChecksAsync(screen: Screen?) {
        if (startupCheckRunning) {
            return
        }
        if (startupChecksCompleted) {
            return
        }
        DlcServerApi.start(null)
        DlcServerApi.setClientStateChangedListener {
            val minecraft = Minecraft.getInstance()
            minecraft.execute { DlcMaLiLibScreen.refreshCurrentOpenScreen() }
        }
        ensurePackArchiveRoot(DlcPaths.dlcRoot())
        DlcPackRecovery.recover(DlcPaths.gameDir(), DlcPaths.dlcRoot())
        uninstallIncompatiblePacksForCurrentVersion()
        DlcStartupStateSync.syncOnStartup()
        startupCheckRunning = true
        startupChecksCompleted = true
        Thread(
            {
                LOGGER.info("[dlc-manager] startup check begin")
                val startedAt = System.currentTimeMillis()
                var hasUpdate = false
                var hasRequired = false
                var updateResult: DlcUpdateService.UpdateCheckResult? = null
                var hasPackUpdate = false
                var packUpdateResult: DlcPackReleaseUpdateService.CheckResult? = null
                var hasSelfUpdate = false
                var selfUpdateResult: DlcSelfUpdateService.SelfUpdateResult? = null
                var missing: List<DlcRequiredEntry> = emptyList()
                // Both switches are read once when the thread starts.
                val updateManagerOn = DlcConfig.isUpdateManagerOn()
                val selfUpdateAutoCheckOn = DlcConfig.isSelfUpdateAutoCheckOn()
                var changelogText = ""
                var changelogVersion: String? = null
                // Versions stay at DEFAULT_VERSION when the version file has no base or DLC entry.
                var currentBaseVersion = DEFAULT_VERSION
                var currentDlcVersion = DEFAULT_VERSION
                val dlcRoot = DlcPaths.dlcRoot()
                val version = DlcUpdateVersion.load(dlcRoot)
                val base = version.base
                if (!base.isNullOrBlank()) {
                    currentBaseVersion = base
                }
                val dlc = version.dlc
                if (!dlc.isNullOrBlank()) {
                    currentDlcVersion = dlc
                }
                // The pack-release check runs only when a repository URL is configured. A found
                // update counts only if its client packages are not already downloaded and the
                // user has not skipped its prompt.
                val modpackRepoUrl = DlcConfig.getUpdateGitRepoUrl()
                if (!modpackRepoUrl.isNullOrBlank()) {
                    val packCheckStartedAt = System.currentTimeMillis()
                    packUpdateResult = DlcPackReleaseUpdateService.checkForUpdates(
                        DlcConfig.getModpackUrl(),
                        modpackRepoUrl,
                        currentBaseVersion,
                        currentDlcVersion,
                        DlcPackReleaseUpdateService.Side.CLIENT,
                    )
                    val promptSkipped = packUpdateResult.hasUpdate()
                        && DlcPackReleaseUpdateService.isPromptSkippedForUpdate(packUpdateResult, DlcPackReleaseUpdateService.Side.CLIENT)
                    val downloaded = packUpdateResult.hasUpdate()
                        && DlcPackReleaseUpdateService.hasDownloadedClientPackages(packUpdateResult)
                    hasPackUpdate = packUpdateResult.hasUpdate() && !downloaded && !promptSkipped
                    LOGGER.info(
                        "[dlc-manager] pack update check done: hasUpdate={}, alreadyDownloaded={}, promptSkipped={}, took={}ms",
                        hasPackUpdate,
                        downloaded,
                        promptSkipped,
                        System.currentTimeMillis() - packCheckStartedAt,
                    )
                }
                // Changelog markers have the form base+dlc. An older stored value without '+' is
                // upgraded by putting the stored base in front and saving it; for example, base
                // 2.0 with a stored value of 1.3 becomes 2.0+1.3. When it differs from the current
                // marker, the pending changelog chain is collected.
                if (updateManagerOn) {
                    val currentVersion = DlcUpdateVersion.load(dlcRoot)
                    val storedBase = currentVersion.base
                    val storedDlc = currentVersion.dlc
                    val currentMarker = composeChangelogMarker(storedBase, storedDlc)
                    var shownMarker = currentVersion.changelogShown
                    if (!shownMarker.isNullOrBlank() && !isPairMarker(shownMarker)) {
                        shownMarker = composeChangelogMarker(storedBase, shownMarker)
                        currentVersion.changelogShown = shownMarker
                        currentVersion.save(dlcRoot)
                    }
                    if (!storedDlc.isNullOrBlank() && !shownMarker.isNullOrBlank()
                        && !isSameChangelogMarker(shownMarker, currentMarker, storedDlc)
                    ) {
                        val pending = collectPendingChangelogMeta(shownMarker, currentMarker, storedBase, storedDlc)
                        if (pending.isNotEmpty()) {
                            changelogText = buildPendingChangelogText(pending, CrossPlatformRuntime.languageCode())
                            if (changelogText.isNotBlank()) {
                                // The current marker is recorded so that, once the changelog
                                // screen finishes, it is saved as shown.
                                changelogVersion = currentMarker
                            }
                        }
                    }
                }
                // The main update check is skipped if this session already showed the update
                // prompt.
                if (updateManagerOn && !DlcUpdateClient.isPrompted()) {
                    val checkStartedAt = System.currentTimeMillis()
                    updateResult = DlcUpdateService.checkForUpdates()
                    val promptSkipped = updateResult.hasUpdates() && DlcUpdateService.isPromptSkippedForUpdate(updateResult)
                    hasUpdate = updateResult.hasUpdates() && !promptSkipped
                    val updateCount = updateResult.updates?.size ?: 0
                    LOGGER.info(
                        "[dlc-manager] update check done: hasUpdate={}, count={}, promptSkipped={}, took={}ms",
                        hasUpdate,
                        updateCount,
                        promptSkipped,
                        System.currentTimeMillis() - checkStartedAt,
                    )
                }
                if (selfUpdateAutoCheckOn && !selfUpdatePrompted) {
                    val checkStartedAt = System.currentTimeMillis()
                    selfUpdateResult = DlcSelfUpdateService.checkForUpdate()
                    val promptSkipped = selfUpdateResult.hasUpdate && DlcSelfUpdateService.isPromptSkippedForUpdate(selfUpdateResult)
                    hasSelfUpdate = selfUpdateResult.hasUpdate && !promptSkipped
                    LOGGER.info(
                        "[dlc-manager] self update check done: hasUpdate={}, promptSkipped={}, took={}ms",
                        hasSelfUpdate,
                        promptSkipped,
                        System.currentTimeMillis() - checkStartedAt,
                    )
                }
                // Required downloads are checked only when no main update is pending and no skip
                // marker exists.
                if (!hasUpdate && !DlcRequiredManager.hasSkipMarker()) {
                    val checkStartedAt = System.currentTimeMillis()
                    hasRequired = DlcRequiredManager.hasMissingDownloadsForPrompt()
                    if (hasRequired) {
                        missing = DlcRequiredManager.collectMissingDownloadsForPrompt()
                    }
                    LOGGER.info(
                        "[dlc-manager] required check done: hasRequired={}, missingCount={}, took={}ms",
                        hasRequired,
                        missing.size,
                        System.currentTimeMillis() - checkStartedAt,
                    )
                }

                // Frozen copies of the results, which are passed to the client-thread closure.
                val resultHasUpdate = hasUpdate
                val resultUpdate = updateResult
                val resultHasPackUpdate = hasPackUpdate
                val resultPackUpdate = packUpdateResult
                val resultHasSelfUpdate = hasSelfUpdate
                val resultSelfUpdate = selfUpdateResult
                val resultHasRequired = hasRequired
                val resultMissing = missing
                val resultChangelog = changelogText
                val resultChangelogVersion = changelogVersion
                // On the client thread the running flag is cleared. If the player has already left
                // the title screen, no prompts are shown.
                Minecraft.getInstance().execute {
                    startupCheckRunning = false
                    LOGGER.info("[dlc-manager] startup check finished in {}ms", System.currentTimeMillis() - startedAt)
                    if (Minecraft.getInstance().screen !is TitleScreen) {
                        return@execute
                    }
                    // The chain is built inside out, and each wrap runs the previous chain as its
                    // next step. Showing order: self update, pack update, changelog, update,
                    // required downloads, and finally the notice.
                    var chain: Runnable = Runnable { DlcNoticeManager.showFromTitle(screen) }
                    if (resultHasRequired && resultMissing.isNotEmpty()) {
                        chain = wrapRequiredPrompt(screen, resultMissing, chain)
                    }
                    if (resultHasUpdate && resultUpdate != null) {
                        chain = wrapUpdatePrompt(screen, resultUpdate, chain)
                    }
                    if (resultChangelog.isNotBlank()) {
                        if (!resultChangelogVersion.isNullOrBlank()) {
                            chain = wrapChangelogPrompt(screen, resultChangelog, resultChangelogVersion, chain)
                        }
                    }
                    if (resultHasPackUpdate && resultPackUpdate != null) {
                        chain = wrapPackUpdatePrompt(screen, resultPackUpdate, chain)
                    }
                    if (resultHasSelfUpdate && resultSelfUpdate != null && !selfUpdatePrompted) {
                        chain = wrapSelfUpdatePrompt(screen, resultSelfUpdate, chain)
                    }
                    chain.run()
                }
            },
            "dlc-startup-check",
        ).start()
    }

    private fun wrapUpdatePrompt(fallback: Screen?, result: DlcUpdateService.UpdateCheckResult?, next: Runnable): Runnable {
        // The prompt gets a continuation screen as its parent. When that screen initialises it
        // runs next, so the following step starts after this one hands back. The prompted flag is
        // set just before the screen opens.
        return Runnable {
            if (result == null || !result.hasUpdates()) {
                next.run()
                return@Runnable
            }
            DlcUpdateClient.markPrompted()
            val screen = createContinuationScreen(fallback, next)
            Minecraft.getInstance().setScreen(DlcUpdatePromptScreen(screen, result, true))
        }
    }

    private fun wrapRequiredPrompt(fallback: Screen?, missing: List<DlcRequiredEntry>, next: Runnable): Runnable {
        return Runnable {
            if (missing.isEmpty()) {
                next.run()
                return@Runnable
            }
            DlcRequiredManager.markPrompted()
            val screen = createContinuationScreen(fallback, next)
            Minecraft.getInstance().setScreen(DlcRequiredDownloadScreen(screen, missing))
        }
    }

    private fun wrapChangelogPrompt(fallback: Screen?, changelog: String?, changelogVersion: String?, next: Runnable): Runnable {
        // The changelog version is written to the version file only when the changelog screen's
        // callback fires. Only then is it counted as shown, and the callback moves on to the
        // continuation screen.
        return Runnable {
            if (changelog.isNullOrBlank()) {
                next.run()
                return@Runnable
            }
            if (changelogVersion.isNullOrBlank()) {
                next.run()
                return@Runnable
            }
            val screen = createContinuationScreen(fallback, next)
            Minecraft.getInstance().setScreen(
                DlcUpdateChangelogScreen(screen, changelog) {
                    val dlcRoot = DlcPaths.dlcRoot()
                    val version = DlcUpdateVersion.load(dlcRoot)
                    version.changelogShown = changelogVersion
                    version.save(dlcRoot)
                    Minecraft.getInstance().setScreen(screen)
                },
            )
        }
    }

    private fun wrapPackUpdatePrompt(
        fallback: Screen?,
        result: DlcPackReleaseUpdateService.CheckResult?,
        next: Runnable,
    ): Runnable {
        return Runnable {
            if (result == null || !result.hasUpdate()) {
                next.run()
                return@Runnable
            }
            val screen = createContinuationScreen(fallback, next)
            Minecraft.getInstance().setScreen(DlcModpackUpdateScreen(screen, result, true))
        }
    }

    private fun wrapSelfUpdatePrompt(
        fallback: Screen?,
        result: DlcSelfUpdateService.SelfUpdateResult?,
        next: Runnable,
    ): Runnable {
        return Runnable {
            if (result == null || !result.hasUpdate) {
                next.run()
                return@Runnable
            }
            selfUpdatePrompted = true
            val screen = createContinuationScreen(fallback, next)
            Minecraft.getInstance().setScreen(DlcSelfUpdateScreen(screen, result, true))
        }
    }

    // Placeholder screen that runs the next prompt step once shown and falls back if that step opened nothing.
    private fun createContinuationScreen(fallback: Screen?, next: Runnable?): Screen {
        // init runs each time the screen is set or resized, so the started flag makes sure next
        // runs only once. The blank placeholder cannot be closed with Escape.
        return object : Screen(Component.empty()) {
            private var started = false

            override fun init() {
                if (started) {
                    return
                }
                started = true
                val minecraft = Minecraft.getInstance()
                next!!.run()
                if (minecraft.screen == this) {
                    minecraft.setScreen(fallback)
                }
            }

            override fun shouldCloseOnEsc(): Boolean = false
        }
    }

    private fun collectPendingChangelogMeta(
        shownMarker: String?,
        currentMarker: String?,
        currentBaseVersion: String?,
        currentDlcVersion: String?,
    ): List<DlcUpdateMeta> {
        if (shownMarker.isNullOrBlank() || currentMarker.isNullOrBlank() || currentBaseVersion.isNullOrBlank() || currentDlcVersion.isNullOrBlank()) {
            return emptyList()
        }
        val normalizedShown = shownMarker.trim()
        val safeCurrentBase = safeVersion(currentBaseVersion)
        val safeCurrentDlc = safeVersion(currentDlcVersion)
        val shownBase = extractBaseFromMarker(normalizedShown)
        val shownDlc = extractDlcFromMarker(normalizedShown)
        val shownPairMode = isPairMarker(normalizedShown)

        if (!shownPairMode && shownDlc == safeCurrentDlc) {
            return emptyList()
        }
        // When shown equals current in pair mode, only the current version's own record can apply,
        // and only if its old and new markers both match exactly.
        if (shownPairMode && shownBase == safeCurrentBase && shownDlc == safeCurrentDlc) {
            val currentMeta = DlcUpdateService.loadMetaForVersion(safeCurrentBase, safeCurrentDlc) ?: return emptyList()
            val currentOldMarker = composeChangelogMarker(currentMeta.baseOld, currentMeta.dlcOld)
            val currentNewMarker = composeChangelogMarker(resolveMetaTargetBase(currentMeta), resolveMetaTargetDlc(currentMeta))
            return if (currentOldMarker == normalizedShown && currentNewMarker == currentMarker.trim()) {
                listOf(currentMeta)
            } else {
                emptyList()
            }
        }

        // For example, current 1.0+1.2, with a record old 1.0+1.1 to new 1.0+1.2, and another old
        // 1.0+1.0 to new 1.0+1.1. With shown 1.0+1.0, the walk collects both records, and they are
        // reversed to oldest first. The visited set stops cycles.
        val reverseChain = ArrayList<DlcUpdateMeta>()
        val visited = HashSet<String>()
        var cursorBase = safeCurrentBase
        var cursorDlc = safeCurrentDlc
        while (cursorDlc.isNotBlank()) {
            if (shownPairMode) {
                if (cursorBase == shownBase && cursorDlc == shownDlc) {
                    break
                }
            } else if (cursorDlc == shownDlc) {
                break
            }
            val cursorMarker = composeChangelogMarker(cursorBase, cursorDlc)
            if (!visited.add(cursorMarker)) {
                break
            }
            val meta = DlcUpdateService.loadMetaForVersion(cursorBase, cursorDlc) ?: break
            val oldBase = resolveMetaSourceBase(meta)
            val oldDlc = resolveMetaSourceDlc(meta)
            val newBase = resolveMetaTargetBase(meta)
            val newDlc = resolveMetaTargetDlc(meta)
            if (oldBase.isBlank() || oldDlc.isBlank() || newBase.isBlank() || newDlc.isBlank()) {
                break
            }
            // Stop if the record loaded for the cursor's version does not point to that same
            // version as its target.
            if (cursorBase != newBase || cursorDlc != newDlc) {
                break
            }
            reverseChain.add(meta)
            cursorBase = oldBase
            cursorDlc = oldDlc
        }
        if (reverseChain.isEmpty()) {
            return emptyList()
        }
        // The loop can also stop early on a missing or broken record. The cursor then does not
        // equal the shown version and nothing is returned, so a partial changelog is never shown.
        val reachShown = if (shownPairMode) {
            shownBase == cursorBase && shownDlc == cursorDlc
        } else {
            shownDlc == cursorDlc
        }
        if (!reachShown) {
            return emptyList()
        }
        reverseChain.reverse()
        return reverseChain
    }

    private fun buildPendingChangelogText(metaList: List<DlcUpdateMeta>, lang: String): String {
        // Each record with a non-blank localised changelog gets a header such as "1.0+1.0 ->
        // 1.0+1.1", or just the old marker if old and new match. The trimmed text follows on the
        // next line, and entries are separated by a blank line.
        if (metaList.isEmpty()) {
            return ""
        }
        val builder = StringBuilder()
        for (meta in metaList) {
            val changelog = meta.resolveChangelog(lang)
            if (changelog.isNullOrBlank()) {
                continue
            }
            if (builder.isNotEmpty()) {
                builder.append("\n\n")
            }
            val fromMarker = composeChangelogMarker(meta.baseOld, meta.dlcOld)
            val toMarker = composeChangelogMarker(resolveMetaTargetBase(meta), resolveMetaTargetDlc(meta))
            builder.append(fromMarker)
            if (fromMarker != toMarker) {
                builder.append(" -> ").append(toMarker)
            }
            builder.append("\n").append(changelog.trim())
        }
        return builder.toString()
    }

    private fun isSameChangelogMarker(shownValue: String?, currentMarker: String?, currentDlcVersion: String?): Boolean {
        // Pair markers must match the current marker exactly after trimming. Older DLC-only values
        // are compared with the current DLC version.
        if (shownValue.isNullOrBlank()) {
            return false
        }
        val shown = shownValue.trim()
        if (isPairMarker(shown)) {
            return shown == (currentMarker ?: "").trim()
        }
        return safeVersion(shown) == safeVersion(currentDlcVersion)
    }

    private fun isPairMarker(value: String?): Boolean {
        // A marker is a pair only when it has a '+' that is not at index 0. For example, "1.0+2.0"
        // is a pair, while "+2.0" and "2.0" are not.
        return value != null && value.indexOf('+') > 0
    }

    /**
     * Takes the part after the last '+'. With no '+', or a '+' as the last character, the whole
     * trimmed value is used; for example, "1.0+2.0" gives "2.0".
     */
    private fun extractDlcFromMarker(value: String?): String {
        if (value.isNullOrBlank()) {
            return safeVersion(null)
        }
        val plusIndex = value.lastIndexOf('+')
        if (plusIndex >= 0 && plusIndex + 1 < value.length) {
            return safeVersion(value.substring(plusIndex + 1))
        }
        return safeVersion(value)
    }

    /**
     * Takes the part before the first '+'. Without a base part the result is DEFAULT_VERSION.
     */
    private fun extractBaseFromMarker(value: String?): String {
        if (value.isNullOrBlank()) {
            return safeVersion(null)
        }
        val plusIndex = value.indexOf('+')
        if (plusIndex <= 0) {
            return safeVersion(null)
        }
        return safeVersion(value.substring(0, plusIndex))
    }

    private fun composeChangelogMarker(baseVersion: String?, dlcVersion: String?): String {
        // Blank parts become DEFAULT_VERSION, so a null base with DLC 2.0 gives "1.0.0+2.0".
        return safeVersion(baseVersion) + "+" + safeVersion(dlcVersion)
    }

    private fun resolveMetaSourceDlc(meta: DlcUpdateMeta?): String {
        return safeVersion(meta?.dlcOld)
    }

    /**
     * A blank dlcNew falls back to the source DLC, so a record that changes only the base maps the
     * DLC to itself. resolveMetaTargetBase follows the same rule.
     */
    private fun resolveMetaTargetDlc(meta: DlcUpdateMeta?): String {
        if (meta == null) {
            return safeVersion(null)
        }
        val dlcNew = meta.dlcNew
        if (dlcNew.isNullOrBlank()) {
            return resolveMetaSourceDlc(meta)
        }
        return safeVersion(dlcNew)
    }

    private fun resolveMetaSourceBase(meta: DlcUpdateMeta?): String {
        return safeVersion(meta?.baseOld)
    }

    private fun resolveMetaTargetBase(meta: DlcUpdateMeta?): String {
        if (meta == null) {
            return safeVersion(null)
        }
        val baseNew = meta.baseNew
        if (baseNew.isNullOrBlank()) {
            return resolveMetaSourceBase(meta)
        }
        return safeVersion(baseNew)
    }

    private fun safeVersion(value: String?): String {
        return if (value.isNullOrBlank()) DEFAULT_VERSION else value.trim()
    }

    @JvmStatic
    fun syncEnabledResourcePacks() {
        val minecraft = Minecraft.getInstance()
        val repo = minecraft.resourcePackRepository
        try {
            repo.reload()
            // Insertion order is kept, so newly enabled packs are added after the ones already
            // selected.
            val selected = LinkedHashSet(repo.getSelectedIds())
            val original = LinkedHashSet(selected)
            var changed = false
            val scanner = DlcScanner()
            val grouped = scanner.scan()
            val items = grouped.getOrDefault(DlcType.RESOURCE_PACK, emptyList()) ?: emptyList()
            for (item in items) {
                if (item == null) {
                    continue
                }
                if (!item.isEnabled) {
                    continue
                }
                val sourcePath = item.sourcePath ?: continue
                val fileName = sourcePath.fileName.toString()
                // If no id resolves, the source is copied in, overwriting files that already
                // exist, and the repository reloaded. This marks a change even if the id still
                // does not resolve.
                var packId = resolvePackId(repo, fileName)
                if (packId == null) {
                    val targetPath = minecraft.resourcePackDirectory.resolve(fileName)
                    copyRecursive(sourcePath, targetPath)
                    repo.reload()
                    packId = resolvePackId(repo, fileName)
                    changed = true
                }
                // Matching by file name forms keeps a pack from being added twice when it is
                // already selected under a different id form.
                if (packId != null && !isPackSelected(repo, selected, fileName)) {
                    if (selected.add(packId)) {
                        changed = true
                    }
                }
            }
            if (changed || selected != original) {
                repo.setSelected(selected)
                minecraft.options.resourcePacks = ArrayList(selected)
                minecraft.options.save()
                minecraft.reloadResourcePacks()
            }
        } catch (e: Throwable) {
            LOGGER.warn("[dlc-manager] failed to sync enabled resource packs", e)
        }
    }

    private fun createEntryFromServer(serverData: ServerData): DlcServerEntry? {
        // The port always comes from config, never from the address. A bracketed host keeps only
        // the text inside the brackets. A host with exactly one colon, not at either end, keeps
        // the part before it. Any other text, including bare addresses with several colons, is
        // kept whole.
        val entry = DlcServerEntry()
        entry.name = serverData.name
        val raw = if (serverData.ip != null) serverData.ip else ""
        var host = raw
        val defaultPort = DlcConfig.getServerPort()
        val port = defaultPort
        if (raw.startsWith("[") && raw.contains("]")) {
            val end = raw.indexOf(']')
            if (end > 1) {
                host = raw.substring(1, end)
            }
        } else {
            val index = raw.lastIndexOf(':')
            if (index > 0 && index < raw.length - 1) {
                val firstIndex = raw.indexOf(':')
                if (firstIndex == index) {
                    host = raw.substring(0, index)
                }
            }
        }
        entry.host = host
        entry.port = port
        entry.useTcp = true
        return entry
    }

    private fun fetchServerInfo(entry: DlcServerEntry): DlcServerInfo? {
        // Any exception becomes null, which callers treat the same as not getting server info.
        return try {
            DlcServerConnection.fetchServerInfo(entry, 5000, currentPlayerName(), currentPlayerUuid())
        } catch (e: Exception) {
            null
        }
    }

    private fun updateTitleNoticeText(config: DlcNoticeConfig, lang: String?) {
        // The cache is keyed only by language: title, subhead and text are resolved again only
        // when the language code changes. On a change, either the static contents are used at once
        // or an async fetch starts with the static contents as its fallback. Each call then polls
        // the fetch.
        val safeLang = lang ?: ""
        if (safeLang != titleNoticeLang) {
            titleNoticeLang = safeLang
            titleNoticeTitle = config.title.resolve(safeLang)
            titleNoticeSubheadEnabled = config.subhead.enabled
            titleNoticeSubhead = config.subhead.text.resolve(safeLang)
            titleNoticeText = ""
            titleNoticeLoading = false
            titleNoticeFuture = null
            titleNoticeScrollOffset = 0
            titleNoticeDraggingScrollbar = false
            val url = config.getContentUrl(safeLang)
            if (url.isNullOrBlank()) {
                titleNoticeText = config.contents.resolve(safeLang)
            } else {
                titleNoticeLoading = true
                val fallback = config.contents.resolve(safeLang)
                titleNoticeFuture = CompletableFuture.supplyAsync {
                    val loaded = config.resolveContents(safeLang)
                    if (loaded.isNullOrBlank()) fallback else loaded
                }
            }
        }
        val future = titleNoticeFuture
        if (titleNoticeLoading && future != null && future.isDone) {
            val fallback = config.contents.resolve(titleNoticeLang)
            val loaded = try {
                // getNow does not block because the future is already done. An exceptional finish
                // throws here and falls back to the static contents.
                val value = future.getNow(fallback)
                if (value.isNullOrBlank()) fallback else value
            } catch (e: Exception) {
                fallback
            }
            titleNoticeText = loaded
            titleNoticeLoading = false
            titleNoticeFuture = null
        }
    }

    private fun currentPlayerName(): String? {
        // Uses the in-world player's profile name when it is set, otherwise CrossPlatformRuntime's
        // name, for example on the title screen where there is no player.
        val minecraft = Minecraft.getInstance()
        val player: LocalPlayer? = minecraft.player
        val name = player?.gameProfile?.name
        if (name != null && !name.isBlank()) {
            return name
        }
        return CrossPlatformRuntime.playerName()
    }

    private fun currentPlayerUuid(): String? {
        val minecraft = Minecraft.getInstance()
        val player: LocalPlayer? = minecraft.player
        val id = player?.gameProfile?.id
        return id?.toString() ?: CrossPlatformRuntime.playerUuid()
    }

    private fun findEntryByKey(key: String?): DlcServerEntry? {
        // Linear search of the loaded server list by key. A null key returns null.
        if (key == null) {
            return null
        }
        for (entry in DlcServerList.getEntries()) {
            if (key == entry.key) {
                return entry
            }
        }
        return null
    }

    private fun saveEntryToList(entry: DlcServerEntry?) {
        // Reloads the list from storage first, so edits made elsewhere are kept. A matching entry
        // gets the new password, and the new name only if it is non-blank; otherwise the entry is
        // appended. The entry is then stored, marked as last selected and saved.
        DlcServerList.load()
        val entries = ArrayList(DlcServerList.getEntries())
        var found = false
        for (i in entries.indices) {
            val current = entries[i]
            if (entry!!.key == current.key) {
                current.password = entry.password
                if (!entry.name.isNullOrBlank()) {
                    current.name = entry.name
                }
                found = true
                break
            }
        }
        if (!found) {
            entries.add(entry!!)
        }
        DlcServerList.setEntries(entries)
        DlcServerList.setLastSelectedKey(entry!!.key)
        DlcServerList.save()
    }

    /**
     * Tries "file/<name>" first, then the bare name, then any available id ending in "/<name>".
     */
    private fun resolvePackId(repo: PackRepository, fileName: String): String? {
        val candidates = repo.availableIds
        val filePackId = "file/$fileName"
        if (repo.isAvailable(filePackId)) {
            return filePackId
        }
        if (repo.isAvailable(fileName)) {
            return fileName
        }
        for (id in candidates) {
            if (id.endsWith("/$fileName")) {
                return id
            }
        }
        return null
    }

    /**
     * Only ids that are available in the repository count, matched by "file/" prefix, bare name,
     * or a "/name" ending.
     */
    private fun isPackSelected(repo: PackRepository, selected: Set<String>, fileName: String): Boolean {
        val filePackId = "file/$fileName"
        for (id in selected) {
            if (!repo.isAvailable(id)) {
                continue
            }
            if (id == filePackId || id == fileName || id.endsWith("/$fileName")) {
                return true
            }
        }
        return false
    }

    private fun ensurePackArchiveRoot(dlcRoot: Path?) {
        // Creates the pack folder under the DLC root. A null root or an IOException is ignored.
        if (dlcRoot == null) {
            return
        }
        try {
            Files.createDirectories(dlcRoot.resolve("pack"))
        } catch (e: IOException) {
            // ignore
        }
    }

    @Throws(IOException::class)
    private fun copyRecursive(source: Path, target: Path) {
        if (Files.isDirectory(source)) {
            Files.walkFileTree(source, object : SimpleFileVisitor<Path>() {
                override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult {
                    Files.createDirectories(target.resolve(source.relativize(dir).toString()))
                    return FileVisitResult.CONTINUE
                }

                override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                    Files.copy(file, target.resolve(source.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING)
                    return FileVisitResult.CONTINUE
                }
            })
        } else {
            Files.createDirectories(target.parent)
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING)
        }
    }

    private fun uninstallIncompatiblePacksForCurrentVersion() {
        // Failures are only logged, so the rest of startup continues.
        try {
            val reports = DlcPackUpdateCoordinator(DlcPaths.gameDir(), DlcPaths.dlcRoot()).uninstallIncompatibleForCurrentVersion()
            if (reports.isNotEmpty()) {
                LOGGER.info("[dlc-manager] auto uninstalled incompatible DLC packs: count={}", reports.size)
            }
        } catch (ex: Exception) {
            LOGGER.warn("[dlc-manager] failed to auto uninstall incompatible DLC packs", ex)
        }
    }

}
