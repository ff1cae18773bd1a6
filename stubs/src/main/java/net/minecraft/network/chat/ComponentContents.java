// Stand-in for Minecraft's ComponentContents: the own text of one component, before its siblings.
package net.minecraft.network.chat;

public interface ComponentContents {
    boolean visit(FormattedText.StyledVisitor visitor, Style style);
}
