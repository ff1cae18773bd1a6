// Stand-in for MaLiLib's ButtonBase: a button with a label, an enabled flag and one listener.
package fi.dy.masa.malilib.gui.button;

import fi.dy.masa.malilib.gui.widgets.WidgetBase;
import net.minecraft.client.gui.GuiGraphics;

public abstract class ButtonBase extends WidgetBase {
    protected String displayString;
    protected boolean enabled = true;
    protected boolean visible = true;
    private IButtonActionListener actionListener;

    protected ButtonBase(int x, int y, int width, int height, String text) {
        super(x, y, width, height);
        this.displayString = text;
    }

    public String getDisplayString() { return displayString; }
    public void setDisplayString(String text) { this.displayString = text; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public void setActionListener(IButtonActionListener listener) { this.actionListener = listener; }

    @Override
    public boolean isMouseOver(int mouseX, int mouseY) { return visible && super.isMouseOver(mouseX, mouseY); }

    @Override
    protected boolean onMouseClickedImpl(int mouseX, int mouseY, int mouseButton) {
        if (!enabled) return false;
        // Unlike MaLiLib's ButtonBase, no click sound plays before the listener runs.
        if (actionListener != null) actionListener.actionPerformedWithButton(this, mouseButton);
        return true;
    }

    @Override
    public void render(int mouseX, int mouseY, boolean selected, GuiGraphics g) {
        if (!visible) return;
        // Flat fills replace the textured button MaLiLib draws.
        int bg = !enabled ? 0xFF404040 : selected ? 0xFF7080A0 : 0xFF606060;
        g.fill(x, y, x + width, y + height, 0xFF000000);
        g.fill(x + 1, y + 1, x + width - 1, y + height - 1, bg);
        g.drawCenteredString(textRenderer, displayString, x + width / 2, y + (height - 8) / 2, enabled ? 0xFFFFFF : 0xA0A0A0);
    }
}
