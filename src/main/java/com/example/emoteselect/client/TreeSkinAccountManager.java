/*
 * Changes the signed-in account's skin through the Minecraft services. uploadSkinBytes builds a
 * multipart body by hand from the variant and the PNG. setSkin reads a library file and uploads
 * it, and resetSkin deletes the active skin. Each request gets the client's access token through
 * request and is sent by send. send maps the HTTP status through result and turns I/O failures
 * into NETWORK_ERROR.
 */
package com.example.emoteselect.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.client.Minecraft;

/**
 * The account's skin at the Minecraft services: upload and reset, with the user's access token.
 */
public final class TreeSkinAccountManager
{
  private static final HttpClient HTTP = HttpClient.newHttpClient();

  private TreeSkinAccountManager()
  {
  }

  public record SkinChangeResult(boolean success, TreeSkinError error)
  {
  }

  public static CompletableFuture<SkinChangeResult> uploadSkinBytes(byte[] bytes, String fileName, boolean slim)
  {
    // A random boundary makes it unlikely that the separator appears inside the PNG bytes.
    final String boundary = "----TreeSkin" + UUID.randomUUID().toString().replace("-", "");
    final ByteArrayOutputStream body = new ByteArrayOutputStream();
    final String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"variant\"\r\n\r\n"
      + (slim ? "slim" : "classic") + "\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
      + fileName.replace("\"", "") + "\"\r\nContent-Type: image/png\r\n\r\n";
    body.writeBytes(head.getBytes(StandardCharsets.UTF_8));
    body.writeBytes(bytes);
    // The closing delimiter is the boundary followed by two dashes.
    body.writeBytes(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
    return send(request("/minecraft/profile/skins")
      .header("Content-Type", "multipart/form-data; boundary=" + boundary)
      .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())));
  }

  public static CompletableFuture<SkinChangeResult> setSkin(TreeSkinLibrary.TreeSkin skin)
  {
    try
    {
      return uploadSkinBytes(Files.readAllBytes(skin.file()), skin.file().getFileName().toString(), skin.slim());
    }
    catch (IOException exception)
    {
      // An unreadable file is reported as INVALID_SKIN, and no request is sent.
      return CompletableFuture.completedFuture(new SkinChangeResult(false, TreeSkinError.INVALID_SKIN));
    }
  }

  public static CompletableFuture<SkinChangeResult> resetSkin()
  {
    return send(request("/minecraft/profile/skins/active").DELETE());
  }

  /**
   * Maps an HTTP answer to the result: 2xx success, 401 authentication (or an expired session when
   * the service says so), 400 invalid skin, 429 rate limited, 5xx unavailable.
   */
  static SkinChangeResult result(int status, String body)
  {
    if (status / 100 == 2)
    {
      return new SkinChangeResult(true, null);
    }
    final TreeSkinError error = switch (status)
    {
      // A 401 counts as SESSION_EXPIRED only when the body mentions "expired" in any letter case.
      case 401 -> body != null && body.toLowerCase().contains("expired")
        ? TreeSkinError.SESSION_EXPIRED : TreeSkinError.AUTHENTICATION_FAILED;
      case 400 -> TreeSkinError.INVALID_SKIN;
      case 429 -> TreeSkinError.RATE_LIMITED;
      // Any other non-2xx status below 500, such as 403, maps to UNKNOWN.
      default -> status >= 500 ? TreeSkinError.SERVICE_UNAVAILABLE : TreeSkinError.UNKNOWN;
    };
    System.err.println("[TREE_SKIN] Skin change refused: HTTP " + status);
    return new SkinChangeResult(false, error);
  }

  private static HttpRequest.Builder request(String path)
  {
    final String token = Minecraft.getInstance().getUser().getAccessToken();
    final HttpRequest.Builder builder = HttpRequest.newBuilder(
      URI.create(SkinBrowseService.base("emoteselect.servicesApi", "https://api.minecraftservices.com") + path));
    // No Authorization header is sent when the token is null or blank.
    return token == null || token.isBlank() ? builder : builder.header("Authorization", "Bearer " + token);
  }

  private static CompletableFuture<SkinChangeResult> send(HttpRequest.Builder request)
  {
    return HTTP.sendAsync(request.build(), HttpResponse.BodyHandlers.ofString())
      .thenApply(response -> result(response.statusCode(), response.body()))
      .exceptionally(error ->
      {
        // sendAsync failures may arrive wrapped in a CompletionException; unwrapping it lets an
        // IOException be recognised.
        final Throwable cause = error instanceof CompletionException && error.getCause() != null ? error.getCause() : error;
        if (cause instanceof IOException)
        {
          return new SkinChangeResult(false, TreeSkinError.NETWORK_ERROR);
        }
        // Failures other than I/O stay exceptional for the caller.
        throw new CompletionException(cause);
      });
  }
}
