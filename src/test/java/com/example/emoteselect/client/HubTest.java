/*
 * Boots a test client in a temporary directory, opens the hub and drives it with simulated clicks
 * and key presses. Each test then checks either the resulting screen or the lines captured by
 * TestClient.out(). Links and screen changes that go to the host show up in that output as log
 * lines, so the tests can check them without opening anything.
 */
package com.example.emoteselect.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.options.VideoSettingsScreen;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HubTest
{
  @TempDir
  Path dir;

  @Test
  void hubKeyRegisteredByTheEntryPointOpensTheHubAndEscapeClosesIt() throws Exception
  {
    final Minecraft client = TestClient.boot(this.dir);
    // A fresh boot shows no screen, so the hub that follows can only have been opened by the test.
    assertNull(client.screen);
    assertInstanceOf(EmoteSelectHubScreen.class, TestClient.openHub(client));
    // 256 is the GLFW key code for Escape; the hub is expected to close itself completely and
    // leave no screen behind.
    client.pressKey(256);
    assertNull(client.screen);
  }

  @Test
  void sidebarOpensTheScreenItNames() throws Exception
  {
    final Minecraft client = TestClient.boot(this.dir);
    TestClient.openHub(client);
    // Each sidebar point is checked from a newly opened hub, because the Escape press before it
    // leaves no screen.
    client.click(123, 153);
    assertInstanceOf(UiSettingsScreen.class, client.screen);
    client.pressKey(256);
    TestClient.openHub(client);
    client.click(123, 122);
    assertInstanceOf(EmoteSelectScreen.class, client.screen);
    client.pressKey(256);
    TestClient.openHub(client);
    client.click(123, 246);
    // The external link is not opened during the test; it is checked through the "[HOST] open"
    // line the client writes instead.
    assertTrue(TestClient.out().contains("[HOST] open https://discord.gg/exampleinvite"));
  }

  @Test
  void toolbarArrowSlidesToTheNextPageAndAnEntryPicksItsPage() throws Exception
  {
    final Minecraft client = TestClient.boot(this.dir);
    TestClient.openHub(client);
    TestClient.pickPage(client, 1, 0);
    // Picking the page is asserted through the content log line, not through a screen class.
    assertTrue(TestClient.out().contains("[TREE_CONTENT] Opening RESOURCE_PACK screen"));
  }

  @Test
  void fpsCardOpensTheVideoSettingsWithoutSodium() throws Exception
  {
    final Minecraft client = TestClient.boot(this.dir);
    final EmoteSelectHubScreen hub = TestClient.openHub(client);
    TestClient.pickPage(client, 2, 1);
    client.click(300, 150);
    // The screen is checked only after a tick, so the card's action is expected to take effect
    // during the tick rather than during the click.
    client.tick();
    assertInstanceOf(VideoSettingsScreen.class, client.screen);
    client.pressKey(256);
    // Escape from the video settings must return to the same hub instance, not to a new hub or to
    // no screen.
    assertEquals(hub, client.screen);
  }

  @Test
  void translationsFormatTheirArgumentsAndShowMissingKeys()
  {
    assertEquals("Installed pack.zip", ClientTranslations.get("tree_content.installed", "pack.zip"));
    assertEquals("3 comments", ClientTranslations.get("suggestions.comments", 3));
    // A missing key comes back as the key text itself rather than as null or an empty string.
    assertEquals("no.such.key", ClientTranslations.get("no.such.key"));
  }
}
