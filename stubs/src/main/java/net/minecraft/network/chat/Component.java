// Stand-in for Minecraft's Component: styled text made of own contents and siblings.
package net.minecraft.network.chat;

import java.util.List;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;

public interface Component extends FormattedText {
    ComponentContents getContents();

    Style getStyle();

    List<Component> getSiblings();

    @Override
    default boolean visit(StyledVisitor visitor, Style parent) {
        Style style = getStyle().applyTo(parent);
        if (!getContents().visit(visitor, style)) return false;
        for (Component sibling : getSiblings()) {
            if (!sibling.visit(visitor, style)) return false;
        }
        return true;
    }

    default MutableComponent copy() {
        MutableComponent c = new MutableComponent(getContents());
        c.setStyle(getStyle());
        for (Component s : getSiblings()) c.append(s.copy());
        return c;
    }

    /**
     * Runs stay in logical order here, while Minecraft's Language reorders right-to-left text for
     * display.
     */
    default FormattedCharSequence getVisualOrderText() {
        java.util.List<FormattedCharSequence> parts = new java.util.ArrayList<>();
        visit((style, text) -> {
            parts.add(FormattedCharSequence.forward(text, style));
            return true;
        }, Style.EMPTY);
        return FormattedCharSequence.composite(parts);
    }

    static MutableComponent literal(String text) { return new MutableComponent(new PlainTextContents(text == null ? "null" : text)); }

    static MutableComponent translatable(String key, Object... args) { return new MutableComponent(new TranslatableContents(key, args)); }

    static MutableComponent empty() { return literal(""); }
}
