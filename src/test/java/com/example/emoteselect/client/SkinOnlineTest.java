/*
 * Runs the skin screens of a booted client against a local services server, clicking fixed points
 * of the hub and checking the outcome through the services' own HTTP answers. Each test gets a
 * fresh temp folder. start writes a slim Alex skin and 14 classic skins S00 to S13 into
 * services/skins, starts the services on that folder, boots a client named Alex and opens the hub,
 * and stop shuts the services down. activeSkin is the shared check: it downloads whatever skin the
 * services now serve for Alex, so a test can compare those bytes with a file.
 */
package com.example.emoteselect.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import io.javalin.Javalin;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SkinOnlineTest
{
  /**
   * Alex's profile id. The services answer ids without dashes, so activeSkin strips them before
   * comparing.
   */
  private static final String ALEX = "36532b5e-c442-3dbb-a24c-c7e55d0f979a";
  @TempDir
  Path dir;
  private Javalin services;
  private Minecraft client;
  private Path library;

  @BeforeEach
  void start() throws Exception
  {
    final Path skins = this.dir.resolve("services/skins");
    // Alex's own starting skin. The last test expects these bytes back after the reset.
    TestClient.png(skins.resolve("Alex.slim.png"), 64, 64, 0xFF000100);
    for (int i = 0; i < 14; i++)
    {
      // Fourteen 64x32 skins, more than one 12-row page holds. The fill differs for each index, so
      // a byte comparison tells the files apart.
      TestClient.png(skins.resolve(String.format("S%02d.png", i)), 64, 32, 0xFF010000 * (i + 1));
    }
    this.services = TestClient.services(this.dir.resolve("services"));
    this.client = TestClient.boot(this.dir.resolve("game"), "--username", "Alex", "--server", "play.example.net");
    // Where the client keeps saved skins. The tests wait for files to appear here.
    this.library = this.dir.resolve("game/emoteselect/skins/library");
    TestClient.openHub(this.client);
  }

  @AfterEach
  void stop()
  {
    this.services.stop();
  }

  @Test
  void browsePagesOnAndUseUploadsMarksActiveAndSendsTheFastSync() throws Exception
  {
    this.client.click(310, 106);
    TestClient.frames(this.client, 800);
    for (int i = 0; i < 9; i++)
    {
      this.client.click(529, 217);
    }
    TestClient.frames(this.client, 800);
    for (int i = 0; i < 5; i++)
    {
      this.client.click(529, 217);
    }
    this.client.click(329, 220);
    // Waits on the output captured since boot, ticking and drawing until the message appears or 10
    // s pass.
    TestClient.until(this.client, () -> TestClient.out().contains("[TREE_SKIN] Fast sync sent for local player"));
    assertTrue(TestClient.out().contains("[HOST] sent emoteselect:tree_skin_sync"));
    // The skin served for Alex must be exactly S13's bytes.
    final byte[] s13 = Files.readAllBytes(this.dir.resolve("services/skins/S13.png"));
    assertArrayEquals(s13, this.activeSkin());
    // Of S00 to S13, only S10 to S13 contain s1. In name order, index 3 is therefore S13, which
    // must now count as the active remote skin.
    final SkinBrowseService.SearchPage page = SkinBrowseService.search("s1", 0, 12).join();
    assertTrue(TreeSkinOverrideService.isActiveRemote(page.results().get(3).uuid()));

    this.client.click(439, 220);
    this.client.pressKey(257);
    TestClient.until(this.client, () -> Files.exists(this.library.resolve("S13.png")));
    this.client.click(310, 106);
    TestClient.frames(this.client, 500);
    this.client.click(439, 220);
    this.client.pressKey(257);
    TestClient.frames(this.client, 500);
    // Saving S13 a second time must leave the library at one entry.
    assertEquals(1, TreeSkinLibrary.list(this.library, false).size());
    // DUPLICATE comes back even under the new name Again, so a repeat is caught whatever name it
    // is saved under.
    assertEquals(SkinBrowseService.SaveResult.DUPLICATE,
      SkinBrowseService.saveSkin(page.results().get(3), this.library, "Again").join());
  }

  @Test
  void playerLookupSavesAndLibrarySkinAndDefaultSkinReachTheAccount() throws Exception
  {
    this.client.click(378, 106);
    this.client.click(300, 140);
    this.client.type("s07");
    this.client.click(432, 140);
    TestClient.frames(this.client, 800);
    this.client.click(439, 253);
    this.client.pressKey(257);
    TestClient.until(this.client, () -> Files.exists(this.library.resolve("S07.png")));
    // An unknown name gives null rather than a failed future.
    assertEquals(null, SkinBrowseService.lookup("Nobody").join());

    this.client.click(242, 106);
    this.client.click(301, 256);
    // S07 is the only library skin at this point, so index 0 is it, and the wait ends once it is
    // active.
    TestClient.until(this.client, () -> TreeSkinOverrideService.isActive(TreeSkinLibrary.list(this.library, false).get(0)));
    assertArrayEquals(Files.readAllBytes(this.library.resolve("S07.png")), this.activeSkin());

    this.client.click(384, 278);
    TestClient.until(this.client, () -> !TreeSkinOverrideService.isActive(TreeSkinLibrary.list(this.library, false).get(0)));
    // After the reset, the services serve Alex's starting slim skin again.
    assertArrayEquals(Files.readAllBytes(this.dir.resolve("services/skins/Alex.slim.png")), this.activeSkin());
  }

  @Test
  void accountAnswersMapToTheirErrors() throws Exception
  {
    final Path small = this.library.resolve("small.png");
    TestClient.png(small, 16, 16, 0xFF000000);
    // A 16x16 image is neither 64x64 nor 64x32, and it must come back as INVALID_SKIN.
    assertEquals(TreeSkinError.INVALID_SKIN,
      TreeSkinAccountManager.setSkin(new TreeSkinLibrary.TreeSkin(small, "small", false, false)).join().error());
    // The same 401 status maps two ways by body: the token-expired error gives SESSION_EXPIRED,
    // and a plain Unauthorized gives AUTHENTICATION_FAILED.
    assertEquals(TreeSkinError.SESSION_EXPIRED, TreeSkinAccountManager.result(401, "{\"error\":\"Token expired\"}").error());
    assertEquals(TreeSkinError.AUTHENTICATION_FAILED, TreeSkinAccountManager.result(401, "Unauthorized").error());
    assertEquals(TreeSkinError.RATE_LIMITED, TreeSkinAccountManager.result(429, "").error());
    assertEquals(TreeSkinError.SERVICE_UNAVAILABLE, TreeSkinAccountManager.result(503, "").error());
    // A status with no mapping of its own, such as 404, falls to UNKNOWN.
    assertEquals(TreeSkinError.UNKNOWN, TreeSkinAccountManager.result(404, "").error());
    // With the services stopped, the reset cannot connect, and that must show as NETWORK_ERROR.
    this.services.stop();
    assertEquals(TreeSkinError.NETWORK_ERROR, TreeSkinAccountManager.resetSkin().join().error());
    assertFalse(TreeSkinAccountManager.result(204, "").error() != null);
  }

  /**
   * Looks up Alex's profile, checks that it and the client's player share the Alex id, then
   * downloads the profile's skin URL.
   */
  private byte[] activeSkin()
  {
    final SkinBrowseService.SkinResult result = SkinBrowseService.lookup("Alex").join();
    assertEquals(ALEX.replace("-", ""), result.uuid());
    assertEquals(UUID.fromString(ALEX), this.client.player.getUUID());
    return java.net.http.HttpClient.newHttpClient().sendAsync(
      java.net.http.HttpRequest.newBuilder(java.net.URI.create(result.skinUrl())).build(),
      java.net.http.HttpResponse.BodyHandlers.ofByteArray()).join().body();
  }
}
