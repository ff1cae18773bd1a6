/*
 * Text field whose cursor setter writes the clamped position straight into EditBox's private int
 * cursor field, which is found once by reflection under several candidate names. When no candidate
 * matches, or the write is refused, it falls back to the inherited setter.
 */
package com.selladex.dlc_manager.client.screen

import fi.dy.masa.malilib.gui.GuiTextFieldGeneric
import java.lang.reflect.Field
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.components.EditBox
import net.minecraft.util.Mth

class DlcSafeTextField(
    x: Int,
    y: Int,
    width: Int,
    height: Int,
    textRenderer: Font
) : GuiTextFieldGeneric(x, y, width, height, textRenderer) {

    override fun setCursorPosition(position: Int) {
        val field = CURSOR_POS_FIELD
        if (field == null) {
            super.setCursorPosition(position)
            return
        }

        try {
            // Clamps to 0..value.length: for a 5-character value, position 9 stores 5 and position
            // -2 stores 0.
            field.setInt(this, Mth.clamp(position, 0, value.length))
        } catch (_: IllegalAccessException) {
            super.setCursorPosition(position)
        }
    }

    companion object {
        // Cursor position field of EditBox under the different mapping names
        private val CURSOR_POS_FIELD: Field? = findIntField("cursorPos", "field_2108", "f_94093_", "A")

        private fun findIntField(vararg names: String): Field? {
            for (name in names) {
                try {
                    val field = EditBox::class.java.getDeclaredField(name)
                    // A field with a matching name but another type is skipped, and the next name
                    // is tried.
                    if (field.type == Int::class.javaPrimitiveType) {
                        field.isAccessible = true
                        return field
                    }
                } catch (_: NoSuchFieldException) {
                }
            }
            return null
        }
    }
}
