/*
 * Tests the skin library shown on the hub. Before each test, two 64×64 skins, a.png and b.png, are
 * written into emoteselect/skins/library, the client is booted, and the hub is opened. The tests
 * click the carousel, rename and delete controls, then check the library again through
 * TreeSkinLibrary.list or the files on disk.
 */
package com.example.emoteselect.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SkinLibraryTest
{
  @TempDir
  Path dir;
  private Minecraft client;
  private Path library;

  @BeforeEach
  void library() throws Exception
  {
    this.library = this.dir.resolve("emoteselect/skins/library");
    TestClient.png(this.library.resolve("a.png"), 64, 64, 0xFF336699);
    TestClient.png(this.library.resolve("b.png"), 64, 64, 0xFF993366);
    this.client = TestClient.boot(this.dir);
    TestClient.openHub(this.client);
  }

  @Test
  void carouselMovesAndTheFavouriteMarkFollowsTheShownSkin()
  {
    this.client.click(529, 188);
    this.client.click(411, 256);
    final List<TreeSkinLibrary.TreeSkin> favorites = TreeSkinLibrary.list(this.library, true);
    // After the carousel moves and the favourite control is clicked, only b is a favourite, so the
    // mark applies to the skin being shown.
    assertEquals(List.of("b"), favorites.stream().map(TreeSkinLibrary.TreeSkin::displayName).toList());
    this.client.click(514, 106);
    this.client.click(411, 256);
    // After the next two clicks no skin is left as a favourite.
    assertTrue(TreeSkinLibrary.list(this.library, true).isEmpty());
    this.client.click(384, 226);
    assertTrue(TestClient.out().contains("[HOST] open " + this.library.toAbsolutePath()));
  }

  @Test
  void renameRefusesABlankNameAndSavesACleanOne()
  {
    this.client.click(356, 256);
    // 259 is Backspace and 257 is Enter; the first Enter, on a blank name, must be refused and
    // leave the field open for typing.
    this.client.pressKey(259);
    this.client.pressKey(257);
    this.client.type(" Zed/One ");
    this.client.pressKey(257);
    // " Zed/One " is saved as "ZedOne": the outer spaces are trimmed and the slash is removed. The
    // renamed skin is listed before b.
    assertEquals("ZedOne", TreeSkinLibrary.list(this.library, false).get(0).displayName());
    assertEquals("b", TreeSkinLibrary.list(this.library, false).get(1).displayName());
  }

  @Test
  void deleteRemovesTheShownSkinAndRefusesFilesOutsideTheLibrary() throws Exception
  {
    this.client.click(466, 256);
    // The delete has to be confirmed with a second click before the file goes.
    this.client.click(380, 209);
    assertFalse(Files.exists(this.library.resolve("a.png")));
    assertTrue(Files.exists(this.library.resolve("b.png")));

    final Path outside = this.dir.resolve("outside.png");
    TestClient.png(outside, 64, 64, 0xFF000000);
    assertEquals(SkinBrowseService.DeleteResult.FAILED, SkinBrowseService.deleteLocalSkin(outside, this.library));
    assertEquals(SkinBrowseService.DeleteResult.FAILED,
      SkinBrowseService.deleteLocalSkin(this.library.resolve("../../../outside.png"), this.library));
    assertTrue(Files.exists(outside));
  }
}
