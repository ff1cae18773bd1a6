// Stand-in for Minecraft's PlainTextContents: literal text.
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

public record PlainTextContents(String text) implements ComponentContents {
    @Override
    public boolean visit(FormattedText.StyledVisitor visitor, Style style) {
        return text.isEmpty() || visitor.accept(style, text);
    }
}
