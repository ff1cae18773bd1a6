// Stand-in for Minecraft's GuiGraphics: draws into a BufferedImage (fills, text, scissor, pose),
// keeps the text drawn since the last frame for the launcher's `screen` command, and draws a
// texture blit as a blank placeholder rectangle.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphics {
    private final BufferedImage image;
    private final Graphics2D g;
    private final PoseStack pose = new PoseStack();
    private final Deque<Rectangle> scissors = new ArrayDeque<>();
    private final List<String> drawnText = new ArrayList<>();
    private final List<DrawnText> drawnAt = new ArrayList<>();

    /** A drawn string and where it landed on screen (its centre), for the launcher's `click`. */
    public record DrawnText(String text, int x, int y) {}
    private final java.awt.Font awtFont = new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 10);

    public GuiGraphics(int width, int height) {
        image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setComposite(AlphaComposite.SrcOver);
        g.setColor(Color.BLACK);
        g.fillRect(0, 0, width, height);
    }

    public BufferedImage image() { return image; }

    public List<String> drawnText() { return drawnText; }

    public List<DrawnText> drawnAt() { return drawnAt; }

    public PoseStack pose() { return pose; }

    public void fill(int x1, int y1, int x2, int y2, int argb) {
        int ax = Math.round(pose.mapX(Math.min(x1, x2))), ay = Math.round(pose.mapY(Math.min(y1, y2)));
        int bx = Math.round(pose.mapX(Math.max(x1, x2))), by = Math.round(pose.mapY(Math.max(y1, y2)));
        g.setColor(new Color(argb, true));
        g.fillRect(ax, ay, bx - ax, by - ay);
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
        Rectangle r = new Rectangle(x1, y1, Math.max(0, x2 - x1), Math.max(0, y2 - y1));
        if (!scissors.isEmpty()) r = r.intersection(scissors.peek());
        scissors.push(r);
        g.setClip(r);
    }

    public void disableScissor() {
        if (!scissors.isEmpty()) scissors.pop();
        g.setClip(scissors.isEmpty() ? null : scissors.peek());
    }

    public int drawString(Font font, String text, int x, int y, int color) { return drawString(font, text, x, y, color, true); }

    /** A plain string may carry legacy "§x" colour and style codes, which are applied, not drawn. */
    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text == null) return x;
        java.util.List<FormattedCharSequence> parts = new ArrayList<>();
        net.minecraft.network.chat.Style style = net.minecraft.network.chat.Style.EMPTY;
        StringBuilder run = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            net.minecraft.ChatFormatting f = c == '\u00a7' && i + 1 < text.length() ? net.minecraft.ChatFormatting.getByCode(text.charAt(i + 1)) : null;
            if (f == null) {
                run.append(c);
                continue;
            }
            parts.add(FormattedCharSequence.forward(run.toString(), style));
            run.setLength(0);
            style = f.isColor() ? net.minecraft.network.chat.Style.EMPTY.withColor(f) : style.applyFormat(f);
            i++;
        }
        parts.add(FormattedCharSequence.forward(run.toString(), style));
        return drawString(font, FormattedCharSequence.composite(parts), x, y, color, shadow);
    }

    public int drawString(Font font, Component text, int x, int y, int color) { return drawString(font, text, x, y, color, true); }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        return drawString(font, text.getVisualOrderText(), x, y, color, shadow);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) { return drawString(font, text, x, y, color, true); }

    /** Draws each character in its style's colour (else the given one), one 6 px cell each. */
    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        String plain = FormattedCharSequence.plain(text);
        // Text is recorded only when its point at (x, y + 4), mapped through the pose, lies inside
        // the current scissor, and it is stored with the centre of its 6 px cells.
        if (!plain.isBlank() && isVisible(x, y)) {
            drawnText.add(plain);
            drawnAt.add(new DrawnText(plain, Math.round(pose.mapX(x + font.width(plain) / 2f)), Math.round(pose.mapY(y + 4))));
        }
        // The shadow flag is ignored, so no shadow copy is drawn as the game's font would draw it.
        float scale = pose.scaleX();
        g.setFont(awtFont.deriveFont(10f * scale));
        int[] cx = {x};
        text.accept((i, style, cp) -> {
            TextColor c = style == null ? null : style.getColor();
            int rgb = c != null ? c.getValue() : color & 0xFFFFFF;
            // An alpha of 0 is drawn opaque, but the game's font does this for any alpha below 4,
            // so 0x03FFFFFF is nearly invisible here but opaque in the game.
            int alpha = (color >>> 24) == 0 ? 0xFF : color >>> 24;
            g.setColor(new Color((alpha << 24) | rgb, true));
            g.drawString(new String(Character.toChars(cp)), pose.mapX(cx[0]), pose.mapY(y + 8));
            cx[0] += Font.CHAR_WIDTH;
            return true;
        });
        return cx[0];
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void drawCenteredString(Font font, FormattedCharSequence text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    /**
     * The box sits 12 px right of and above the point and is never moved to stay on screen, unlike
     * the game's tooltip positioner, and it has no border.
     */
    public void renderTooltip(Font font, List<FormattedCharSequence> lines, int x, int y) {
        int w = 0;
        for (FormattedCharSequence l : lines) w = Math.max(w, font.width(l));
        int h = lines.size() * (font.lineHeight + 1);
        fill(x + 12, y - 12, x + 12 + w + 6, y - 12 + h + 6, 0xF0100010);
        int ly = y - 9;
        for (FormattedCharSequence l : lines) {
            drawString(font, l, x + 15, ly, 0xFFFFFF);
            ly += font.lineHeight + 1;
        }
    }

    /** Textures are not drawn: a blank placeholder rectangle stands in their place. */
    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v, int uWidth, int vHeight, int texWidth, int texHeight) {
        fill(x, y, x + width, y + height, 0xFF808080);
    }

    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int texWidth, int texHeight) {
        fill(x, y, x + width, y + height, 0xFF808080);
    }

    private boolean isVisible(int x, int y) {
        if (scissors.isEmpty()) return true;
        return scissors.peek().contains(Math.round(pose.mapX(x)), Math.round(pose.mapY(y + 4)));
    }
}
