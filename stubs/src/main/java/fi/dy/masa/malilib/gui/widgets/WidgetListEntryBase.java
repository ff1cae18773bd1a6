// Stand-in for MaLiLib's WidgetListEntryBase: one row widget of a list, bound to its entry.
package fi.dy.masa.malilib.gui.widgets;

public abstract class WidgetListEntryBase<TYPE> extends WidgetContainer {
    protected final TYPE entry;
    protected final int listIndex;

    protected WidgetListEntryBase(int x, int y, int width, int height, TYPE entry, int listIndex) {
        super(x, y, width, height);
        this.entry = entry;
        this.listIndex = listIndex;
    }

    public TYPE getEntry() { return entry; }
}
