/*
 * Turns Markdown text into one styled Minecraft Component and helps lay it out after wrapping.
 * Text is parsed with CommonMark plus the strikethrough extension. appendBlocks and appendBlock
 * join block nodes with newlines. Inline nodes become styled components, and their plain text runs
 * through DlcTextFormatter.parse, so colour codes still work inside Markdown. Headings and
 * thematic breaks put marker strings in the style's insertion field. Styles stay attached to
 * characters when Font.split wraps the component, so isHrLine, getHeadingScale and getLineHeight
 * can later find those markers on each wrapped line.
 */
package com.selladex.dlc_manager.client.core

import net.minecraft.ChatFormatting
import net.minecraft.client.gui.Font
import net.minecraft.network.chat.ClickEvent
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.MutableComponent
import net.minecraft.network.chat.Style
import net.minecraft.util.FormattedCharSequence
import org.commonmark.ext.gfm.strikethrough.Strikethrough
import org.commonmark.ext.gfm.strikethrough.StrikethroughExtension
import org.commonmark.node.BlockQuote
import org.commonmark.node.BulletList
import org.commonmark.node.Code
import org.commonmark.node.Emphasis
import org.commonmark.node.FencedCodeBlock
import org.commonmark.node.HardLineBreak
import org.commonmark.node.Heading
import org.commonmark.node.IndentedCodeBlock
import org.commonmark.node.Link
import org.commonmark.node.ListItem
import org.commonmark.node.Node
import org.commonmark.node.OrderedList
import org.commonmark.node.Paragraph
import org.commonmark.node.SoftLineBreak
import org.commonmark.node.StrongEmphasis
import org.commonmark.node.Text
import org.commonmark.node.ThematicBreak
import org.commonmark.parser.Parser
import kotlin.math.max
import kotlin.math.min

object DlcMarkdownRenderer {
    /**
     * Built once and shared by every call, with only the strikethrough extension added, so
     * ~~text~~ produces Strikethrough nodes.
     */
    private val MARKDOWN_PARSER = Parser.builder()
        .extensions(listOf(StrikethroughExtension.create()))
        .build()

    /**
     * Written into Style.insertion of heading text, followed by the level; for example, a level 2
     * heading gets this prefix plus "2", which extractHeadingLevel reads back.
     */
    private const val HEADING_MARKER = "__dlc_heading__:"
    /**
     * Insertion value on the single space that stands for a horizontal rule; isHrLine looks for
     * exactly this string.
     */
    private const val HR_MARKER = "__dlc_hr__"

    @JvmStatic
    fun wrapMarkdown(font: Font?, text: String?, maxWidth: Int): List<FormattedCharSequence> {
        // A missing font or blank text gives an empty list rather than one empty line.
        if (font == null || text.isNullOrBlank()) {
            return listOf()
        }

        val markdown = renderMarkdownComponent(text)
        // Width is clamped to at least 1, so Font.split always gets a positive width, even when
        // maxWidth is 0 or negative.
        return font.split(markdown, max(1, maxWidth))
    }

    @JvmStatic
    fun renderMarkdownComponent(text: String?): Component {
        if (text.isNullOrBlank()) {
            return Component.empty()
        }

        return renderMarkdown(text)
    }

    @JvmStatic
    fun isHrLine(line: FormattedCharSequence?): Boolean {
        if (line == null) return false

        var marker: String? = null
        // Stops the walk at the first character carrying the rule marker; a rule line is the one
        // styled space built in appendBlock.
        line.accept { _, style, _ ->
            if (style == null) return@accept true
            if (HR_MARKER == style.insertion) {
                marker = style.insertion
                return@accept false
            }
            true
        }

        return marker != null
    }

    @JvmStatic
    fun getHeadingScale(font: Font?, line: FormattedCharSequence?, markdownWidth: Int): Float {
        if (font == null || line == null) {
            return 1.0f
        }

        // Zero means no character in the line carries a heading marker.
        val headingLevel = extractHeadingLevel(line)
        if (headingLevel <= 0) {
            return 1.0f
        }

        val desired = headingScaleForLevel(headingLevel)
        val baseWidth = font.width(line)
        if (baseWidth <= 0 || markdownWidth <= 0) {
            return desired
        }

        // Shrinks the heading so its scaled width still fits; for example, level 1 wants 1.35, but
        // a 200-wide line in a 240-wide area gets 240/200 = 1.2, while in a 300-wide area it keeps
        // 1.35.
        val maxScale = markdownWidth.toFloat() / baseWidth.toFloat()
        return min(desired, maxScale)
    }

