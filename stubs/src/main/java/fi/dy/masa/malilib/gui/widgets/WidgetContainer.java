// Stand-in for MaLiLib's WidgetContainer: a widget holding buttons with their listeners.
package fi.dy.masa.malilib.gui.widgets;

import fi.dy.masa.malilib.gui.button.ButtonBase;
import fi.dy.masa.malilib.gui.button.IButtonActionListener;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;

public abstract class WidgetContainer extends WidgetBase {
    protected final List<ButtonBase> buttons = new ArrayList<>();

    protected WidgetContainer(int x, int y, int width, int height) { super(x, y, width, height); }

    protected <T extends ButtonBase> T addButton(T button, IButtonActionListener listener) {
        button.setActionListener(listener);
        buttons.add(button);
        return button;
    }

    @Override
    protected boolean onMouseClickedImpl(int mouseX, int mouseY, int mouseButton) {
        for (ButtonBase b : new ArrayList<>(buttons)) {
            if (b.onMouseClicked(mouseX, mouseY, mouseButton)) return true;
        }
        return false;
    }

    @Override
    public void render(int mouseX, int mouseY, boolean selected, GuiGraphics g) {
        for (ButtonBase b : buttons) b.render(mouseX, mouseY, b.isMouseOver(mouseX, mouseY), g);
    }
}
