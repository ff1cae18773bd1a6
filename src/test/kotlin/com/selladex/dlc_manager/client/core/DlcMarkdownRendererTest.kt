/*
 * Renders small Markdown samples and checks the resulting plain text, the style of each text run,
 * the wrapped lines and the heading scale.
 */
package com.selladex.dlc_manager.client.core

import net.minecraft.client.gui.Font
import net.minecraft.network.chat.ClickEvent
import net.minecraft.network.chat.Style
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DlcMarkdownRendererTest {
    @Test
    fun `heading, list, link and strikethrough become styled lines`() {
        val md = "# Title\n\n- one\n- two\n\n[site](http://127.0.0.1/) ~~gone~~\n\n---"
        val component = DlcMarkdownRenderer.renderMarkdownComponent(md)
        // The Markdown markers are dropped: the heading loses its #, list items gain bullets,
        // blank lines disappear and the horizontal rule becomes a single space.
        assertEquals("Title\n• one\n• two\nsite gone\n ", component.string)

        val styles = HashMap<String, Style>()
        // Styles are recorded by run text, so a text that occurred twice would keep only its last
        // style.
        component.visit({ style, text -> styles[text] = style; true }, Style.EMPTY)
        assertTrue(styles.getValue("Title").isBold)
        val link = styles.getValue("site")
        assertEquals(ClickEvent.Action.OPEN_URL, link.clickEvent?.action)
        assertEquals("http://127.0.0.1/", link.clickEvent?.value)
        assertTrue(link.isUnderlined)
        assertTrue(styles.getValue("gone").isStrikethrough)

        val font = Font()
        val lines = DlcMarkdownRenderer.wrapMarkdown(font, md, 300)
        // At width 300 nothing wraps, so the five lines match the five lines of the string above.
        assertEquals(5, lines.size)
        // Only the heading line is scaled to 1.35; the list line after it stays at 1.0.
        assertEquals(1.35f, DlcMarkdownRenderer.getHeadingScale(font, lines[0], 300))
        assertEquals(1.0f, DlcMarkdownRenderer.getHeadingScale(font, lines[1], 300))
        assertTrue(DlcMarkdownRenderer.isHrLine(lines[4]))
    }

    @Test
    fun `fenced and indented code blocks keep their text`() {
        val md = "```\nval x = 1\n```\n\n    indented"
        // The fences and the four-space indent are removed, leaving only the code text with no
        // blank line between the blocks.
        assertEquals("val x = 1\nindented", DlcMarkdownRenderer.renderMarkdownComponent(md).string)
    }
}
