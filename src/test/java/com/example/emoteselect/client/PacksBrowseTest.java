/*
 * Tests browsing and installing content against local services, and tests the search and download
 * calls on their own. Before each test, four zip files are written into per-type folders and
 * served through TestClient.services. Each file's content is its own relative path, so an
 * installed copy can be traced back to its source. The UI tests boot the client in a separate
 * "game" directory and poll with TestClient.until for asynchronous loads and installs. A separate
 * stub HTTP server returns a file name that contains a path, to check that downloads stay inside
 * their target folder.
 */
package com.example.emoteselect.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.sun.net.httpserver.HttpServer;
import io.javalin.Javalin;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PacksBrowseTest
{
  @TempDir
  Path dir;
  private Javalin services;

  @BeforeEach
  void start() throws Exception
  {
    final Path content = this.dir.resolve("services/content");
    for (final String file : new String[] {"resourcepack/Faithful.zip", "resourcepack/Clean.zip", "shader/Sun.zip", "datapack/Trees.zip"})
    {
      Files.createDirectories(content.resolve(file).getParent());
      Files.writeString(content.resolve(file), file);
    }
    // The server is stopped after each test, so every test gets new services built over its own
    // temporary directory.
    this.services = TestClient.services(this.dir.resolve("services"));
  }

  @AfterEach
  void stop()
  {
    this.services.stop();
  }

  @Test
  void browseSearchesAsYouTypeAndInstallsIntoThePagesFolder() throws Exception
  {
    final Minecraft client = TestClient.boot(this.dir.resolve("game"));
    TestClient.openHub(client);
    TestClient.pickPage(client, 1, 0);
    client.click(248, 128);
    // Two resource packs are served, Faithful and Clean, so browsing without a query loads exactly
    // two results.
    TestClient.until(client, () -> TestClient.out().contains("[TREE_CONTENT] Loaded 2 results"));
    client.click(300, 180);
    client.type("fai");
    // Typing "fai" narrows the list to one result, Faithful, without any submit key.
    TestClient.until(client, () -> TestClient.out().contains("[TREE_CONTENT] Loaded 1 results"));
    client.click(470, 221);
    final Path installed = this.dir.resolve("game/resourcepacks/Faithful.zip");
    // The install finishes in the background, so the test polls until the file appears under
    // game/resourcepacks.
    TestClient.until(client, () -> Files.exists(installed));
    assertEquals("resourcepack/Faithful.zip", Files.readString(installed));
  }

  @Test
  void aPageSwitchWhileASearchRunsShowsAndInstallsThatPagesOwnProjects() throws Exception
  {
    final Minecraft client = TestClient.boot(this.dir.resolve("game"));
    TestClient.openHub(client);
    TestClient.pickPage(client, 1, 0);
    client.click(248, 128);
    // The page is switched while the first search may still be running, and the later click must
    // install Trees.zip into emoteselect/other/datapacks. That shows the shown results and the
    // install folder follow the new page, not the stale search.
    client.click(393, 53);
    TestClient.until(client, () -> TestClient.out().contains("[TREE_CONTENT] Loaded "));
    client.click(470, 221);
    TestClient.until(client, () -> Files.exists(this.dir.resolve("game/emoteselect/other/datapacks/Trees.zip")));
  }

  @Test
  void eachTypeSearchesItsOwnProjects()
  {
    assertEquals(List.of("Sun"), titles(TreeContentService.Type.SHADER, ""));
    assertEquals(List.of("Trees"), titles(TreeContentService.Type.DATA_PACK, ""));
    // The lowercase query "cle" matches "Clean", so matching ignores case and finds the query
    // inside the title.
    assertEquals(List.of("Clean"), titles(TreeContentService.Type.RESOURCE_PACK, "cle"));
    assertEquals(List.of(), titles(TreeContentService.Type.RESOURCE_PACK, "none"));
  }

  @Test
  void aFileNameWithAPathIsRefused() throws Exception
  {
    // Port 0 lets the system choose a free port; the stub answers every path with one entry whose
    // file name is "../evil.zip".
    final HttpServer modrinth = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    modrinth.createContext("/", exchange ->
    {
      final byte[] body = ("[{\"files\":[{\"url\":\"http://127.0.0.1:" + exchange.getLocalAddress().getPort()
        + "/f\",\"filename\":\"../evil.zip\",\"primary\":true}]}]").getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    modrinth.start();
    // The system property points the download lookup at the stub server instead of a remote
    // service.
    System.setProperty("emoteselect.modrinthApi", "http://127.0.0.1:" + modrinth.getAddress().getPort());
    try
    {
      final Path packs = this.dir.resolve("packs");
      final TreeContentService.DownloadResult result = TreeContentService.download(
        new TreeContentService.Entry("evil", "Evil", "x", 0), packs).join();
      assertFalse(result.success());
      // With packs as the target, "../evil.zip" would land in the temporary directory itself, so
      // that file must not exist and the result must report failure.
      assertFalse(Files.exists(this.dir.resolve("evil.zip")));
    }
    finally
    {
      modrinth.stop(0);
    }
  }

  private static List<String> titles(TreeContentService.Type type, String query)
  {
    // join() blocks until the search completes, so these checks need no client and no polling.
    return TreeContentService.search(type, query, 0, 10).join().stream().map(TreeContentService.Entry::title).toList();
  }
}
