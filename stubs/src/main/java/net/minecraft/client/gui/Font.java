// Stand-in for Minecraft's Font: fixed metrics (6 px a character, 9 px a line) and word wrapping.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;
    private final Splitter splitter = new Splitter();

    /** Legacy "§x" codes in a plain string take no room. */
    public int width(String text) {
        if (text == null) return 0;
        String shown = text.replaceAll("\u00a7.", "");
        return shown.codePointCount(0, shown.length()) * CHAR_WIDTH;
    }

    public int width(FormattedText text) {
        String s = text.getString();
        return s.codePointCount(0, s.length()) * CHAR_WIDTH;
    }

    public int width(FormattedCharSequence seq) {
        String s = FormattedCharSequence.plain(seq);
        return s.codePointCount(0, s.length()) * CHAR_WIDTH;
    }

    /**
     * Cuts by character count, maxWidth / 6 (20 gives 3), and counts § codes as characters even
     * though width(String) skips them, while the game measures glyph widths.
     */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int chars = Math.max(0, maxWidth / CHAR_WIDTH);
        return text.length() <= chars ? text : text.substring(0, chars);
    }

    public Splitter getSplitter() { return splitter; }

    /** Wraps styled text at line breaks and at the last space that fits, else mid-word. */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<Style> styles = new ArrayList<>();
        StringBuilder chars = new StringBuilder();
        text.visit((style, s) -> {
            for (int i = 0; i < s.length(); i++) {
                chars.append(s.charAt(i));
                styles.add(style);
            }
            return true;
        }, Style.EMPTY);
        // The wrap width is a character count: a maxWidth of 40 gives 6 characters a line, and a
        // line never holds fewer than 1.
        int perLine = Math.max(1, maxWidth / CHAR_WIDTH);
        List<FormattedCharSequence> lines = new ArrayList<>();
        int start = 0;
        int n = chars.length();
        while (start <= n) {
            int nl = chars.indexOf("\n", start);
            int end = nl < 0 ? n : nl;
            int lineStart = start;
            while (end - lineStart > perLine) {
                int cut = chars.lastIndexOf(" ", lineStart + perLine);
                if (cut <= lineStart) cut = lineStart + perLine;
                lines.add(sequence(chars, styles, lineStart, cut));
                lineStart = cut < n && chars.charAt(cut) == ' ' ? cut + 1 : cut;
            }
            lines.add(sequence(chars, styles, lineStart, end));
            if (nl < 0) break;
            start = nl + 1;
        }
        return lines;
    }

    private static FormattedCharSequence sequence(CharSequence chars, List<Style> styles, int from, int to) {
        String text = chars.subSequence(from, to).toString();
        List<Style> lineStyles = new ArrayList<>(styles.subList(from, to));
        return sink -> {
            for (int i = 0; i < text.length(); i++) {
                if (!sink.accept(i, lineStyles.get(i), text.charAt(i))) return false;
            }
            return true;
        };
    }

    public class Splitter {
        /** The style of the character at the given x, or null past the end. */
        public Style componentStyleAtWidth(FormattedCharSequence seq, int x) {
            Style[] found = {null};
            int[] pos = {0};
            seq.accept((i, style, cp) -> {
                if (x >= pos[0] && x < pos[0] + CHAR_WIDTH) {
                    found[0] = style;
                    return false;
                }
                pos[0] += CHAR_WIDTH;
                return true;
            });
            return found[0];
        }
    }
}
