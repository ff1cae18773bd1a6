// Stand-in for MaLiLib's WidgetBase: a positioned widget drawn with the mouse position.
package fi.dy.masa.malilib.gui.widgets;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

public abstract class WidgetBase {
    protected int x;
    protected int y;
    protected int width;
    protected int height;
    protected final Font textRenderer = Minecraft.getInstance().font;

    protected WidgetBase(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public int getX() { return x; }
    public void setX(int x) { this.x = x; }
    public int getY() { return y; }
    public void setY(int y) { this.y = y; }
    public int getWidth() { return width; }
    public void setWidth(int width) { this.width = width; }
    public int getHeight() { return height; }
    public void setHeight(int height) { this.height = height; }

    public boolean isMouseOver(int mouseX, int mouseY) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    public boolean onMouseClicked(int mouseX, int mouseY, int mouseButton) {
        return isMouseOver(mouseX, mouseY) && onMouseClickedImpl(mouseX, mouseY, mouseButton);
    }

    protected boolean onMouseClickedImpl(int mouseX, int mouseY, int mouseButton) { return false; }

    public void onMouseReleased(int mouseX, int mouseY, int mouseButton) {}

    public boolean onMouseScrolled(int mouseX, int mouseY, double horizontal, double vertical) { return false; }

    public void render(int mouseX, int mouseY, boolean selected, GuiGraphics guiGraphics) {}

    public void drawString(int x, int y, int color, String text, GuiGraphics g) { g.drawString(textRenderer, text, x, y, color, false); }

    public void drawStringWithShadow(int x, int y, int color, String text, GuiGraphics g) { g.drawString(textRenderer, text, x, y, color, true); }
}
