/*
 * Parses Minecraft-style formatting codes, introduced by '§' or '&', into styled Components, and
 * wraps multi-line text to a width. parse walks the string once, buffering plain characters. Each
 * time a code changes the colour or decoration state, it flushes the buffer through appendCurrent,
 * so every run of text becomes its own component. DlcMarkdownRenderer calls parse with a base
 * style for each Markdown text run, and splitMultiline calls it once per source line.
 */
package com.selladex.dlc_manager.client.core

import net.minecraft.ChatFormatting
import net.minecraft.client.gui.Font
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.MutableComponent
import net.minecraft.network.chat.Style
import net.minecraft.network.chat.TextColor
import net.minecraft.util.FormattedCharSequence

object DlcTextFormatter {
    @JvmStatic
    fun parse(text: String?): Component {
        return parse(text, Style.EMPTY)
    }

    @JvmStatic
    fun parse(text: String?, baseStyle: Style): Component {
        // Null or empty text gives an empty component; whitespace-only text is still parsed.
        if (text.isNullOrEmpty()) {
            return Component.empty()
        }

        val out = Component.literal("")
        val current = StringBuilder()

        // Formatting state for the text being buffered: a colour, decorations turned on by codes,
        // and whether baseStyle still applies, which only a reset turns off.
        var currentColor: TextColor? = null
        var extraBold = false
        var extraItalic = false
        var extraUnderline = false
        var extraStrikethrough = false
        var extraObfuscated = false
        var inheritBaseStyle = true

        var i = 0
        while (i < text.length) {
            val ch = text[i]
            // A code needs a following character, so a trailing '&' or '§' is kept as ordinary
            // text, as is one followed by an unknown code.
            if ((ch == '§' || ch == '&') && i + 1 < text.length) {
                val code = text[i + 1]

                // The hex form is the marker, '#' and six hex digits, 8 characters in all, with i
                // + 7 the index of the last digit. Like a named colour, it clears bold, italic and
                // the other decorations.
                if (code == '#' && i + 7 < text.length && isHexColor(text, i + 2)) {
                    appendCurrent(
                        out,
                        current,
                        baseStyle,
                        inheritBaseStyle,
                        currentColor,
                        extraBold,
                        extraItalic,
                        extraUnderline,
                        extraStrikethrough,
                        extraObfuscated
                    )

                    val hex = text.substring(i + 2, i + 8)
                    currentColor = TextColor.fromRgb(hex.toInt(16))
                    extraBold = false
                    extraItalic = false
                    extraUnderline = false
                    extraStrikethrough = false
                    extraObfuscated = false
                    i += 8
                    continue
                }

                // Codes are case-insensitive, so "&L" and "&l" both mean bold.
                val format = ChatFormatting.getByCode(code.lowercaseChar())
                if (format != null) {
                    appendCurrent(
                        out,
                        current,
                        baseStyle,
                        inheritBaseStyle,
                        currentColor,
                        extraBold,
                        extraItalic,
                        extraUnderline,
                        extraStrikethrough,
                        extraObfuscated
                    )

                    // Reset drops the base style for the rest of this string, so later text loses
                    // any bold, click event or underline passed in by the renderer.
                    if (format == ChatFormatting.RESET) {
                        inheritBaseStyle = false
                        currentColor = null
                        extraBold = false
                        extraItalic = false
                        extraUnderline = false
                        extraStrikethrough = false
                        extraObfuscated = false
                    } else if (format.isColor) {
                        val rgb = format.color
                        currentColor = rgb?.let { TextColor.fromRgb(it) }
                        extraBold = false
                        extraItalic = false
                        extraUnderline = false
                        extraStrikethrough = false
                        extraObfuscated = false
                    } else {
                        when (format) {
                            ChatFormatting.BOLD -> extraBold = true
                            ChatFormatting.ITALIC -> extraItalic = true
                            ChatFormatting.UNDERLINE -> extraUnderline = true
                            ChatFormatting.STRIKETHROUGH -> extraStrikethrough = true
                            ChatFormatting.OBFUSCATED -> extraObfuscated = true
                            else -> {
                            }
                        }
                    }

                    i += 2
                    continue
                }
            }

            current.append(ch)
            i++
        }

        // Flushes whatever text follows the last code.
        appendCurrent(
            out,
            current,
            baseStyle,
            inheritBaseStyle,
            currentColor,
            extraBold,
            extraItalic,
            extraUnderline,
            extraStrikethrough,
            extraObfuscated
        )
        return out
    }

    @JvmStatic
    fun splitMultiline(font: Font?, text: String?, maxWidth: Int): List<FormattedCharSequence> {
        val lines: MutableList<FormattedCharSequence> = ArrayList()
        if (font == null || text.isNullOrBlank()) {
            return lines
        }

        val effectiveWidth = maxOf(1, maxWidth)
        // \R matches any line-break sequence, and each line is parsed on its own, so formatting
        // codes never carry from one line to the next.
        val parts = text.split(Regex("\\R"))
        for (part in parts) {
            // Empty lines become blank wrapped lines, so vertical gaps are kept.
            if (part.isEmpty()) {
                lines.add(FormattedCharSequence.EMPTY)
                continue
            }

            lines.addAll(font.split(parse(part), effectiveWidth))
        }
        return lines
    }

    private fun isHexColor(text: String, start: Int): Boolean {
        if (start + 6 > text.length) {
            return false
        }

        for (k in start until start + 6) {
            val ch = text[k]
            val validNumber = ch in '0'..'9'
            val validLower = ch in 'a'..'f'
            val validUpper = ch in 'A'..'F'
            if (!validNumber && !validLower && !validUpper) {
                return false
            }
        }
        return true
    }

    private fun appendCurrent(
        out: MutableComponent,
        current: StringBuilder,
        baseStyle: Style,
        inheritBaseStyle: Boolean,
        currentColor: TextColor?,
        extraBold: Boolean,
        extraItalic: Boolean,
        extraUnderline: Boolean,
        extraStrikethrough: Boolean,
        extraObfuscated: Boolean
    ) {
        // Returning on an empty buffer means back-to-back codes produce no empty components.
        if (current.isEmpty()) {
            return
        }

        // Layers the base or empty style first, then the colour, then each decoration. Decorations
        // only ever switch on, so a bold base style stays bold.
        var style = if (inheritBaseStyle) baseStyle else Style.EMPTY
        if (currentColor != null) {
            style = style.withColor(currentColor)
        }
        if (extraBold) {
            style = style.withBold(true)
        }
        if (extraItalic) {
            style = style.withItalic(true)
        }
        if (extraUnderline) {
            style = style.withUnderlined(true)
        }
        if (extraStrikethrough) {
            style = style.withStrikethrough(true)
        }
        if (extraObfuscated) {
            style = style.withObfuscated(true)
        }

        out.append(Component.literal(current.toString()).withStyle(style))
        // Clearing the buffer lets parse keep reusing it for the next run.
        current.setLength(0)
    }
}
