/*
 * Covers the hub pages that work only on local files and settings: screenshots, the crosshair,
 * resource packs, the menu theme and the clicker game. Each test boots a client in its own
 * temporary directory, prepares files there where the test needs them, and drives the UI with
 * coordinates. It then checks screens, saved files, rendered pixels or the captured host output.
 */
package com.example.emoteselect.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalPagesTest
{
  @TempDir
  Path dir;

  @Test
  void galleryCardOpensTheViewerOnThatScreenshotNewestFirst() throws Exception
  {
    final Path shots = this.dir.resolve("screenshots");
    TestClient.png(shots.resolve("old.png"), 32, 18, 0xFF102030);
    TestClient.png(shots.resolve("new.png"), 32, 18, 0xFF304050);
    // Only old.png gets an explicit time, far in the past, so the two files have a fixed
    // modification order whatever the speed of the machine.
    Files.setLastModifiedTime(shots.resolve("old.png"), FileTime.fromMillis(1_000_000L));
    final Minecraft client = TestClient.boot(this.dir);
    final EmoteSelectHubScreen hub = TestClient.openHub(client);
    TestClient.pickPage(client, 0, 2);
    client.click(380, 150);
    final ScreenshotViewerScreen viewer = assertInstanceOf(ScreenshotViewerScreen.class, client.screen);
    assertEquals("old.png", viewer.current().getFileName().toString());
    // 262 is the GLFW Right arrow; from old.png it steps to new.png in the viewer's order.
    client.pressKey(262);
    assertEquals("new.png", viewer.current().getFileName().toString());
    // Rendering a frame while the viewer shows a screenshot must not fail before the screen is
    // closed.
    client.renderFrame();
    client.pressKey(256);
    assertEquals(hub, client.screen);
  }

  @Test
  void crosshairSettingsAndDrawingChangeTheSavedValues() throws Exception
  {
    final Minecraft client = TestClient.boot(this.dir);
    final EmoteSelectHubScreen hub = TestClient.openHub(client);
    TestClient.pickPage(client, 0, 1);
    client.click(384, 280);
    assertInstanceOf(CrosshairSettingsScreen.class, client.screen);
    client.click(237, 53);
    client.click(195, 157);
    // Twenty clicks on the same point push that setting well past a few steps, and the assertions
    // below expect it to stop at a bound rather than wrap around.
    for (int i = 0; i < 20; i++)
    {
      client.click(195, 131);
    }
    client.pressKey(256);
    // Closing the settings screen with Escape is what writes the preferences to
    // config/emoteselect.json under the boot directory.
    final String saved = Files.readString(this.dir.resolve("config/emoteselect.json"));
    assertTrue(saved.contains("\"crosshairWidth\": 7"), saved);
    assertTrue(saved.contains("\"crosshairScale\": 0.9"), saved);
    assertTrue(saved.contains("\"crosshairGap\": 0"), saved);

    client.click(384, 256);
    assertInstanceOf(CrosshairDrawingScreen.class, client.screen);
    // The grid starts at 243,30 with 14-pixel cells, and the +7 offset hits the centre of a cell:
    // column 5, row 2, at point 320,65. Row 2 must then read ".....#....." (11 cells), with '#' at
    // index 5.
    client.click(243 + 14 * 5 + 7, 30 + 14 * 2 + 7);
    assertEquals(".....#.....", EmoteSelectPreferences.crosshairPattern().get(2));
    client.click(320, 201);
    // This control clears the whole pattern, which leaves an empty list rather than rows of dots.
    assertTrue(EmoteSelectPreferences.crosshairPattern().isEmpty());
    client.pressKey(256);
    assertEquals(hub, client.screen);
  }

  @Test
  void packsListAndDeleteOnlyManagedFiles() throws Exception
  {
    final Path packs = this.dir.resolve("resourcepacks");
    Files.createDirectories(packs);
    Files.writeString(packs.resolve("a.zip"), "a");
    Files.writeString(packs.resolve("notes.txt"), "n");
    final Minecraft client = TestClient.boot(this.dir);
    TestClient.openHub(client);
    TestClient.pickPage(client, 1, 0);
    client.click(318, 128);
    // The row 34 pixels below the first holds nothing, because only a.zip is listed, so this click
    // must delete nothing.
    client.click(509, 185 + 34);
    assertTrue(Files.exists(packs.resolve("a.zip")));
    client.click(509, 185);
    assertFalse(Files.exists(packs.resolve("a.zip")));
    // notes.txt must survive because only .zip files are listed and can be deleted.
    assertTrue(Files.exists(packs.resolve("notes.txt")));
    client.click(496, 128);
    assertTrue(TestClient.out().contains("[HOST] open " + packs.toAbsolutePath()));
  }

  @Test
  void uiSettingsChangeTheThemeTheHubDrawsWith() throws Exception
  {
    final Minecraft client = TestClient.boot(this.dir);
    TestClient.openHub(client);
    // The pixel coordinates are the GUI coordinates doubled, so the check assumes the frame is
    // rendered at scale 2; the accent pixel starts out in the OCEAN theme.
    assertEquals(MenuTheme.OCEAN.accent(), client.renderFrame().getRGB(2 * 186 + 1, 2 * 200));
    client.click(123, 153);
    client.click(320, 59);
    client.pressKey(256);
    TestClient.openHub(client);
    // The hub is reopened so that it draws again with the theme chosen in the UI settings screen.
    assertEquals(MenuTheme.FOREST.accent(), client.renderFrame().getRGB(2 * 186 + 1, 2 * 200));
  }

  @Test
  void treeClickerCountsClicks() throws Exception
  {
    final Minecraft client = TestClient.boot(this.dir);
    final EmoteSelectHubScreen hub = TestClient.openHub(client);
    TestClient.pickPage(client, 2, 2);
    client.click(260, 160);
    final SoloGamesScreen games = assertInstanceOf(SoloGamesScreen.class, client.screen);
    client.click(320, 59);
    final TreeClickerScreen clicker = assertInstanceOf(TreeClickerScreen.class, client.screen);
    client.click(320, 100);
    client.click(320, 100);
    // A click far from the tree must not score, so two clicks on the tree give a score of exactly
    // 2.
    client.click(20, 300);
    assertEquals(2, clicker.score());
    // Escape goes back one screen at a time: from the clicker to the games screen, then to the
    // hub.
    client.pressKey(256);
    assertEquals(games, client.screen);
    client.pressKey(256);
    assertEquals(hub, client.screen);
  }
}
