package net.minecraft.client.gui;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Stand-in for the game's GUI renderer: draws in GUI coordinates with Java2D onto an image, each
 * GUI pixel {@code scale} image pixels wide. Colours are ARGB.
 */
public final class GuiGraphicsExtractor {
    private final Graphics2D graphics;

    public GuiGraphicsExtractor(BufferedImage image, int scale) {
        graphics = image.createGraphics();
        graphics.scale(scale, scale);
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        graphics.setColor(new Color(color, true));
        graphics.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    public void fillGradient(int x1, int y1, int x2, int y2, int top, int bottom) {
        graphics.setPaint(new GradientPaint(0, y1, new Color(top, true), 0, y2, new Color(bottom, true)));
        graphics.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    public void outline(int x, int y, int width, int height, int color) {
        fill(x, y, x + width, y + 1, color);
        fill(x, y + height - 1, x + width, y + height, color);
        fill(x, y + 1, x + 1, y + height - 1, color);
        fill(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    /** Draws the text with its top-left corner at x, y; the shadow is a darker copy one pixel down-right. */
    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        boolean bold = text instanceof MutableComponent mutable && mutable.isBold();
        graphics.setFont(bold ? font.face.deriveFont(java.awt.Font.BOLD) : font.face);
        if (shadow) {
            graphics.setColor(new Color((color & 0xFF000000) | (color & 0xFCFCFC) >> 2, true));
            // Java2D places text by its baseline, so 7 is added to bring the top of the 8-point
            // face near y, where the game draws the top of its own glyphs.
            graphics.drawString(text.getString(), x + 1, y + 8);
        }
        graphics.setColor(new Color(color, true));
        graphics.drawString(text.getString(), x, y + 7);
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        int width = graphics.getFontMetrics(font.face).stringWidth(text.getString());
        text(font, text, x - width / 2, y, color, true);
    }
}
