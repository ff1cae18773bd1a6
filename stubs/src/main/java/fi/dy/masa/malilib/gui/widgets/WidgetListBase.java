// Stand-in for MaLiLib's WidgetListBase: a scrolled list that builds one entry widget per visible
// entry, routes clicks and wheel steps, and draws them in its box.
package fi.dy.masa.malilib.gui.widgets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Unlike MaLiLib's WidgetListBase, this stub has no scroll bar and keeps no selected entry, so
 * scrolling changes only through the mouse wheel or setScrollValue.
 */
public abstract class WidgetListBase<TYPE, WIDGET extends WidgetListEntryBase<TYPE>> extends WidgetBase {
    protected final List<TYPE> listContents = new ArrayList<>();
    protected final List<WIDGET> listWidgets = new ArrayList<>();
    protected int browserEntryWidth;
    protected int browserEntryHeight = 22;
    private int scroll;

    protected WidgetListBase(int x, int y, int width, int height) {
        super(x, y, width, height);
        browserEntryWidth = width - 14;
    }

    protected abstract Collection<TYPE> getAllEntries();

    protected abstract WIDGET createListEntryWidget(int x, int y, int listIndex, boolean isOdd, TYPE entry);

    /** The height of the widget for one entry; entries of other heights override this. */
    protected int getBrowserEntryHeightFor(TYPE entry) { return browserEntryHeight; }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        this.browserEntryWidth = width - 14;
    }

    public void initGui() { refreshEntries(); }

    public int getScrollValue() { return scroll; }

    public void setScrollValue(int value) {
        scroll = Math.max(0, Math.min(value, Math.max(0, listContents.size() - 1)));
        reCreateListEntryWidgets();
    }

    public void refreshEntries() {
        listContents.clear();
        listContents.addAll(getAllEntries());
        setScrollValue(scroll);
    }

    public void reCreateListEntryWidgets() {
        listWidgets.clear();
        int usedY = 0;
        for (int i = scroll; i < listContents.size(); i++) {
            TYPE entry = listContents.get(i);
            int h = getBrowserEntryHeightFor(entry);
            if (usedY + h > height && !listWidgets.isEmpty()) break;
            listWidgets.add(createListEntryWidget(x + 2, y + 2 + usedY, i, i % 2 == 1, entry));
            usedY += h;
        }
    }

    @Override
    public boolean onMouseClicked(int mouseX, int mouseY, int mouseButton) {
        if (!isMouseOver(mouseX, mouseY)) return false;
        for (WIDGET w : new ArrayList<>(listWidgets)) {
            if (w.isMouseOver(mouseX, mouseY) && w.onMouseClicked(mouseX, mouseY, mouseButton)) return true;
        }
        return false;
    }

    @Override
    public void onMouseReleased(int mouseX, int mouseY, int mouseButton) {
        for (WIDGET w : new ArrayList<>(listWidgets)) w.onMouseReleased(mouseX, mouseY, mouseButton);
    }

    @Override
    public boolean onMouseScrolled(int mouseX, int mouseY, double horizontal, double vertical) {
        if (!isMouseOver(mouseX, mouseY) || vertical == 0) return false;
        setScrollValue(scroll + (vertical < 0 ? 1 : -1));
        return true;
    }

    public void drawContents(GuiGraphics g, int mouseX, int mouseY, float partialTicks) {
        g.fill(x, y, x + width, y + height, 0x80000000);
        g.enableScissor(x, y, x + width, y + height);
        for (WIDGET w : listWidgets) w.render(mouseX, mouseY, w.isMouseOver(mouseX, mouseY), g);
        g.disableScissor();
    }
}
