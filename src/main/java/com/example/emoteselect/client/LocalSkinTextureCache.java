/*
 * Turns PNG files on disk into game textures and remembers the id for each file, so a file is read
 * and uploaded once until it is invalidated. The remote-image and screenshot caches also use
 * register to put a NativeImage under an id.
 */
package com.example.emoteselect.client;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.blaze3d.platform.NativeImage;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * Textures of the library's PNGs, registered once per file.
 */
public final class LocalSkinTextureCache
{
  private static final Map<Path, Identifier> TEXTURES = new ConcurrentHashMap<>();

  private LocalSkinTextureCache()
  {
  }

  public static Identifier texture(Path file)
  {
    // Keys are absolute, normalised paths, so different spellings of the same file share one
    // entry.
    final Path key = file.toAbsolutePath().normalize();
    final Identifier cached = TEXTURES.get(key);
    if (cached != null)
    {
      return cached;
    }
    try
    {
      final Identifier id = Identifier.fromNamespaceAndPath("emoteselect",
        "local_skin/" + Integer.toHexString(key.toString().hashCode()));
      register(id, NativeImage.read(Files.readAllBytes(key)));
      TEXTURES.put(key, id);
      return id;
    }
    catch (Exception exception)
    {
      // An unreadable or non-image file returns null and is not cached, so a later call tries
      // again.
      return null;
    }
  }

  public static void invalidate(Path file)
  {
    final Identifier id = TEXTURES.remove(file.toAbsolutePath().normalize());
    if (id != null)
    {
      // Frees the texture so that the next texture() call reads the file again.
      Minecraft.getInstance().getTextureManager().release(id);
    }
  }

  /**
   * Registers an image under the id, replacing what was there.
   */
  static void register(Identifier id, NativeImage image)
  {
    Minecraft.getInstance().getTextureManager().register(id, new DynamicTexture(id::toString, image));
  }
}
