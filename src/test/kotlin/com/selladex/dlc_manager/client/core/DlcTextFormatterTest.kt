/*
 * Checks how DlcTextFormatter.parse turns §, & and &#RRGGBB codes into styled runs, including what
 * happens to a reset, an unknown code or a code at the end of the text.
 */
package com.selladex.dlc_manager.client.core

import net.minecraft.ChatFormatting
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.Style
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DlcTextFormatterTest {
    /**
     * Flattens a component into its text runs, in visit order, each paired with the style it
     * resolves to.
     */
    private fun runs(c: Component): List<Pair<String, Style>> {
        val out = ArrayList<Pair<String, Style>>()
        c.visit({ style, text -> out.add(text to style); true }, Style.EMPTY)
        return out
    }

    @Test
    fun `section, ampersand and hex codes style the text that follows`() {
        // Each code starts a new run: "Green " is green, "Bold" adds bold and keeps the green, and
        // "Orange" takes the hex colour 0xFF8800.
        val r = runs(DlcTextFormatter.parse("&aGreen §lBold&#FF8800Orange"))
        assertEquals(listOf("Green ", "Bold", "Orange"), r.map { it.first })
        assertEquals(ChatFormatting.GREEN.color, r[0].second.color?.value)
        assertTrue(r[1].second.isBold)
        assertEquals(ChatFormatting.GREEN.color, r[1].second.color?.value)
        // A colour code clears the decorations before it.
        assertEquals(0xFF8800, r[2].second.color?.value)
        assertFalse(r[2].second.isBold)
    }

    @Test
    fun `reset drops the base style, and unknown or trailing codes stay as text`() {
        // &r ends the first run and clears even the italic base style; &z is not a code and the
        // final & has nothing after it, so both stay in the text "b&zc&".
        val r = runs(DlcTextFormatter.parse("a&rb&zc&", Style.EMPTY.withItalic(true)))
        assertEquals("a", r[0].first)
        assertTrue(r[0].second.isItalic)
        assertEquals("b&zc&", r[1].first)
        assertFalse(r[1].second.isItalic)
        assertNull(r[1].second.color)
    }
}
