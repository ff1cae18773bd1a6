/*
 * A confirmation screen that keeps its confirm action locked until the user ticks an
 * acknowledgement box and an optional countdown from DlcConfig has run out. init lays out two
 * buttons and a hand-drawn checkbox centered above them, and starts the countdown. mouseClicked
 * toggles the box, and tick re-evaluates the confirm button on every client tick. render draws the
 * title, the wrapped tip centered in the space above the checkbox, and the remaining seconds.
 * Confirming returns to the parent and then passes onConfirm to Minecraft.execute, while
 * cancelling or closing only returns to the parent.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.core.DlcTextFormatter
import com.selladex.dlc_manager.core.DlcConfig
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.MutableComponent
import net.minecraft.util.FormattedCharSequence
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class DlcAlarmConfirmScreen(
    // 取消时返回上一界面。
    private val parent: Screen?, tip: String?,
    // 确认后的动作。
    private val onConfirm: Runnable?
) : Screen(Component.translatable("dlc_manager.alarm.title")) {
    /**
     * A null tip becomes an empty string, so wrapTip never receives null.
     */
    private val tip: String = tip ?: ""

    private var confirmButton: Button? = null

    /**
     * Rebuilt on each init, so a resize rewraps the tip to the new width.
     */
    private var tipLines: List<FormattedCharSequence> = emptyList()

    /**
     * The checkbox position is computed in init and shared by render and isInsideCheckbox, so
     * drawing and hit-testing use the same rectangle.
     */
    private var checkboxX = 0
    private var checkboxY = 0
    private val checkboxSize = 12
    private var checkboxTextWidth = 0

    /**
     * acknowledged is not reset in init, but waitEndMillis is, so a resize keeps the tick yet
     * restarts the countdown.
     */
    private var acknowledged = false
    private var waitEndMillis: Long = 0

    override fun init() {
        // The wrap width is the screen width minus 80, clamped to 180–420. For example, a width of
        // 854 gives 420, 300 gives 220, and 200 gives 180.
        val maxWidth = min(420, max(180, width - 80))
        this.tipLines = wrapTip(maxWidth)

        val buttonWidth = 120
        val buttonHeight = 20
        val buttonGap = 10
        val totalWidth = buttonWidth * 2 + buttonGap
        // The two 120-pixel buttons and the 10-pixel gap span 250 pixels, centered. Confirm sits
        // on the left and cancel on the right, 36 pixels above the bottom.
        val leftX = (width - totalWidth) / 2
        val buttonY = height - 36

        confirmButton = Button.builder(Component.translatable("dlc_manager.alarm.confirm")) { handleConfirm() }
            .bounds(leftX, buttonY, buttonWidth, buttonHeight)
            .build()
        // Confirm starts inactive; updateConfirmButtonState at the end of init sets its real
        // state.
        confirmButton!!.active = false
        addRenderableWidget(confirmButton!!)

        addRenderableWidget(
            Button.builder(Component.translatable("dlc_manager.alarm.cancel")) { Minecraft.getInstance().setScreen(this.parent) }
                .bounds(leftX + buttonWidth + buttonGap, buttonY, buttonWidth, buttonHeight)
                .build()
        )

        // 复选框布局：左侧方框 + 文字标签（点击可切换状态）
        val checkboxText: MutableComponent = Component.translatable("dlc_manager.alarm.read_ack")
        checkboxTextWidth = font.width(checkboxText)
        // The clickable row is the 12-pixel box, a 6-pixel gap and the label, centered
        // horizontally and placed 24 pixels above the buttons.
        val totalCheckboxWidth = checkboxSize + 6 + checkboxTextWidth
        checkboxX = (width - totalCheckboxWidth) / 2
        checkboxY = buttonY - 24

        // 读取配置的等待秒数并进入“等待阶段”
        val configuredWaiting = max(0, min(10, DlcConfig.getAlarmWaitingTime()))
        waitEndMillis = if (configuredWaiting > 0) System.currentTimeMillis() + configuredWaiting * 1000L else 0L
        updateConfirmButtonState()
    }

    private fun handleConfirm() {
        // The condition is checked here as well as through the button's active state, so the
        // action cannot run while unacknowledged or still counting down.
        if (!acknowledged || isWaiting()) {
            return
        }
        val minecraft = Minecraft.getInstance()
        // The parent is set first and then onConfirm goes to Minecraft.execute, so the action is
        // started only after this screen has been replaced.
        minecraft.setScreen(this.parent)
        if (this.onConfirm != null) {
            minecraft.execute(this.onConfirm)
        }
    }

    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        // Only left clicks (button 0) inside the checkbox area toggle it; all other clicks go to
        // normal widget handling.
        if (button == 0 && isInsideCheckbox(mouseX, mouseY)) {
            // During the countdown, a click on the box is consumed but ignored, so nothing
            // underneath receives it.
            if (isWaiting()) {
                return true
            }
            // 仅在阅读理解的复选框上做状态切换
            acknowledged = !acknowledged
            updateConfirmButtonState()
            return true
        }
        return super.mouseClicked(mouseX, mouseY, button)
    }

    override fun tick() {
        super.tick()
        // Polling here is what activates confirm once the countdown ends, since nothing else
        // reacts when the time runs out.
        updateConfirmButtonState()
    }

    private fun isInsideCheckbox(mouseX: Double, mouseY: Double): Boolean {
        val totalWidth = checkboxSize + 6 + checkboxTextWidth
        // The hit height is the larger of the box size and one text line plus 2, so the label
        // stays clickable if the font line is taller than 12.
        val hitHeight = max(checkboxSize, font.lineHeight + 2)
        return mouseX >= checkboxX && mouseX < checkboxX + totalWidth && mouseY >= checkboxY && mouseY < checkboxY + hitHeight
    }

    private fun wrapTip(maxWidth: Int): List<FormattedCharSequence> {
        return DlcTextFormatter.splitMultiline(font, this.tip, maxWidth)
    }

    override fun render(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        DlcScreenCompat.renderBackground(this, guiGraphics, mouseX, mouseY, partialTick)
        // A translucent dark overlay covers the background before the widgets are drawn on top.
        guiGraphics.fill(0, 0, width, height, 0xC0101010.toInt())
        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)

        val remaining = remainingSeconds

        // 右上角剩余秒数
        if (remaining > 0) {
            val remainingText: MutableComponent = Component.translatable("dlc_manager.alarm.remaining", remaining)
            val x = width - font.width(remainingText) - 10
            guiGraphics.drawString(font, remainingText, x, 10, 0xE6E6E6, false)
        }

        val centerX = width / 2
        val titleY = 36
        val styledTitle: MutableComponent = Component.translatable("dlc_manager.alarm.title")
            .withStyle { it.withBold(true).withColor(0xFF5555) }
        val titleScale = 1.25f
        guiGraphics.pose().pushPose()
        // The pose is scaled by 1.25, so the center coordinates are divided by the same factor to
        // land at the unscaled position. For example, a centerX of 427 becomes 342 in scaled
        // space.
        guiGraphics.pose().scale(titleScale, titleScale, 1.0f)
        guiGraphics.drawCenteredString(
            font, styledTitle,
            (centerX / titleScale).roundToInt(),
            (titleY / titleScale).roundToInt(), 0xFF5555
        )
        guiGraphics.pose().popPose()

        val lineHeight = font.lineHeight + 2
        // 计算文本总高度与可用空间，尽量在空闲区域垂直居中
        val tipTotalHeight = if (tipLines.isEmpty()) 0 else tipLines.size * lineHeight - 2
        val tipAreaTop = 72
        val tipAreaBottom = checkboxY - 12
        val tipAreaCenter = (tipAreaTop + tipAreaBottom) / 2
        // The tip block is centered between y 72 and 12 pixels above the checkbox, but never
        // starts above 72.
        var tipY = max(tipAreaTop, tipAreaCenter - tipTotalHeight / 2)
        for (line in tipLines) {
            // Lines that would reach past the area bottom are dropped, so a long tip is cut off
            // rather than overlapping the checkbox.
            if (tipY + font.lineHeight > tipAreaBottom) {
                break
            }
            guiGraphics.drawCenteredString(font, line, centerX, tipY, 0xE6E6E6)
            tipY += lineHeight
        }

        val waiting = remaining > 0
        // The grey of the waiting state takes priority. After the wait, the border is green once
        // acknowledged and light grey otherwise.
        val boxColor = (if (waiting) 0xFF777777 else (if (acknowledged) 0xFF66FF66 else 0xFFB0B0B0)).toInt()
        // The box is drawn as a dark fill followed by four 1-pixel border strips.
        guiGraphics.fill(
            checkboxX,
            checkboxY,
            checkboxX + checkboxSize,
            checkboxY + checkboxSize,
            0xFF111111.toInt()
        )
        guiGraphics.fill(checkboxX, checkboxY, checkboxX + checkboxSize, checkboxY + 1, boxColor)
        guiGraphics.fill(
            checkboxX,
            checkboxY + checkboxSize - 1,
            checkboxX + checkboxSize,
            checkboxY + checkboxSize,
            boxColor
        )
        guiGraphics.fill(checkboxX, checkboxY, checkboxX + 1, checkboxY + checkboxSize, boxColor)
        guiGraphics.fill(
            checkboxX + checkboxSize - 1,
            checkboxY,
            checkboxX + checkboxSize,
            checkboxY + checkboxSize,
            boxColor
        )
        if (acknowledged) {
            // The tick mark is a 6-pixel green square, inset 3 pixels from each side of the
            // 12-pixel box.
            val innerPadding = 3
            guiGraphics.fill(
                checkboxX + innerPadding,
                checkboxY + innerPadding,
                checkboxX + checkboxSize - innerPadding,
                checkboxY + checkboxSize - innerPadding,
                0xFF66FF66.toInt()
            )
        }
        guiGraphics.drawString(
            font, Component.translatable("dlc_manager.alarm.read_ack"),
            checkboxX + checkboxSize + 6, checkboxY + (checkboxSize - font.lineHeight) / 2,
            (if (waiting) 0xA0A0A0 else 0xE6E6E6), false
        )
    }

    /**
     * The value rounds up, so any fraction of a second left still counts as waiting. For example,
     * 2300 ms remaining gives 3, and 200 ms gives 1.
     */
    private val remainingSeconds: Int
        get() {
            if (waitEndMillis <= 0L) {
                return 0
            }
            val remaining = waitEndMillis - System.currentTimeMillis()
            if (remaining <= 0L) {
                return 0
            }
            return ceil(remaining / 1000.0).toInt()
        }

    private fun isWaiting(): Boolean {
        return this.remainingSeconds > 0
    }

    private fun updateConfirmButtonState() {
        confirmButton?.active = acknowledged && !isWaiting()
    }

    /**
     * Closing, for example with Escape, returns to the parent without running onConfirm.
     */
    override fun onClose() {
        Minecraft.getInstance().setScreen(this.parent)
    }
}
