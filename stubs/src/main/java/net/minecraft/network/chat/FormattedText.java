// Stand-in for Minecraft's FormattedText: text that can be visited as styled runs.
package net.minecraft.network.chat;

public interface FormattedText {
    @FunctionalInterface
    interface StyledVisitor {
        /** Returns false to stop the visit. */
        boolean accept(Style style, String text);
    }

    /** Visits each run of text with its full style under the given parent style. */
    boolean visit(StyledVisitor visitor, Style parent);

    default String getString() {
        StringBuilder sb = new StringBuilder();
        visit((style, text) -> {
            sb.append(text);
            return true;
        }, Style.EMPTY);
        return sb.toString();
    }
}
