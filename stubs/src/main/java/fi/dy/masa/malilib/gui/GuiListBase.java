// Stand-in for MaLiLib's GuiListBase: a screen that owns one list widget at (listX, listY), sized
// by the subclass, and routes clicks, releases and wheel steps to it.
package fi.dy.masa.malilib.gui;

import fi.dy.masa.malilib.gui.widgets.WidgetListBase;
import fi.dy.masa.malilib.gui.widgets.WidgetListEntryBase;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public abstract class GuiListBase<TYPE, WIDGET extends WidgetListEntryBase<TYPE>, WIDGETLIST extends WidgetListBase<TYPE, WIDGET>> extends Screen {
    protected final int listX;
    protected final int listY;
    private WIDGETLIST listWidget;
    private Component guiTitle = Component.empty();

    protected GuiListBase(int listX, int listY) {
        super(Component.empty());
        this.listX = listX;
        this.listY = listY;
    }

    /** The screen's title, as MaLiLib screens set it after construction. */
    public void setTitle(String title) { guiTitle = Component.literal(title); }

    @Override
    public Component getTitle() { return guiTitle; }

    protected abstract WIDGETLIST createListWidget(int listX, int listY);

    protected abstract int getBrowserWidth();

    protected abstract int getBrowserHeight();

    protected WIDGETLIST getListWidget() {
        if (listWidget == null) listWidget = createListWidget(listX, listY);
        return listWidget;
    }

    @Override
    protected void init() {
        WIDGETLIST list = getListWidget();
        list.setSize(getBrowserWidth(), getBrowserHeight());
        list.initGui();
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        // MaLiLib's GuiBase also draws a background and the title; this stub draws only what
        // Screen.render does, then the list.
        getListWidget().drawContents(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (super.mouseClicked(mouseX, mouseY, button)) return true;
        return getListWidget().onMouseClicked((int) mouseX, (int) mouseY, button);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        getListWidget().onMouseReleased((int) mouseX, (int) mouseY, button);
        return super.mouseReleased(mouseX, mouseY, button);
    }

    public boolean onMouseScrolled(int mouseX, int mouseY, double horizontal, double vertical) {
        return getListWidget().onMouseScrolled(mouseX, mouseY, horizontal, vertical);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        return onMouseScrolled((int) mouseX, (int) mouseY, horizontal, vertical);
    }
}
