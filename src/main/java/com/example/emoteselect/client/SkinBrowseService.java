/*
 * Fetches skins from online services and manages the local skin library. search asks the skin
 * gallery for one page of matches. lookup resolves a player name to an id and then reads that
 * player's textures property; both parse JSON fetched through getJson. saveSkin downloads the
 * image through RemoteImageTextureCache, skips byte-identical copies already in the library and
 * records the new file in TreeSkinLibrary. deleteLocalSkin removes a file together with its
 * metadata entry. Each base URL can be overridden by a system property through base.
 */
package com.example.emoteselect.client;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Online skins: the skin gallery's search, a player's skin by name (Mojang), saving into the local
 * library, and deleting from it.
 */
public final class SkinBrowseService
{
  /**
   * One client is shared by every request this class makes.
   */
  private static final HttpClient HTTP = HttpClient.newHttpClient();

  private SkinBrowseService()
  {
  }

  /**
   * model is "SLIM" or "CLASSIC" in every result built in this class.
   */
  public record SkinResult(String uuid, String name, String skinUrl, String model)
  {
  }

  public record SearchPage(List<SkinResult> results, boolean hasMore)
  {
  }

  public enum SaveResult
  {
    SAVED,
    DUPLICATE,
    ERROR
  }

  public enum DeleteResult
  {
    DELETED,
    FAILED
  }

  /**
   * One page of the gallery's skins whose name matches the query.
   */
  public static CompletableFuture<SearchPage> search(String query, int page, int size)
  {
    // The query is trimmed and URL-encoded; page and size are passed through as given.
    final String url = base("emoteselect.skinGallery", "https://api.mineskin.org") + "/v2/skins?filter="
      + URLEncoder.encode(query.trim(), StandardCharsets.UTF_8) + "&page=" + page + "&size=" + size;
    return getJson(url).thenApply(json ->
    {
      final List<SkinResult> results = new ArrayList<>();
      // Each skin must carry uuid, name, url and variant, otherwise the future fails. Any variant
      // other than "slim" (ignoring case) counts as CLASSIC.
      for (final JsonElement element : json.getAsJsonObject().getAsJsonArray("skins"))
      {
        final JsonObject skin = element.getAsJsonObject();
        results.add(new SkinResult(skin.get("uuid").getAsString(), skin.get("name").getAsString(),
          skin.get("url").getAsString(), "slim".equalsIgnoreCase(skin.get("variant").getAsString()) ? "SLIM" : "CLASSIC"));
      }
      // A missing hasMore field means there is no further page.
      return new SearchPage(results, json.getAsJsonObject().has("hasMore") && json.getAsJsonObject().get("hasMore").getAsBoolean());
    });
  }

  /**
   * A player's skin by name: Mojang's name to uuid, then the session profile's textures property.
   * Completes with null when there is no such player or the player has no skin.
   */
  public static CompletableFuture<SkinResult> lookup(String name)
  {
    final String profileUrl = base("emoteselect.mojangApi", "https://api.mojang.com") + "/users/profiles/minecraft/"
      + URLEncoder.encode(name.trim(), StandardCharsets.UTF_8);
    return getJson(profileUrl).thenCompose(profile ->
    {
      // A null profile means the name service answered 204 or 404, so there is no such player.
      if (profile == null)
      {
        return CompletableFuture.completedFuture(null);
      }
      final String id = profile.getAsJsonObject().get("id").getAsString();
      final String playerName = profile.getAsJsonObject().get("name").getAsString();
      // The second request uses the id from the first answer. The result carries the service's
      // spelling of the name, not the text that was typed.
      return getJson(base("emoteselect.sessionServer", "https://sessionserver.mojang.com") + "/session/minecraft/profile/" + id)
        .thenApply(session -> session == null ? null : skinOf(id, playerName, session.getAsJsonObject()));
    });
  }

