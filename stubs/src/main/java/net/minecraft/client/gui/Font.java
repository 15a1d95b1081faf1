// Stand-in for Minecraft's font (not the game): measures with a Java2D font.
package net.minecraft.client.gui;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class Font {
    final java.awt.Font awtFont = new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 8);
    private final java.awt.FontMetrics metrics;

    public Font() {
        Graphics2D graphics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        this.metrics = graphics.getFontMetrics(this.awtFont);
        graphics.dispose();
    }

    /**
     * Measures with an 8-point Java2D sans-serif font here, not the game's own glyph widths.
     */
    public int width(String text) {
        return text == null ? 0 : this.metrics.stringWidth(text);
    }

    public String plainSubstrByWidth(String text, int maxWidth) {
        int end = 0;
        while (end < text.length() && width(text.substring(0, end + 1)) <= maxWidth) {
            end++;
        }
        return text.substring(0, end);
    }

    int ascent() {
        return this.metrics.getAscent();
    }
}
