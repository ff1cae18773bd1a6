/*
 * Edits a deep copy of a settings object, so nothing reaches the source until the screen closes
 * and hands the copy to saver. init builds widgets only for the rows in the scroll window, and
 * render draws the matching labels. Scrolling first copies the typed text back into the copy and
 * then rebuilds the widgets. The one-argument constructor ties the screen to the client config by
 * converting DlcConfig.Settings to JSON and back with Gson.
 */
package com.selladex.dlc_manager.client.screen

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.selladex.dlc_manager.core.DlcConfig
import kotlin.math.max
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

/**
 * The settings editor: one row per setting, a toggle for a yes/no setting and a field for the
 * others, saved when the screen closes. The mod list opens it for the client's [DlcConfig]; the
 * server manager reuses it for a server's settings.
 */
open class DlcConfigScreen protected constructor(
    private val parent: Screen?,
    title: Component,
    private val saver: (JsonObject) -> Unit,
    settings: JsonObject?
) : DlcScreenCompat.MouseScroll(title) {
    /**
     * Saving turns the edited JSON back into Settings, replaces the live config and then writes it
     * out, in that order.
     */
    constructor(parent: Screen?) : this(parent, Component.translatable("dlc_manager.config.title"), { json ->
        DlcConfig.replace(GSON.fromJson(json, DlcConfig.Settings::class.java))
        DlcConfig.save()
    }, GSON.toJsonTree(DlcConfig.settings()).asJsonObject)

    /**
     * Null means there is nothing to edit. init then adds no widgets, not even Done, and render
     * shows the loading text.
     */
    protected var values: JsonObject? = settings?.deepCopy()
    private val fields = LinkedHashMap<String, EditBox>()
    private var scroll = 0

    /**
     * Rows are 22 pixels apart, with 60 pixels kept for the title and Done. For example, a height
     * of 240 gives 8 rows, and there is never fewer than 1.
     */
    private fun visibleRows(): Int = max(1, (height - 60) / 22)

    override fun init() {
        fields.clear()
        val current = values ?: return
        val keys = current.keySet().toList()
        // Clamps scroll so the last window stays full. For example, 10 keys and 8 visible rows
        // allow a scroll of 0 to 2.
        scroll = scroll.coerceIn(0, max(0, keys.size - visibleRows()))
        keys.drop(scroll).take(visibleRows()).forEachIndexed { i, key ->
            val y = 28 + i * 22
            val value = current.get(key)
            if (value.isJsonPrimitive && value.asJsonPrimitive.isBoolean) {
                addRenderableWidget(Button.builder(onOff(value.asBoolean)) { b ->
                    val next = !current.get(key).asBoolean
                    current.addProperty(key, next)
                    b.message = onOff(next)
                }.bounds(width / 2 + 10, y, 150, 20).build())
            } else {
                val box = EditBox(font, width / 2 + 10, y, 150, 20, Component.translatable("dlc_manager.config.$key"))
                box.setMaxLength(512)
                // A JSON null shows as empty text, and readFields later stores it as an empty
                // string.
                box.value = if (value.isJsonNull) "" else value.asString
                fields[key] = addRenderableWidget(box)
            }
        }
        addRenderableWidget(Button.builder(Component.translatable("gui.done")) { onClose() }.bounds(width / 2 - 75, height - 26, 150, 20).build())
    }

    private fun onOff(on: Boolean): Component = Component.translatable(if (on) "dlc_manager.toggle.on" else "dlc_manager.toggle.off")

    /**
     * Takes the typed values of the fields on screen; a number setting keeps its old value when
     * the text is not a number.
     */
    private fun readFields() {
        val current = values ?: return
        for ((key, box) in fields) {
            val old = current.get(key)
            if (old.isJsonPrimitive && old.asJsonPrimitive.isNumber) {
                // Only whole numbers parse, so a decimal or blank text leaves the old number in
                // place.
                box.value.trim().toIntOrNull()?.let { current.add(key, JsonPrimitive(it)) }
            } else {
                current.addProperty(key, box.value.trim())
            }
        }
    }

    override fun render(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick)
        guiGraphics.drawCenteredString(font, title, width / 2, 8, 0xFFFFFF)
        val keys = values?.keySet()?.toList() ?: run {
            guiGraphics.drawCenteredString(font, Component.translatable("dlc_manager.config.loading"), width / 2, height / 2, 0xC8C8C8)
            emptyList()
        }
        keys.drop(scroll).take(visibleRows()).forEachIndexed { i, key ->
            guiGraphics.drawString(font, Component.translatable("dlc_manager.config.$key"), 20, 34 + i * 22, 0xE6E6E6, false)
        }
        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)
    }

    override fun handleCompatibleMouseScrolled(mouseX: Double, mouseY: Double, deltaY: Double): Boolean {
        readFields()
        // Any upward scroll moves one row up and any downward scroll one row down. The upper bound
        // is applied later in init.
        scroll = max(0, scroll + if (deltaY > 0) -1 else 1)
        clearWidgets()
        init()
        return true
    }

    override fun onClose() {
        readFields()
        values?.let(saver)
        Minecraft.getInstance().setScreen(parent)
    }

    companion object {
        private val GSON = Gson()
    }
}
