// Stand-in for Minecraft's other players seen by the client (not the game).
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

public class RemotePlayer extends AbstractClientPlayer {
    public RemotePlayer(GameProfile gameProfile) {
        super(gameProfile);
    }
}
