// Stand-in for Minecraft's client level (not the game): its players and its clock.
package net.minecraft.client.multiplayer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.player.AbstractClientPlayer;

public class ClientLevel {
    private final List<AbstractClientPlayer> players = new CopyOnWriteArrayList<>();
    private long gameTime;

    public List<AbstractClientPlayer> players() {
        return this.players;
    }

    public long getGameTime() {
        return this.gameTime;
    }

    /** Host: one tick of the clock. */
    public void tickTime() {
        this.gameTime++;
    }
}