    @JvmStatic
    fun getLineHeight(font: Font?, line: FormattedCharSequence?, lineStep: Int, markdownWidth: Int): Int {
        val scale = getHeadingScale(font, line, markdownWidth)
        // Adds the heading's extra height to the normal step; with lineStep 9 and scale 1.35 this
        // is 9 + round(3.15) = 12, and non-heading lines stay at 9.
        return lineStep + Math.round(lineStep * (scale - 1f))
    }

    private fun renderMarkdown(text: String): Component {
        val document = MARKDOWN_PARSER.parse(text)
        // The root is an empty literal, so every block is appended to it as a sibling and keeps
        // its own style.
        val out = Component.literal("")
        appendBlocks(out, document)
        return out
    }

    private fun appendBlocks(out: MutableComponent, parent: Node) {
        // Blocks are separated by exactly one newline, with none before the first or after the
        // last, so consecutive paragraphs have no blank line between them.
        var first = true
        var child = parent.firstChild
        while (child != null) {
            if (!first) {
                out.append(Component.literal("\n"))
            }
            appendBlock(out, child)
            first = false
            child = child.next
        }
    }

    private fun appendBlock(out: MutableComponent, node: Node) {
        when (node) {
            is Paragraph -> {
                out.append(renderInlineChildren(node, Style.EMPTY))
            }

            is Heading -> {
                val headingStyle = Style.EMPTY
                    .withBold(true)
                    .withInsertion(HEADING_MARKER + node.level)
                out.append(renderInlineChildren(node, headingStyle))
            }

            is BlockQuote -> {
                // The prefix is added once, before the whole quote; its child blocks are rendered
                // as blocks, one line apart.
                out.append(Component.literal("> ").withStyle(ChatFormatting.GRAY))
                appendBlocks(out, node)
            }

            is ThematicBreak -> {
                // A lone space gives the rule's line a character to carry the marker through
                // wrapping.
                out.append(
                    Component.literal(" ")
                        .withStyle(
                            Style.EMPTY
                                .withInsertion(HR_MARKER)
                                .withColor(ChatFormatting.DARK_GRAY)
                        )
                )
            }

            is BulletList -> {
                // Only ListItem children are rendered; each gets a bullet and, after the first,
                // starts on its own line.
                var itemChild = node.firstChild
                var first = true
                while (itemChild != null) {
                    if (itemChild is ListItem) {
                        if (!first) {
                            out.append(Component.literal("\n"))
                        }
                        out.append(Component.literal("• "))
                        appendListItem(out, itemChild)
                        first = false
                    }
                    itemChild = itemChild.next
                }
            }

            is OrderedList -> {
                // Numbering starts at the list's own start number, so a list written from 3
                // renders "3. ", "4. " and so on; non-item children do not advance it.
                var index = node.startNumber
                var itemChild = node.firstChild
                var first = true
                while (itemChild != null) {
                    if (itemChild is ListItem) {
                        if (!first) {
                            out.append(Component.literal("\n"))
                        }
                        out.append(Component.literal("$index. "))
                        appendListItem(out, itemChild)
                        index++
                        first = false
                    }
                    itemChild = itemChild.next
                }
            }

            // Code blocks hold their text as a literal, ending in a newline, with no children.
            is FencedCodeBlock -> {
                // The literal is not passed through DlcTextFormatter, so '&' and '§' codes inside
                // code stay as typed; only trailing newlines are trimmed.
                out.append(Component.literal(node.literal.trimEnd('\n')).withStyle(ChatFormatting.GRAY))
            }

            is IndentedCodeBlock -> {
                out.append(Component.literal(node.literal.trimEnd('\n')).withStyle(ChatFormatting.GRAY))
            }

            else -> {
                // Any other block type falls back to its inline children with no extra style.
                out.append(renderInlineChildren(node, Style.EMPTY))
            }
        }
    }

