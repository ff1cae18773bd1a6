// Stand-in for MaLiLib's IButtonActionListener: called when a button is clicked.
package fi.dy.masa.malilib.gui.button;

public interface IButtonActionListener {
    void actionPerformedWithButton(ButtonBase button, int mouseButton);
}
