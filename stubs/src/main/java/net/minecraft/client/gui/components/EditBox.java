// Stand-in for Minecraft's EditBox: a one-line text field with a cursor, filter and length limit.
package net.minecraft.client.gui.components;

import java.util.function.Predicate;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursorPos;
    private Predicate<String> filter = s -> true;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() { return value; }

    public void setValue(String text) {
        String v = text == null ? "" : text;
        if (!filter.test(v)) return;
        value = v.length() > maxLength ? v.substring(0, maxLength) : v;
        cursorPos = value.length();
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) setValue(value.substring(0, maxLength));
    }

    public void setFilter(Predicate<String> filter) { this.filter = filter; }
    public void setCursorPosition(int pos) { cursorPos = Math.max(0, Math.min(pos, value.length())); }

    /**
     * Rejects the whole insertion when the result would pass maxLength, where Minecraft's EditBox
     * cuts the inserted text to fit.
     */
    public void insertText(String text) {
        String next = value.substring(0, cursorPos) + text + value.substring(cursorPos);
        if (next.length() > maxLength || !filter.test(next)) return;
        value = next;
        cursorPos += text.length();
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // Accepts the section sign, which Minecraft's EditBox refuses as a character not allowed
        // in chat.
        if (!visible || !isFocused() || codePoint < 32 || codePoint == 127) return false;
        insertText(String.valueOf(codePoint));
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!visible || !isFocused()) return false;
        switch (keyCode) {
            case 259 -> { // backspace
                if (cursorPos > 0) {
                    String next = value.substring(0, cursorPos - 1) + value.substring(cursorPos);
                    if (filter.test(next)) {
                        value = next;
                        cursorPos--;
                                    }
                }
                return true;
            }
            case 261 -> { // delete
                if (cursorPos < value.length()) {
                    // Skips the filter that backspace applies, while Minecraft's EditBox filters
                    // both deletions.
                    value = value.substring(0, cursorPos) + value.substring(cursorPos + 1);
                            }
                return true;
            }
            case 263 -> { setCursorPosition(cursorPos - 1); return true; }
            case 262 -> { setCursorPosition(cursorPos + 1); return true; }
            case 268 -> { cursorPos = 0; return true; }
            case 269 -> { cursorPos = value.length(); return true; }
            default -> { return false; }
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        boolean over = isMouseOver(mouseX, mouseY);
        setFocused(over);
        return over;
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int x = getX(), y = getY();
        g.fill(x - 1, y - 1, x + width + 1, y + height + 1, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        g.fill(x, y, x + width, y + height, 0xFF000000);
        String shown = font.plainSubstrByWidth(value, width - 8);
        g.drawString(font, shown, x + 4, y + (height - 8) / 2, 0xE0E0E0);
    }
}