    /**
     * Paragraphs in an item render inline, so the text follows the bullet or number directly.
     * Nested blocks such as sub-lists go through appendBlock and start on a new line with no extra
     * indent.
     */
    private fun appendListItem(out: MutableComponent, item: Node) {
        var child = item.firstChild
        var first = true
        while (child != null) {
            if (!first) {
                out.append(Component.literal("\n"))
            }
            if (child is Paragraph) {
                out.append(renderInlineChildren(child, Style.EMPTY))
            } else {
                appendBlock(out, child)
            }
            first = false
            child = child.next
        }
    }

    private fun renderInlineChildren(parent: Node, style: Style): MutableComponent {
        val out = Component.literal("")
        var child = parent.firstChild
        while (child != null) {
            out.append(renderInline(child, style))
            child = child.next
        }
        return out
    }

    /**
     * Style builds up down the tree: emphasis nested inside a link keeps the underline, colour and
     * click event and adds italic or bold on top.
     */
    private fun renderInline(node: Node, style: Style): Component {
        return when (node) {
            is Text -> renderTextWithFormatting(node.literal, style)
            is Emphasis -> renderInlineChildren(node, style.withItalic(true))
            is StrongEmphasis -> renderInlineChildren(node, style.withBold(true))
            is org.commonmark.ext.gfm.strikethrough.Strikethrough -> renderInlineChildren(node, style.withStrikethrough(true))
            is Link -> {
                val linkStyle = style
                    .withUnderlined(true)
                    .withColor(0x4EA1FF)
                    .withClickEvent(ClickEvent(ClickEvent.Action.OPEN_URL, node.destination))
                renderInlineChildren(node, linkStyle)
            }

            is Code -> {
                // Inline code skips DlcTextFormatter and forces italic off, so it stays gray and
                // upright even inside emphasis.
                val codeStyle = style
                    .withColor(ChatFormatting.GRAY)
                    .withItalic(false)
                Component.literal(node.literal).withStyle(codeStyle)
            }

            is SoftLineBreak,
            is HardLineBreak -> Component.literal("\n").withStyle(style)

            else -> renderInlineChildren(node, style)
        }
    }

    // Each "++" toggles underlining for the text that follows it.
    private fun renderTextWithFormatting(text: String, style: Style): Component {
        if (text.isEmpty()) return Component.empty()

        val marker = "++"
        var index = text.indexOf(marker)
        if (index < 0) {
            // With no marker, the whole text goes straight to DlcTextFormatter with the given
            // style.
            return DlcTextFormatter.parse(text, style)
        }

        val out = Component.literal("")
        var cursor = 0
        var underlineOpen = false

        // For example, "a++b++c" gives "a" plain, "b" underlined and "c" plain. "a++b" leaves
        // underline open, so "b" is underlined to the end of this Text node. The toggle never
        // carries into the next Text node.
        while (index >= 0) {
            val segment = text.substring(cursor, index)
            // Empty segments, as in text starting with "++" or in "++++", are skipped but still
            // flip the toggle.
            if (segment.isNotEmpty()) {
                val segmentStyle = if (underlineOpen) style.withUnderlined(true) else style
                out.append(DlcTextFormatter.parse(segment, segmentStyle))
            }

            underlineOpen = !underlineOpen
            cursor = index + marker.length
            index = text.indexOf(marker, cursor)
        }

        val tail = text.substring(cursor)
        if (tail.isNotEmpty()) {
            val tailStyle = if (underlineOpen) style.withUnderlined(true) else style
            out.append(DlcTextFormatter.parse(tail, tailStyle))
        }

        return out
    }

    private fun extractHeadingLevel(line: FormattedCharSequence): Int {
        var level = 0
        // The first heading-marked character decides the level; a suffix that is not a number
        // counts as level 1.
        line.accept { _, style, _ ->
            if (style == null) return@accept true

            val marker = style.insertion
            if (marker == null || !marker.startsWith(HEADING_MARKER)) {
                return@accept true
            }

            level = try {
                marker.substring(HEADING_MARKER.length).toInt()
            } catch (_: NumberFormatException) {
                1
            }
            false
        }
        return level
    }

    /**
     * Only levels 1 to 3 are enlarged; every other level stays at normal size.
     */
    private fun headingScaleForLevel(level: Int): Float {
        return when (level) {
            1 -> 1.35f
            2 -> 1.20f
            3 -> 1.10f
            else -> 1.0f
        }
    }
}
