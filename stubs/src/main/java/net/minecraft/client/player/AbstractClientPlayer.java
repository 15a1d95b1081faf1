// Stand-in for Minecraft's client-side player (not the game).
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.world.entity.Entity;

public abstract class AbstractClientPlayer extends Entity {
    private final GameProfile gameProfile;

    /**
     * Takes no client level, unlike the game's constructor.
     */
    protected AbstractClientPlayer(GameProfile gameProfile) {
        super(gameProfile.id());
        this.gameProfile = gameProfile;
    }

    public GameProfile getGameProfile() {
        return this.gameProfile;
    }
}
