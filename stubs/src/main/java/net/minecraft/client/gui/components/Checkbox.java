// Stand-in for Minecraft's Checkbox: a box with a label that toggles when clicked.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class Checkbox extends AbstractWidget {
    private boolean selected;

    protected Checkbox(int x, int y, int width, Component message, boolean selected) {
        super(x, y, width, 17, message);
        this.selected = selected;
    }

    public static Builder builder(Component message, Font font) { return new Builder(message, font); }

    public boolean selected() { return selected; }

    /**
     * Toggles only the flag; Minecraft's Checkbox also calls the value-change listener its builder
     * can take, which this stub's builder doesn't offer.
     */
    @Override
    public void onClick(double mouseX, double mouseY) {
        selected = !selected;
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int x = getX(), y = getY();
        g.fill(x, y, x + 17, y + 17, 0xFFA0A0A0);
        g.fill(x + 1, y + 1, x + 16, y + 16, 0xFF000000);
        if (selected) g.fill(x + 4, y + 4, x + 13, y + 13, 0xFFFFFFFF);
        var font = net.minecraft.client.Minecraft.getInstance().font;
        g.drawString(font, getMessage(), x + 21, y + 4, 0xE0E0E0);
    }

    public static class Builder {
        private final Component message;
        private final Font font;
        private int x, y, maxWidth = -1;
        private boolean selected;

        Builder(Component message, Font font) {
            this.message = message;
            this.font = font;
        }

        public Builder pos(int x, int y) { this.x = x; this.y = y; return this; }
        public Builder maxWidth(int maxWidth) { this.maxWidth = maxWidth; return this; }
        public Builder selected(boolean selected) { this.selected = selected; return this; }

        public Checkbox build() {
            int w = 21 + font.width(message);
            if (maxWidth > 0) w = Math.min(w, maxWidth);
            return new Checkbox(x, y, w, message, selected);
        }
    }
}
