/*
 * Makes a w by h texture from an image file by nearest-pixel sampling. The result is cached under
 * a key built from the path, file size, modification time and target size. A changed file gets a
 * new key and therefore a new texture. A file that fails to load is remembered as empty and
 * returns null until it changes.
 */
package com.example.emoteselect.client;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.blaze3d.platform.NativeImage;
import net.minecraft.resources.Identifier;

/**
 * Screenshots scaled to a size and registered as textures, once per file, size and modification
 * time; null for a file that cannot be read.
 */
public final class ScreenshotThumbnailCache
{
  private static final Map<String, Optional<Identifier>> TEXTURES = new ConcurrentHashMap<>();

  private ScreenshotThumbnailCache()
  {
  }

  public static Identifier texture(Path file, int w, int h)
  {
    String key;
    try
    {
      // Including size and modification time in the key makes an edited file load again; older
      // entries stay in the map.
      key = file.toAbsolutePath().normalize() + "|" + Files.size(file) + "|" + Files.getLastModifiedTime(file).toMillis()
        + "|" + w + "x" + h;
    }
    catch (Exception exception)
    {
      // A file whose size or time cannot be read returns null and leaves the cache untouched.
      return null;
    }
    return TEXTURES.computeIfAbsent(key, ignored -> load(file, w, h, key)).orElse(null);
  }

  private static Optional<Identifier> load(Path file, int w, int h, String key)
  {
    try (NativeImage source = NativeImage.read(Files.readAllBytes(file)))
    {
      // Sizes below 1 are raised to 1, so the image is valid and the divisions below never divide
      // by zero.
      final NativeImage scaled = new NativeImage(Math.max(1, w), Math.max(1, h), false);
      for (int y = 0; y < scaled.getHeight(); y++)
      {
        for (int x = 0; x < scaled.getWidth(); x++)
        {
          // Nearest-neighbour sampling: when 1920 pixels are scaled to 160, target x=10 reads
          // source x = 10*1920/160 = 120.
          scaled.setPixel(x, y, source.getPixel(x * source.getWidth() / scaled.getWidth(), y * source.getHeight() / scaled.getHeight()));
        }
      }
      final Identifier id = Identifier.fromNamespaceAndPath("emoteselect", "screenshot/" + Integer.toHexString(key.hashCode()));
      LocalSkinTextureCache.register(id, scaled);
      return Optional.of(id);
    }
    catch (Exception exception)
    {
      System.err.println("[EmoteSelect] Screenshot unreadable: " + file.getFileName());
      // Caching an empty Optional stops an unreadable file from being read again on every call.
      return Optional.empty();
    }
  }
}
