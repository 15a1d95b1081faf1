/*
 * Builds paths of the form gameDirectory/emoteselect/kind/name, where kind is skins or other, and
 * creates the folders on each call.
 */
package com.example.emoteselect.client;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;

/**
 * The mod's folders under the game directory, created on use.
 */
public final class TreeUserStorage
{
  private TreeUserStorage()
  {
  }

  public static Path skins(String name)
  {
    return folder("skins", name);
  }

  public static Path other(String name)
  {
    return folder("other", name);
  }

  private static Path folder(String kind, String name)
  {
    final Path dir = Minecraft.getInstance().gameDirectory.toPath().resolve("emoteselect").resolve(kind).resolve(name);
    try
    {
      Files.createDirectories(dir);
    }
    catch (IOException exception)
    {
      // A failure is only logged; the path is still returned, so the folder may not exist.
      System.err.println("[EmoteSelect] Folder not created: " + dir + " (" + exception + ")");
    }
    return dir;
  }
}
