// Stand-in for Minecraft's texture base class (not the game's renderer).
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    @Override
    public void close() {
    }
}
