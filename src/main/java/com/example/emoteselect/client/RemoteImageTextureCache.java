package com.example.emoteselect.client;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.blaze3d.platform.NativeImage;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

/**
 * Images from the web: each URL downloaded once, its bytes kept and registered as a texture on the
 * client thread.
 */
public final class RemoteImageTextureCache
{
  private static final HttpClient HTTP = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();
  private static final Map<String, CompletableFuture<byte[]>> BYTES = new ConcurrentHashMap<>();
  private static final Map<String, Identifier> TEXTURES = new ConcurrentHashMap<>();
  // A URL stays here once its registration has started, so a failed download is not retried
  private static final Map<String, Boolean> REGISTERING = new ConcurrentHashMap<>();

  private RemoteImageTextureCache()
  {
  }

  public static CompletableFuture<byte[]> bytes(String url)
  {
    return BYTES.computeIfAbsent(url, key -> HTTP.sendAsync(
        HttpRequest.newBuilder(URI.create(key)).GET().build(), HttpResponse.BodyHandlers.ofByteArray())
      .thenApply(response ->
      {
        if (response.statusCode() / 100 != 2)
        {
          throw new IllegalStateException("HTTP " + response.statusCode() + " from " + key);
        }
        return response.body();
      }));
  }

  /**
   * The registered texture once the bytes are in; null before, and the download is started.
   */
  public static Identifier texture(String url)
  {
    final Identifier cached = TEXTURES.get(url);
    if (cached != null || url == null)
    {
      return cached;
    }
    if (REGISTERING.putIfAbsent(url, Boolean.TRUE) == null)
    {
      bytes(url).whenComplete((bytes, error) -> Minecraft.getInstance().execute(() ->
      {
        if (error != null)
        {
          return;
        }
        try
        {
          final Identifier id = Identifier.fromNamespaceAndPath("emoteselect", "remote/" + Integer.toHexString(url.hashCode()));
          LocalSkinTextureCache.register(id, NativeImage.read(bytes));
          TEXTURES.put(url, id);
        }
        catch (IOException exception)
        {
          System.err.println("[TREE_SKIN] Not an image: " + url);
        }
      }));
    }
    return null;
  }
}