  public static CompletableFuture<SaveResult> saveSkin(SkinResult result, Path libraryDir, String displayName)
  {
    // The bytes come from the remote image cache; a failed download becomes ERROR through the
    // exceptionally at the end.
    return RemoteImageTextureCache.bytes(result.skinUrl()).thenApply(bytes ->
    {
      try
      {
        // Every library file is compared by full content, favourites included, so the same image
        // saved under another name still counts as DUPLICATE.
        for (final TreeSkinLibrary.TreeSkin skin : TreeSkinLibrary.list(libraryDir, false))
        {
          if (Arrays.equals(Files.readAllBytes(skin.file()), bytes))
          {
            return SaveResult.DUPLICATE;
          }
        }
        // The file name is the cleaned display name with spaces turned into underscores. A name
        // that is taken gets a counter starting at 2, for example Steve.png, then Steve_2.png,
        // then Steve_3.png.
        final String base = TreeSkinLibrary.cleanDisplayName(displayName).replace(' ', '_');
        Path file = libraryDir.resolve(base + ".png");
        for (int i = 2; Files.exists(file); i++)
        {
          file = libraryDir.resolve(base + "_" + i + ".png");
        }
        Files.write(file, bytes);
        // The metadata keeps the cleaned name with its spaces, and a new skin is never a
        // favourite.
        TreeSkinLibrary.put(file, TreeSkinLibrary.cleanDisplayName(displayName), "SLIM".equalsIgnoreCase(result.model()), false);
        return SaveResult.SAVED;
      }
      catch (IOException exception)
      {
        System.err.println("[TREE_SKIN] Save failed: " + exception);
        return SaveResult.ERROR;
      }
    }).exceptionally(error -> SaveResult.ERROR);
  }

  /**
   * Deletes only a regular PNG directly inside the library folder, and its metadata entry.
   */
  public static DeleteResult deleteLocalSkin(Path file, Path libraryDir)
  {
    if (file == null || libraryDir == null)
    {
      return DeleteResult.FAILED;
    }
    final Path root = libraryDir.toAbsolutePath().normalize();
    final Path target = file.toAbsolutePath().normalize();
    // Both paths are made absolute and normalised, and the file's parent must be exactly the
    // library folder. A path with ".." that leads into a subfolder or out of the library therefore
    // fails. The .png check ignores case.
    if (!root.equals(target.getParent()) || !Files.isRegularFile(target)
      || !target.getFileName().toString().toLowerCase().endsWith(".png"))
    {
      return DeleteResult.FAILED;
    }
    try
    {
      // The metadata entry is dropped only after the file itself has been deleted.
      Files.delete(target);
      TreeSkinLibrary.forget(target);
      return DeleteResult.DELETED;
    }
    catch (IOException exception)
    {
      return DeleteResult.FAILED;
    }
  }

  /**
   * Uses the system property if it is set, otherwise the fallback, and strips one trailing slash
   * so callers can append paths that start with "/".
   */
  static String base(String property, String fallback)
  {
    final String value = System.getProperty(property, fallback);
    return value.endsWith("/") ? value.substring(0, value.length() - 1) : value;
  }

  private static SkinResult skinOf(String id, String name, JsonObject session)
  {
    // Only the first property named textures is used. Its value is Base64-encoded JSON whose
    // textures.SKIN object holds the url and an optional metadata.model.
    for (final JsonElement property : session.getAsJsonArray("properties"))
    {
      if (!"textures".equals(property.getAsJsonObject().get("name").getAsString()))
      {
        continue;
      }
      final String decoded = new String(Base64.getDecoder().decode(property.getAsJsonObject().get("value").getAsString()),
        StandardCharsets.UTF_8);
      final JsonObject skin = JsonParser.parseString(decoded).getAsJsonObject().getAsJsonObject("textures").getAsJsonObject("SKIN");
      // A player without a SKIN entry yields null.
      if (skin == null)
      {
        return null;
      }
      // The skin is slim only when metadata.model says "slim"; missing metadata means CLASSIC.
      final boolean slim = skin.has("metadata")
        && "slim".equalsIgnoreCase(skin.getAsJsonObject("metadata").get("model").getAsString());
      return new SkinResult(id, name, skin.get("url").getAsString(), slim ? "SLIM" : "CLASSIC");
    }
    return null;
  }

  /**
   * The reply's JSON, or null for 204 and 404 (nothing there); other failures complete
   * exceptionally.
   */
  private static CompletableFuture<JsonElement> getJson(String url)
  {
    final HttpRequest request = HttpRequest.newBuilder(URI.create(url)).header("Accept", "application/json").GET().build();
    return HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofString()).thenApply(response ->
    {
      // 204 and 404 complete with null rather than failing; lookup relies on this to report an
      // unknown player.
      if (response.statusCode() == 204 || response.statusCode() == 404)
      {
        return null;
      }
      // Any other non-2xx status fails the future with the status and URL in the message.
      if (response.statusCode() / 100 != 2)
      {
        throw new IllegalStateException("HTTP " + response.statusCode() + " from " + url);
      }
      return JsonParser.parseString(response.body());
    });
  }
}
