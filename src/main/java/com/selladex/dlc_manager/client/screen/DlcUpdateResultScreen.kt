/*
 * Shows the result of an update as a title, the message wrapped to the screen width in green on
 * success or red on failure, and a restart hint on success only. init chooses the buttons from the
 * same success flag: success gives a pair that either stops the client or returns to the parent,
 * and failure gives a single back button. render draws the background first, then the text, then
 * the widgets last through DlcScreenCompat.
 */
package com.selladex.dlc_manager.client.screen

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

class DlcUpdateResultScreen(
    private val parent: Screen?,
    private val success: Boolean,
    private val message: Component,
) : Screen(Component.translatable("dlc_manager.update.title")) {

    override fun init() {
        val buttonWidth = 120
        val buttonHeight = 20
        // Buttons sit 40 px above the bottom edge. On a 400-wide screen the success pair lands at
        // x 74 and 206, leaving a 12 px gap around the centre.
        val y = height - 40

        if (success) {
            addRenderableWidget(
                Button.builder(Component.translatable("dlc_manager.restart_now")) {
                    Minecraft.getInstance().stop()
                }.bounds(width / 2 - buttonWidth - 6, y, buttonWidth, buttonHeight).build()
            )
            addRenderableWidget(
                Button.builder(Component.translatable("dlc_manager.restart_later")) {
                    // Only a DlcUpdateManagerScreen parent is refreshed before it is shown again.
                    // Any other parent, null included, goes to setScreen unchanged.
                    if (parent is DlcUpdateManagerScreen) {
                        parent.refreshData()
                    }
                    Minecraft.getInstance().setScreen(parent)
                }.bounds(width / 2 + 6, y, buttonWidth, buttonHeight).build()
            )
        } else {
            addRenderableWidget(
                Button.builder(Component.translatable("gui.back")) {
                    Minecraft.getInstance().setScreen(parent)
                }.bounds(width / 2 - buttonWidth / 2, y, buttonWidth, buttonHeight).build()
            )
        }
    }

    override fun render(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick)

        val centerX = width / 2
        var y = 40

        val titleX = (width - font.width(title)) / 2
        guiGraphics.drawString(font, title, titleX, y, 0xFFFFFF, false)
        y += 20

        val color = if (success) 0x9BE17A else 0xFF6B6B
        // Each wrapped line advances y by 10 from 60, so a three-line message ends at y 90.
        val lines = font.split(message, width - 40)
        for (line in lines) {
            guiGraphics.drawCenteredString(font, line, centerX, y, color)
            y += 10
        }

        if (success) {
            y += 14
            guiGraphics.drawCenteredString(
                font,
                Component.translatable("dlc_manager.update.restart"),
                centerX, y, 0xC8C8C8,
            )
        }

        // Widgets are drawn after the text, so the buttons paint over any text that reaches them.
        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)
    }
}
