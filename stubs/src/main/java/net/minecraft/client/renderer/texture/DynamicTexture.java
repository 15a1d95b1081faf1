// Stand-in for Minecraft's dynamic texture (not the game's renderer): holds its image.
package net.minecraft.client.renderer.texture;

import java.util.function.Supplier;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;

    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
        this.pixels = pixels;
    }

    public NativeImage getPixels() {
        return this.pixels;
    }

    @Override
    public void close() {
        this.pixels = null;
    }
}
