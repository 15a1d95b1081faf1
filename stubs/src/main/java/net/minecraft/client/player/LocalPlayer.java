// Stand-in for Minecraft's local player (not the game).
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

public class LocalPlayer extends AbstractClientPlayer {
    public LocalPlayer(GameProfile gameProfile) {
        super(gameProfile);
    }
}
