/*
 * Tracks which skin the local player has chosen as an override, and loads its image. applyInstant
 * and applyLocal decode an image into the shared OVERRIDE texture, and they record the choice only
 * once decoding has succeeded. applyRemote records the uuid and logs the given texture without
 * loading anything. All three, and clear, go through set, which keeps at most one of the remote
 * uuid and the local file key, so the isActive checks answer for a single choice at a time.
 */
package com.example.emoteselect.client;

import java.nio.file.Files;

import com.mojang.blaze3d.platform.NativeImage;
import net.minecraft.resources.Identifier;

/**
 * The local player's one skin override: the skin shown at once after an account change, remote
 * (by the result's uuid) or local (by the library file).
 */
public final class TreeSkinOverrideService
{
  /**
   * Every instant or local override registers its image under this one id.
   */
  private static final Identifier OVERRIDE = Identifier.fromNamespaceAndPath("emoteselect", "skin_override");
  private static String activeRemote;
  private static String activeLocal;

  private TreeSkinOverrideService()
  {
  }

  public static boolean isActiveRemote(String uuid)
  {
    return uuid != null && uuid.equals(activeRemote);
  }

  public static boolean isActive(TreeSkinLibrary.TreeSkin skin)
  {
    return skin != null && activeLocal != null && activeLocal.equals(key(skin));
  }

  public static boolean applyInstant(String uuid, byte[] bytes, boolean slimModel)
  {
    try
    {
      LocalSkinTextureCache.register(OVERRIDE, NativeImage.read(bytes));
    }
    catch (Exception exception)
    {
      // A decode or register failure leaves the previous choice recorded.
      return false;
    }
    set(uuid, null, OVERRIDE, slimModel);
    return true;
  }

  public static boolean applyRemote(String uuid, Identifier remoteTexture, boolean slimModel)
  {
    set(uuid, null, remoteTexture, slimModel);
    return true;
  }

  public static boolean applyLocal(TreeSkinLibrary.TreeSkin skin)
  {
    try
    {
      LocalSkinTextureCache.register(OVERRIDE, NativeImage.read(Files.readAllBytes(skin.file())));
    }
    catch (Exception exception)
    {
      return false;
    }
    set(null, key(skin), OVERRIDE, skin.slim());
    return true;
  }

  public static void clear()
  {
    set(null, null, null, false);
  }

  private static void set(String remote, String local, Identifier id, boolean slimModel)
  {
    activeRemote = remote;
    activeLocal = local;
    System.out.println("[TREE_SKIN] Override " + (id == null ? "cleared" : "set to " + id + (slimModel ? " (slim)" : "")));
  }

  private static String key(TreeSkinLibrary.TreeSkin skin)
  {
    // The path is made absolute and normalized, so two paths to the same file give one key.
    return skin.file().toAbsolutePath().normalize().toString();
  }
}
