/*
 * Shows a modal notice panel whose title, optional right-aligned subhead and markdown body are
 * resolved per client language from DlcNoticeConfig, with the body optionally fetched on a
 * background thread. layoutText recomputes panel geometry, wrapped lines and scroll limits, and
 * render calls it every frame, so window resizes and language switches take effect at once. tick
 * polls the pending future and lays out again once it finishes. Wheel scrolling, scrollbar clicks
 * and drags all move scrollOffset within 0..maxScroll. drawScrollBar sets the knob height that the
 * drag math later reads. Closing stores the checkbox state when the box exists, saves the config
 * and returns to the parent screen.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.core.DlcMarkdownRenderer
import com.selladex.dlc_manager.client.core.DlcTextFormatter
import com.selladex.dlc_manager.client.notice.DlcNoticeConfig
import java.util.concurrent.CompletableFuture
import kotlin.math.roundToInt
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.components.Checkbox
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.Style
import net.minecraft.util.FormattedCharSequence

class DlcNoticeScreen(
    private val parent: Screen?,
    private val config: DlcNoticeConfig
) : DlcScreenCompat.MouseScroll(Component.translatable("dlc_manager.notice_title")) {

    /**
     * Stays null when showFrequency is ONCE; onClose saves the config only when this box exists.
     */
    private var neverShowBox: Checkbox? = null
    private var readButton: Button? = null
    private var bodyLines: List<FormattedCharSequence> = emptyList()
    private var subheadLines: List<FormattedCharSequence> = emptyList()
    private var subheadLine: FormattedCharSequence? = null
    private var titleText: String = ""
    private var subheadText: String = ""
    private var subheadEnabled: Boolean = false
    private var panelLeft: Int = 0
    private var panelTop: Int = 0
    private var panelWidth: Int = 0
    private var panelHeight: Int = 0
    /**
     * Pixels the body is shifted upward; layoutText, wheel scrolling and dragging all keep it
     * within 0..maxScroll.
     */
    private var scrollOffset: Int = 0
    private var maxScroll: Int = 0
    private var contentTop: Int = 0
    private var contentBottom: Int = 0
    private var visibleHeight: Int = 0
    private var totalContentHeight: Int = 0
    /**
     * Base row height, font.lineHeight + 2; heading rows may be taller, as reported by
     * DlcMarkdownRenderer.getLineHeight.
     */
    private var lineStep: Int = 0
    /**
     * Width the body was last wrapped to, passed back to the renderer so heading scale and height
     * match the wrap.
     */
    private var markdownWidth: Int = 0
    private var scrollbarX: Int = 0
    private var scrollbarTop: Int = 0
    private var scrollbarBottom: Int = 0
    /**
     * Knob height, assigned only in drawScrollBar; a drag before the first draw therefore computes
     * with 0.
     */
    private var scrollbarHeight: Int = 0
    private var draggingScrollbar: Boolean = false
    /**
     * Mouse Y and scroll offset at drag start; mouseDragged measures movement relative to these
     * anchors.
     */
    private var dragStartY: Int = 0
    private var dragStartScroll: Int = 0
    /**
     * Language whose content was last requested; it starts empty, so the first layout starts a
     * resolve.
     */
    private var contentLang: String = ""
    private var resolvedContents: String = ""
    private var loadingRemoteContent: Boolean = false
    private var contentFuture: CompletableFuture<String>? = null

    /**
     * Layout runs first so the panel bounds are known before widgets are placed. For example, a
     * 240px-tall window gives margin 12 and panelHeight 216, so the widgets sit at Y 12 + 216 - 34
     * = 194.
     */
    override fun init() {
        layoutText()
        // The "never show" option is offered only when the notice can appear more than once.
        val showNeverBox = config.showFrequency != DlcNoticeConfig.ShowFrequency.ONCE
        val checkboxY = panelTop + panelHeight - 34
        val checkboxX = panelLeft + 14
        if (showNeverBox) {
            val checkbox = DlcScreenCompat.createCheckbox(
                font, checkboxX, checkboxY, 56, 20,
                Component.translatable("dlc_manager.notice.never_show"),
                config.isNeverShow
            )
            neverShowBox = checkbox
            addRenderableWidget(checkbox)
        } else {
            neverShowBox = null
        }
        val buttonWidth = 80
        // Right-aligned with the same 14px inset that the body text uses.
        val buttonX = panelLeft + panelWidth - buttonWidth - 14
        val read = Button.builder(Component.translatable("dlc_manager.notice.read")) { onClose() }
            .bounds(buttonX, checkboxY, buttonWidth, 18)
            .build()
        readButton = read
        addRenderableWidget(read)
    }

    override fun tick() {
        super.tick()
        val lang = Minecraft.getInstance().options.languageCode
        // A language change restarts the resolve, which replaces contentFuture. The return ensures
        // the replaced future is never consumed.
        if (lang != contentLang) {
            beginContentResolve(lang)
            layoutText()
            return
        }
        val future = contentFuture
        // Acts only once the future is done, so getNow never blocks the client thread.
        if (loadingRemoteContent && future != null && future.isDone) {
            val fallback = config.contents.resolve(contentLang)
            try {
                // A blank remote result falls back to the config text. A future that completed
                // exceptionally makes getNow throw, and the catch also falls back.
                val loaded = future.getNow(fallback)
                resolvedContents = if (loaded.isNullOrBlank()) fallback else loaded
            } catch (e: Exception) {
                resolvedContents = fallback
            }
            loadingRemoteContent = false
            contentFuture = null
            layoutText()
        }
    }

    override fun render(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick)
        // Relayout every frame keeps wrapping and scroll limits in step with the window size and
        // the loaded content.
        layoutText()

        val panelRight = panelLeft + panelWidth
        val panelBottom = panelTop + panelHeight
        // 面板背景与边框
        guiGraphics.fill(panelLeft, panelTop, panelRight, panelBottom, 0xCC101215.toInt())
        guiGraphics.fill(panelLeft, panelTop, panelRight, panelTop + 2, 0xFF2A2F36.toInt())
        guiGraphics.fill(panelLeft, panelBottom - 1, panelRight, panelBottom, 0xFF2A2F36.toInt())
        guiGraphics.fill(panelLeft, panelTop, panelLeft + 2, panelBottom, 0xFF2A2F36.toInt())
        guiGraphics.fill(panelRight - 1, panelTop, panelRight, panelBottom, 0xFF2A2F36.toInt())

        val titleY = panelTop + 10
        // The screen's horizontal centre is also the panel's, since layoutText centres the panel.
        guiGraphics.drawCenteredString(font, DlcTextFormatter.parse(titleText), width / 2, titleY, 0xFFFFFF)

        if (subheadEnabled && subheadLines.isNotEmpty()) {
            var subheadY = titleY + 12
            val subheadStep = font.lineHeight + 2
            for (line in subheadLines) {
                val subheadWidth = font.width(line)
                // Right-aligned inside the panel, but pinned to the left inset when a line is
                // wider than the space.
                var subheadX = panelLeft + panelWidth - 14 - subheadWidth
                val minX = panelLeft + 14
                if (subheadX < minX) {
                    subheadX = minX
                }
                guiGraphics.drawString(font, line, subheadX, subheadY, 0xBFC7D5, false)
                subheadY += subheadStep
            }
        }

        val textX = panelLeft + 14
        // The first body line starts scrollOffset pixels above the visible top.
        var textY = contentTop - scrollOffset

        guiGraphics.enableScissor(panelLeft + 2, contentTop, panelLeft + panelWidth - 2, contentBottom)
        try {
            for (line in bodyLines) {
                // A horizontal-rule row draws a 1px line at the middle of one lineStep and is
                // skipped when that line falls outside the content band.
                if (DlcMarkdownRenderer.isHrLine(line)) {
                    val y = textY + (lineStep / 2)
                    if (y in contentTop..(contentBottom - 1)) {
                        val x2 = panelLeft + panelWidth - 14
                        guiGraphics.fill(textX, y, x2, y + 1, 0xFF5A5A5A.toInt())
                    }
                    textY += lineStep
                    continue
                }
                val scale = DlcMarkdownRenderer.getHeadingScale(font, line, markdownWidth)
                val drawHeight = DlcMarkdownRenderer.getLineHeight(font, line, lineStep, markdownWidth)
                // Only rows that fit fully in the band, with 1px of slack, are drawn, so partly
                // scrolled rows vanish rather than being cut.
                if (textY >= contentTop && textY <= contentBottom - drawHeight + 1) {
                    // The pose scale multiplies coordinates, so they are divided first. For
                    // example, with scale 1.5 and textX 30 the string is drawn at 20, which lands
                    // back at 30.
                    if (scale > 1.0f) {
                        guiGraphics.pose().pushPose()
                        guiGraphics.pose().scale(scale, scale, 1.0f)
                        guiGraphics.drawString(
                            font, line,
                            (textX / scale).toInt(), (textY / scale).toInt(),
                            0xFFFFFF, false
                        )
                        guiGraphics.pose().popPose()
                    } else {
                        guiGraphics.drawString(font, line, textX, textY, 0xE6E6E6, false)
                    }
                }
                textY += drawHeight
            }
        } finally {
            guiGraphics.disableScissor()
        }

        drawScrollBar(guiGraphics)
        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)
    }

    // 边距随窗口较短边按比例取值（12~20）；标题、副标题、正文、按钮依次排布，
    // 正文超出可视区域时由滚动条承接查看。
    private fun layoutText() {
        val minDim = minOf(width, height)
        // The margin is 3% of the shorter side, clamped to 12..20. A 1920x1080 window gives 32,
        // clamped to 20; a 300x200 window gives 6, raised to 12.
        val margin = maxOf(12, minOf(20, (minDim * 0.03f).toInt()))
        // The 260px minimum can exceed a narrow window, which makes panelLeft negative.
        panelWidth = maxOf(260, width - margin * 2)
        panelLeft = (width - panelWidth) / 2
        panelTop = margin

        val contentWidth = panelWidth - 28

        val lang = Minecraft.getInstance().options.languageCode
        if (lang != contentLang) {
            beginContentResolve(lang)
        }
        titleText = config.title.resolve(lang)
        subheadText = config.subhead.text.resolve(lang)
        subheadEnabled = config.subhead.enabled
        // Shows loading text while a fetch is pending with nothing yet resolved, then the resolved
        // text, else the config text for the language.
        val contents = when {
            resolvedContents.isBlank() && loadingRemoteContent ->
                Component.translatable("dlc_manager.notice.loading").string
            resolvedContents.isBlank() -> config.contents.resolve(lang)
            else -> resolvedContents
        }

        subheadLines = if (subheadEnabled && subheadText.isNotBlank()) {
            wrapMultiline(subheadText, maxOf(40, contentWidth))
        } else {
            emptyList()
        }
        subheadLine = subheadLines.firstOrNull()

        bodyLines = wrapMarkdown(contents, contentWidth)
        lineStep = font.lineHeight + 2
        val bodyHeight = bodyLines.size * lineStep
        val headingExtra = countHeadingExtra()

        panelHeight = maxOf(160, height - margin * 2)
        val titleY = panelTop + 10
        val subheadHeight = if (subheadEnabled && subheadLines.isNotEmpty()) {
            subheadLines.size * lineStep
        } else {
            0
        }
        // Content starts below the 18px title row, any subhead rows and a 4px gap.
        contentTop = titleY + 18 + subheadHeight + 4
        // contentBottom lands 34px above the panel bottom, the same Y at which init places the
        // widgets.
        val checkboxY = panelTop + panelHeight - 26
        contentBottom = checkboxY - 8

        scrollbarTop = contentTop
        scrollbarBottom = contentBottom
        scrollbarX = panelLeft + panelWidth - 10
        // visibleHeight is at least 10 so the scroll ratios never divide by zero.
        visibleHeight = maxOf(10, contentBottom - contentTop)
        totalContentHeight = bodyHeight + headingExtra
        // For example, 40 rows of 11px with no headings give 440. With a visible height of 300,
        // maxScroll becomes 140.
        maxScroll = maxOf(0, totalContentHeight - visibleHeight)
        // The offset is clamped when a resize or a shorter text lowers maxScroll.
        if (scrollOffset > maxScroll) {
            scrollOffset = maxScroll
        }
    }

    private fun beginContentResolve(lang: String?) {
        // A null language becomes an empty key. With no content URL, the config text is used at
        // once and no future is created.
        contentLang = lang ?: ""
        val fallback = config.contents.resolve(contentLang)
        val url = config.getContentUrl(contentLang)
        if (url.isBlank()) {
            resolvedContents = fallback
            loadingRemoteContent = false
            contentFuture = null
            return
        }
        resolvedContents = Component.translatable("dlc_manager.notice.loading").string
        loadingRemoteContent = true
        // The language and fallback are copied into locals so the background task never reads
        // fields that the client thread mutates.
        val langKey = contentLang
        val fallbackText = fallback
        // supplyAsync runs on the common fork-join pool. An exception thrown here completes the
        // future exceptionally, and tick handles that case.
        contentFuture = CompletableFuture.supplyAsync {
            val remote = config.resolveContents(langKey)
            if (remote.isBlank()) fallbackText else remote
        }
    }

    private fun wrapMultiline(text: String, maxWidth: Int): List<FormattedCharSequence> {
        return DlcTextFormatter.splitMultiline(font, text, maxWidth)
    }

    private fun wrapMarkdown(text: String, maxWidth: Int): List<FormattedCharSequence> {
        // Blank text returns no rows and leaves markdownWidth unchanged.
        if (text.isBlank()) {
            return emptyList()
        }
        markdownWidth = maxWidth
        return DlcMarkdownRenderer.wrapMarkdown(font, text, maxWidth)
    }

    /**
     * Sums the pixels that tall rows add beyond lineStep. A 16px heading row with lineStep 11 adds
     * 5.
     */
    private fun countHeadingExtra(): Int {
        var extra = 0
        for (line in bodyLines) {
            val drawHeight = DlcMarkdownRenderer.getLineHeight(font, line, lineStep, markdownWidth)
            if (drawHeight > lineStep) {
                extra += drawHeight - lineStep
            }
        }
        return extra
    }

    override fun onClose() {
        neverShowBox?.let {
            config.isNeverShow = it.selected()
            config.save()
        }
        minecraft?.setScreen(parent)
    }

    override fun handleCompatibleMouseScrolled(mouseX: Double, mouseY: Double, deltaY: Double): Boolean {
        return handleMouseScrolled(mouseX, mouseY, deltaY)
    }

    /**
     * Returns false when the content fits, leaving the event unhandled. Positive delta (wheel up)
     * reduces the offset by lineStep per notch, e.g. delta 1 with lineStep 11 moves 11px.
     */
    private fun handleMouseScrolled(mouseX: Double, mouseY: Double, delta: Double): Boolean {
        if (maxScroll <= 0) {
            return false
        }
        scrollOffset -= (delta * lineStep).toInt()
        if (scrollOffset < 0) {
            scrollOffset = 0
        } else if (scrollOffset > maxScroll) {
            scrollOffset = maxScroll
        }
        return true
    }

    /**
     * Walks the rows using the same heights as render to find the row under the cursor. Only that
     * row is tested, and the loop breaks after it.
     */
    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (button == 0 && isOverContent(mouseX, mouseY)) {
            val textX = panelLeft + 14
            var textY = contentTop - scrollOffset
            for (line in bodyLines) {
                val scale = DlcMarkdownRenderer.getHeadingScale(font, line, markdownWidth)
                val lineHeight = DlcMarkdownRenderer.getLineHeight(font, line, lineStep, markdownWidth)
                if (mouseY >= textY && mouseY < textY + lineHeight) {
                    // 仅在该行文字宽度内查找点击到的样式（如链接）
                    val relX = mouseX.toInt() - textX
                    // The row's hit width is scaled like the drawn heading. The X offset is
                    // divided back by the scale so it matches unscaled glyph widths.
                    val maxWidth = (font.width(line) * scale).roundToInt()
                    if (relX >= 0 && relX <= maxWidth) {
                        val styleX = if (scale > 1.0f) (relX / scale).toInt() else relX
                        val style = findStyleAt(line, styleX)
                        if (style != null && handleComponentClicked(style)) {
                            return true
                        }
                    }
                    break
                }
                textY += lineHeight
            }
        }
        // Clicking the track jumps the knob to centre on the cursor, then starts a drag anchored
        // at the new offset.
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
            val trackHeight = maxOf(1, scrollbarBottom - scrollbarTop - scrollbarHeight)
            val delta = mouseY.toInt() - dragStartY
            // Pixel movement maps to scroll through the ratio maxScroll / free track. With
            // maxScroll 140, a free track of 160 and a 16px move, the offset changes by 14.
            val next = dragStartScroll + (delta * (maxScroll.toDouble() / trackHeight)).roundToInt()
            scrollOffset = maxOf(0, minOf(maxScroll, next))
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

    private fun isOverContent(mouseX: Double, mouseY: Double): Boolean {
        return mouseX >= panelLeft + 14 &&
            mouseX <= panelLeft + panelWidth - 14 &&
            mouseY >= contentTop &&
            mouseY <= contentBottom
    }

    /**
     * Adds glyph widths one code point at a time and returns the style of the first glyph whose
     * right edge passes x. It returns null when x lies beyond the text. With 6px glyphs and x =
     * 10, the second glyph matches, since 6 + 6 > 10.
     */
    private fun findStyleAt(sequence: FormattedCharSequence, x: Int): Style? {
        var width = 0
        var result: Style? = null
        sequence.accept { _, style, codePoint ->
            if (result != null) {
                return@accept false
            }
            val cs = Character.toChars(codePoint)
            val text = String(cs)
            val w = font.width(text)
            if (width + w > x) {
                result = style
                return@accept false
            }
            width += w
            true
        }
        return result
    }

    /**
     * Accepts 2px of slack on each side of the 4px track, and only while scrolling is possible.
     */
    private fun isOverScrollbar(mouseX: Double, mouseY: Double): Boolean {
        return maxScroll > 0 &&
            mouseX >= scrollbarX - 2 &&
            mouseX <= scrollbarX + 6 &&
            mouseY >= scrollbarTop &&
            mouseY <= scrollbarBottom
    }

    private fun updateScrollFromDrag(mouseY: Double) {
        if (maxScroll <= 0) {
            scrollOffset = 0
            return
        }
        val trackHeight = maxOf(1, scrollbarBottom - scrollbarTop - scrollbarHeight)
        // Centres the knob on the cursor and maps its clamped position onto 0..maxScroll. With a
        // 40px knob, track top 50, mouse at 150 and a free track of 160, rel = 80 gives 80 * 140 /
        // 160 = 70.
        val knobTop = mouseY.toInt() - (scrollbarHeight / 2)
        val rel = maxOf(0, minOf(trackHeight, knobTop - scrollbarTop))
        scrollOffset = (rel * (maxScroll.toDouble() / trackHeight)).roundToInt()
    }

    private fun drawScrollBar(guiGraphics: GuiGraphics) {
        if (maxScroll <= 0) {
            return
        }
        val trackHeight = maxOf(1, scrollbarBottom - scrollbarTop)
        // The knob height is proportional to visible / total, at least 18 and at most the track.
        // With a 300px track, visible 300 and total 440, it is 204. At offset 70 of 140 on a
        // travel of 96, the knob sits 48px down.
        scrollbarHeight = maxOf(18, (trackHeight * (visibleHeight.toDouble() / totalContentHeight)).toInt())
        if (scrollbarHeight > trackHeight) {
            scrollbarHeight = trackHeight
        }
        val travel = maxOf(1, trackHeight - scrollbarHeight)
        val knobTop = scrollbarTop + ((scrollOffset.toDouble() / maxScroll) * travel).roundToInt()
        guiGraphics.fill(scrollbarX, scrollbarTop, scrollbarX + 4, scrollbarBottom, 0x663A3F48)
        guiGraphics.fill(scrollbarX, knobTop, scrollbarX + 4, knobTop + scrollbarHeight, 0xFF8A95A8.toInt())
    }
}
