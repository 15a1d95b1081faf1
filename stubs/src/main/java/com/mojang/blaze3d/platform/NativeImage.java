// Stand-in for Minecraft's native image (not the game): an ARGB BufferedImage.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
    private final BufferedImage image;

    public NativeImage(int width, int height, boolean clear) {
        // clear is ignored; a BufferedImage always starts transparent.
        this(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB));
    }

    private NativeImage(BufferedImage image) {
        this.image = image;
    }

    public static NativeImage read(byte[] bytes) throws IOException {
        BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(bytes));
        if (decoded == null) {
            throw new IOException("Not an image");
        }
        BufferedImage argb = new BufferedImage(decoded.getWidth(), decoded.getHeight(), BufferedImage.TYPE_INT_ARGB);
        argb.getGraphics().drawImage(decoded, 0, 0, null);
        return new NativeImage(argb);
    }

    public int getWidth() {
        return this.image.getWidth();
    }

    public int getHeight() {
        return this.image.getHeight();
    }

    public int getPixel(int x, int y) {
        return this.image.getRGB(x, y);
    }

    public void setPixel(int x, int y, int argb) {
        this.image.setRGB(x, y, argb);
    }

    /** Host: the pixels, for drawing. */
    public BufferedImage image() {
        return this.image;
    }

    /**
     * Frees nothing; pixels stay usable after closing, unlike the game's native buffer.
     */
    @Override
    public void close() {
    }
}
