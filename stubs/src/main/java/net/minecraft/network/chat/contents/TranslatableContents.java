// Stand-in for Minecraft's TranslatableContents: a translation key and its arguments, resolved
// through the lang files on the classpath (%s and %1$s placeholders, %% for a percent sign).
package net.minecraft.network.chat.contents;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

public final class TranslatableContents implements ComponentContents {
    private final String key;
    private final Object[] args;

    public TranslatableContents(String key, Object[] args) {
        this.key = key;
        this.args = args == null ? new Object[0] : args;
    }

    public String getKey() { return key; }

    @Override
    public boolean visit(FormattedText.StyledVisitor visitor, Style style) {
        String format = Language.getInstance().getOrDefault(key);
        int next = 0;
        StringBuilder literal = new StringBuilder();
        for (int i = 0; i < format.length(); i++) {
            char c = format.charAt(i);
            if (c != '%' || i + 1 >= format.length()) {
                literal.append(c);
                continue;
            }
            char d = format.charAt(i + 1);
            if (d == '%') {
                literal.append('%');
                i++;
                continue;
            }
            int index = -1;
            int end = i + 1;
            if (d == 's') {
                index = next++;
            } else if (Character.isDigit(d)) {
                int j = i + 1;
                while (j < format.length() && Character.isDigit(format.charAt(j))) j++;
                if (j + 1 < format.length() && format.charAt(j) == '$' && format.charAt(j + 1) == 's') {
                    index = Integer.parseInt(format.substring(i + 1, j)) - 1;
                    end = j + 1;
                }
            }
            // An unknown % sequence stays as text here, where Minecraft rejects the format and
            // shows it unparsed.
            if (index < 0) {
                literal.append(c);
                continue;
            }
            if (literal.length() > 0 && !visitor.accept(style, literal.toString())) return false;
            literal.setLength(0);
            // A missing argument is dropped here, while Minecraft treats it as a format error and
            // shows the raw format.
            if (index < args.length) {
                Object arg = args[index];
                if (arg instanceof Component comp) {
                    if (!comp.visit(visitor, style)) return false;
                } else if (!visitor.accept(style, String.valueOf(arg))) {
                    return false;
                }
            }
            i = end;
        }
        return literal.length() == 0 || visitor.accept(style, literal.toString());
    }
}
