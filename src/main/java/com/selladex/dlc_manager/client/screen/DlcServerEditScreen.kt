/*
 * Shows a modal form that creates a new DlcServerEntry or edits an existing one, with stacked
 * name, host, port and password boxes and Save and Cancel buttons. init builds and prefills the
 * boxes and buttons, and render draws the title and labels and re-checks the Save button every
 * frame. Save copies the trimmed values into the entry, hands it to onSave and returns to the
 * parent screen. The widget fields stay null until init runs, and the key and character handlers
 * use !! on them, so input must not arrive before init.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.server.DlcServerEntry
import com.selladex.dlc_manager.core.DlcConfig
import java.util.function.Consumer
import kotlin.math.min
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

class DlcServerEditScreen(
    private val parent: Screen?,
    private val editing: DlcServerEntry?,
    private val onSave: Consumer<DlcServerEntry>?
) : Screen(Component.translatable("dlc_manager.server.edit_title")) {
    private var nameField: EditBox? = null
    private var hostField: EditBox? = null
    private var portField: EditBox? = null
    private var passwordField: EditBox? = null
    private var saveButton: Button? = null
    private var cancelButton: Button? = null

    override fun init() {
        // Width is capped at 260 and shrinks on narrow screens to leave 20 px on each side, e.g. a
        // width of 200 gives boxes 160 wide.
        val fieldWidth = min(260, width - 40)
        val fieldHeight = 18
        val centerX = this.width / 2
        val startY = this.height / 2 - 60
        val gap = 22

        nameField = EditBox(this.font, centerX - fieldWidth / 2, startY, fieldWidth, fieldHeight, Component.empty())
        hostField = EditBox(this.font, centerX - fieldWidth / 2, startY + gap, fieldWidth, fieldHeight, Component.empty())
        portField = EditBox(this.font, centerX - fieldWidth / 2, startY + gap * 2, fieldWidth, fieldHeight, Component.empty())
        passwordField = EditBox(this.font, centerX - fieldWidth / 2, startY + gap * 3, fieldWidth, fieldHeight, Component.empty())

        hostField!!.setMaxLength(255)

        if (editing != null) {
            if (editing.name != null) nameField!!.value = editing.name
            if (editing.host != null) hostField!!.value = editing.host
            // A port of zero or below leaves the box empty instead of showing the number.
            if (editing.port > 0) portField!!.value = editing.port.toString()
            if (editing.password != null) passwordField!!.value = editing.password
        } else {
            // New entries start with the configured server port.
            portField!!.value = DlcConfig.getServerPort().toString()
        }

        addRenderableWidget(nameField!!)
        addRenderableWidget(hostField!!)
        addRenderableWidget(portField!!)
        addRenderableWidget(passwordField!!)

        val buttonWidth = 90
        val buttonHeight = 20
        val buttonY = this.height / 2 + 40
        // The two buttons sit either side of the centre with a 12 px gap: Save spans centerX-96 to
        // centerX-6, and Cancel spans centerX+6 to centerX+96.
        val save = Button.builder(Component.translatable("dlc_manager.server.save")) { handleSave() }
            .bounds(centerX - buttonWidth - 6, buttonY, buttonWidth, buttonHeight)
            .build()
        val cancel = Button.builder(Component.translatable("gui.cancel")) {
            Minecraft.getInstance().setScreen(parent)
        }.bounds(centerX + 6, buttonY, buttonWidth, buttonHeight).build()
        this.saveButton = save
        this.cancelButton = cancel
        addRenderableWidget(save)
        addRenderableWidget(cancel)

        updateSaveButtonState()
    }

    override fun render(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick)
        val centerX = this.width / 2
        guiGraphics.drawCenteredString(this.font, this.title, centerX, this.height / 2 - 90, 0xFFFFFF)

        drawFieldLabel(guiGraphics, "dlc_manager.server.name", nameField)
        drawFieldLabel(guiGraphics, "dlc_manager.server.host", hostField)
        drawFieldLabel(guiGraphics, "dlc_manager.server.port", portField)
        drawFieldLabel(guiGraphics, "dlc_manager.server.password", passwordField)

        // Checked every frame because no change listener is attached to the host box.
        updateSaveButtonState()
        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)
    }

    /**
     * Escape returns to the parent screen, as Cancel does.
     */
    override fun onClose() {
        Minecraft.getInstance().setScreen(parent)
    }

    /**
     * The key goes to each box in turn, and the first box that consumes it ends the search before
     * the screen's default handling.
     */
    override fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        if (nameField!!.keyPressed(keyCode, scanCode, modifiers)) return true
        if (hostField!!.keyPressed(keyCode, scanCode, modifiers)) return true
        if (portField!!.keyPressed(keyCode, scanCode, modifiers)) return true
        if (passwordField!!.keyPressed(keyCode, scanCode, modifiers)) return true
        return super.keyPressed(keyCode, scanCode, modifiers)
    }

    override fun charTyped(codePoint: Char, modifiers: Int): Boolean {
        if (nameField!!.charTyped(codePoint, modifiers)) return true
        if (hostField!!.charTyped(codePoint, modifiers)) return true
        if (portField!!.charTyped(codePoint, modifiers)) return true
        if (passwordField!!.charTyped(codePoint, modifiers)) return true
        return super.charTyped(codePoint, modifiers)
    }

    private fun drawFieldLabel(guiGraphics: GuiGraphics, key: String, field: EditBox?) {
        if (field == null) return
        val labelWidth = this.font.width(Component.translatable(key))
        // The label sits 8 px left of its box but is clamped to x = 8. With a box at x 30 and a
        // label 40 wide, x would be -18, so it becomes 8 and overlaps the box.
        var x = field.x - labelWidth - 8
        if (x < 8) x = 8
        // Centres the text vertically with integer division, e.g. (18 - 9) / 2 = 4.
        val y = field.y + (field.height - this.font.lineHeight) / 2
        guiGraphics.drawString(this.font, Component.translatable(key), x, y, 0xC8C8C8, false)
    }

    private fun updateSaveButtonState() {
        val button: Button = saveButton ?: return
        // Save is enabled only when the host box holds non-blank text; a missing box counts as
        // blank.
        button.active = hostField?.value?.isNotBlank() == true
    }

    private fun handleSave() {
        // When editing, the existing entry is changed in place, and onSave receives that same
        // instance.
        val entry = editing ?: DlcServerEntry()
        entry.name = nameField!!.value.trim()
        entry.host = hostField!!.value.trim()
        entry.password = passwordField!!.value.trim()
        entry.useTcp = true
        // Falls back to the configured port when the field isn't a valid number
        var port = DlcConfig.getServerPort()
        try {
            // Any integer that parses is kept as is, including zero or negative values; only
            // non-numeric text falls back.
            port = portField!!.value.trim().toInt()
        } catch (_: NumberFormatException) {
        }
        entry.port = port
        // The screen returns to the parent even when no onSave callback was given.
        onSave?.accept(entry)
        Minecraft.getInstance().setScreen(parent)
    }
}
