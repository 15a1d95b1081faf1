// Stand-in for Minecraft's GUI drawing (not the game's renderer): paints with Java2D on a
// BufferedImage in GUI coordinates, so a frame can be saved as PNG.
package net.minecraft.client.gui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.Deque;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class GuiGraphicsExtractor {
    private final Graphics2D graphics;
    private final Deque<Rectangle> scissors = new ArrayDeque<>();

    public GuiGraphicsExtractor(BufferedImage target, int scale) {
        this.graphics = target.createGraphics();
        this.graphics.scale(scale, scale);
        this.graphics.setComposite(AlphaComposite.SrcOver);
        this.graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        this.graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        this.graphics.setColor(new Color(color, true));
        this.graphics.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    public void fillGradient(int x1, int y1, int x2, int y2, int top, int bottom) {
        this.graphics.setPaint(new GradientPaint(0, y1, new Color(top, true), 0, y2, new Color(bottom, true)));
        this.graphics.fillRect(x1, y1, x2 - x1, y2 - y1);
    }

    public void outline(int x, int y, int width, int height, int color) {
        fill(x, y, x + width, y + 1, color);
        fill(x, y + height - 1, x + width, y + height, color);
        fill(x, y + 1, x + 1, y + height - 1, color);
        fill(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    public void text(Font font, String text, int x, int y, int color) {
        text(font, text, x, y, color, false);
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text == null) {
            return;
        }
        this.graphics.setFont(font.awtFont);
        if (shadow) {
            this.graphics.setColor(new Color((color & 0xFCFCFC) >> 2 | (color & 0xFF000000), true));
            this.graphics.drawString(text, x + 1, y + 1 + font.ascent() - 1);
        }
        this.graphics.setColor(new Color(color, true));
        this.graphics.drawString(text, x, y + font.ascent() - 1);
    }

    public void centeredText(Font font, Component text, int centerX, int y, int color) {
        String value = text.getString();
        text(font, value, centerX - font.width(value) / 2, y, color);
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
        this.scissors.push(new Rectangle(x1, y1, x2 - x1, y2 - y1));
        // Each new scissor replaces the clip outright, whereas the game intersects a nested
        // scissor with the one around it.
        this.graphics.setClip(this.scissors.peek());
    }

    public void disableScissor() {
        // Popping an empty stack does nothing here, whereas the game throws on scissor underflow.
        this.scissors.poll();
        this.graphics.setClip(this.scissors.peek());
    }

    /** Draws the w x h region at (u, v) of a texture of texWidth x texHeight, unscaled. */
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                     int textureWidth, int textureHeight) {
        blit(pipeline, texture, x, y, u, v, width, height, width, height, textureWidth, textureHeight);
    }

    /** Draws the regionWidth x regionHeight region at (u, v) stretched to width x height. */
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                     int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        AbstractTexture found = Minecraft.getInstance().getTextureManager().getTexture(texture);
        // Only a registered DynamicTexture with pixels is drawn. The game would load any other id
        // from resources, but this draws nothing for it, and the pipeline argument is ignored.
        if (!(found instanceof DynamicTexture dynamic) || dynamic.getPixels() == null) {
            return;
        }
        BufferedImage image = dynamic.getPixels().image();
        double sx = image.getWidth() / (double) textureWidth;
        double sy = image.getHeight() / (double) textureHeight;
        int u1 = (int) Math.round(u * sx);
        int v1 = (int) Math.round(v * sy);
        this.graphics.drawImage(image, x, y, x + width, y + height, u1, v1,
            u1 + (int) Math.round(regionWidth * sx), v1 + (int) Math.round(regionHeight * sy), null);
    }

    public void dispose() {
        this.graphics.dispose();
    }
}
