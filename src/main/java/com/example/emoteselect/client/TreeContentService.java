/*
 * Searches Modrinth for resource packs, data packs or shaders and installs a project's file into a
 * folder. search builds a query with the type's facet and maps each hit to an Entry. download
 * fetches the project's version list, picks a file from the first version, checks its name and
 * writes the bytes. Both go through get, which follows redirects, sends a User-Agent header and
 * fails on any non-2xx status. download never completes exceptionally: failures after the request
 * is built are logged and become an unsuccessful result with an empty name.
 */
package com.example.emoteselect.client;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Resource packs, data packs and shaders from Modrinth: search, and install of a project's newest
 * file into a folder.
 */
public final class TreeContentService
{
  /**
   * Redirects are followed, so a file URL that answers with a redirect still delivers its bytes.
   */
  private static final HttpClient HTTP = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();

  private TreeContentService()
  {
  }

  public enum Type
  {
    /**
     * Each facet is a Modrinth filter of the form key:value; data packs are matched by category
     * rather than by project type.
     */
    RESOURCE_PACK("project_type:resourcepack"),
    DATA_PACK("categories:datapack"),
    SHADER("project_type:shader");

    private final String facet;

    Type(String facet)
    {
      this.facet = facet;
    }
  }

  public record Entry(String projectId, String title, String author, long downloads)
  {
  }

  public record DownloadResult(boolean success, String fileName)
  {
  }

  public static CompletableFuture<List<Entry>> search(Type type, String query, int offset, int limit)
  {
    // The facets value is a JSON array of arrays, such as [["project_type:shader"]], URL-encoded
    // as a whole.
    final String url = api() + "/v2/search?query=" + URLEncoder.encode(query.trim(), StandardCharsets.UTF_8)
      + "&facets=" + URLEncoder.encode("[[\"" + type.facet + "\"]]", StandardCharsets.UTF_8)
      + "&offset=" + offset + "&limit=" + limit;
    return get(url, HttpResponse.BodyHandlers.ofString()).thenApply(body ->
    {
      final List<Entry> entries = new ArrayList<>();
      for (final JsonElement element : JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("hits"))
      {
        final JsonObject hit = element.getAsJsonObject();
        // Every hit must have these four fields, otherwise the future fails.
        entries.add(new Entry(hit.get("project_id").getAsString(), hit.get("title").getAsString(),
          hit.get("author").getAsString(), hit.get("downloads").getAsLong()));
      }
      return entries;
    });
  }

  /**
   * Saves the primary file of the project's newest version into dir under its own name; a name
   * with a path in it is refused.
   */
  public static CompletableFuture<DownloadResult> download(Entry entry, Path dir)
  {
    return get(api() + "/v2/project/" + URLEncoder.encode(entry.projectId(), StandardCharsets.UTF_8) + "/version",
      HttpResponse.BodyHandlers.ofString()).thenCompose(body ->
    {
      // Only the first element of the list is used; it is treated as the newest version.
      final JsonArray versions = JsonParser.parseString(body).getAsJsonArray();
      if (versions.isEmpty())
      {
        throw new IllegalStateException("No version of " + entry.projectId());
      }
      JsonObject file = null;
      // This keeps the last file flagged primary, or the first file when none is flagged. For
      // example, files [a, b(primary), c] give b, and [a, c] give a.
      for (final JsonElement element : versions.get(0).getAsJsonObject().getAsJsonArray("files"))
      {
        if (file == null || element.getAsJsonObject().get("primary").getAsBoolean())
        {
          file = element.getAsJsonObject();
        }
      }
      // If the version has no files, the name is blank, which the check below refuses.
      final String fileName = file == null ? "" : file.get("filename").getAsString();
      final Path root = dir.toAbsolutePath().normalize();
      final Path target = root.resolve(fileName).normalize();
      // A name is refused if it contains either separator or would not land directly in dir after
      // normalising; for example, ".." resolves to dir's parent.
      if (fileName.isBlank() || fileName.contains("/") || fileName.contains("\\") || !root.equals(target.getParent()))
      {
        throw new IllegalStateException("Refused file name: " + fileName);
      }
      return get(file.get("url").getAsString(), HttpResponse.BodyHandlers.ofByteArray()).thenApply(bytes ->
      {
        try
        {
          // The folder is created only after the name has passed the checks and the bytes have
          // arrived.
          Files.createDirectories(root);
          Files.write(target, bytes);
          System.out.println("[TREE_CONTENT] Installed " + fileName);
          return new DownloadResult(true, fileName);
        }
        catch (Exception exception)
        {
          // The exception is wrapped so that it reaches the exceptionally below like any other
          // failure.
          throw new IllegalStateException(exception);
        }
      });
    }).exceptionally(error ->
    {
      System.err.println("[TREE_CONTENT] Download failed: " + error.getMessage());
      return new DownloadResult(false, "");
    });
  }

  private static String api()
  {
    return SkinBrowseService.base("emoteselect.modrinthApi", "https://api.modrinth.com");
  }

  private static <T> CompletableFuture<T> get(String url, HttpResponse.BodyHandler<T> handler)
  {
    final HttpRequest request = HttpRequest.newBuilder(URI.create(url)).header("User-Agent", "emoteselect/1.0.0").GET().build();
    return HTTP.sendAsync(request, handler).thenApply(response ->
    {
      if (response.statusCode() / 100 != 2)
      {
        throw new IllegalStateException("HTTP " + response.statusCode() + " from " + url);
      }
      return response.body();
    });
  }
}
