/*
 * Sets up the client side of the mod. It registers a hub key bound to H by default, registers the
 * Tree skin sync payload for sending from client to server, and hooks into client ticks and client
 * shutdown. At the end of each tick it opens the hub once for each pending key press and then
 * ticks the Tree network manager. When the client stops, the manager is shut down.
 */
package com.example.emoteselect.client;

import com.example.emoteselect.client.treenetwork.TreeNetworkManager;
import com.example.emoteselect.network.TreeSkinSyncPayload;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.KeyMapping;
import org.lwjgl.glfw.GLFW;

public class EmoteSelectClient implements ClientModInitializer
{
  @Override
  public void onInitializeClient()
  {
    final KeyMapping hubKey = KeyBindingHelper.registerKeyBinding(
      new KeyMapping("key.emoteselect.hub", GLFW.GLFW_KEY_H, "key.categories.emoteselect"));
    PayloadTypeRegistry.playC2S().register(TreeSkinSyncPayload.TYPE, TreeSkinSyncPayload.CODEC);
    ClientTickEvents.END_CLIENT_TICK.register(client ->
    {
      // consumeClick takes one queued press per call, so the loop handles every press since the
      // last tick.
      while (hubKey.consumeClick())
      {
        client.gui.setScreen(new EmoteSelectHubScreen());
      }
      TreeNetworkManager.instance().tick(client);
    });
    ClientLifecycleEvents.CLIENT_STOPPING.register(client -> TreeNetworkManager.instance().shutdown());
  }
}
