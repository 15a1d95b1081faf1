/*
 * Builds an immutable appearance record for the local player from the cosmetics that
 * ClientEmoteState reports as active. It hands that record to TreeNetworkManager only when it
 * differs from the previous one. Callers run tick repeatedly, and the static lastPublished is the
 * only state kept between calls.
 */
package com.example.emoteselect.client.treenetwork.appearance;

import com.example.emoteselect.EmoteType;
import com.example.emoteselect.client.ActiveEmote;
import com.example.emoteselect.client.ClientEmoteState;
import com.example.emoteselect.client.treenetwork.TreeNetworkManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.Minecraft;

/**
 * The local player's appearance, taken from the cosmetics active on the player, published through
 * the manager when it changes.
 */
public final class TreeAppearanceManager {
    private static TreeAppearanceState lastPublished;

    private TreeAppearanceManager() {}

    /**
     * Null without a local player.
     */
    public static TreeAppearanceState snapshotLocal(Minecraft client) {
        if (client == null || client.player == null) {
            return null;
        }
        long gameTime = client.level == null ? 0L : client.level.getGameTime();
        List<String> cosmetics = new ArrayList<>();
        // Indexes 0 to 3 hold aura, particle, arrow trail and name tag; a later active cosmetic in
        // the same slot overwrites an earlier one.
        String[] slots = {"", "", "", ""};
        for (ActiveEmote active : ClientEmoteState.getCosmetics(client.player.getId(), gameTime)) {
            EmoteType type = active.type();
            switch (type.slot()) {
                case AURA -> slots[0] = type.id();
                case PARTICLE -> slots[1] = type.id();
                case ARROW_TRAIL -> slots[2] = type.id();
                case NAME_TAG -> slots[3] = type.id();
                default -> cosmetics.add(type.id());
            }
        }
        // Sorting makes the same set in another order compare equal, so tick does not publish it
        // again.
        cosmetics.sort(null);
        return new TreeAppearanceState(client.player.getUUID(), List.copyOf(cosmetics), slots[0], slots[1], slots[2], slots[3]);
    }

    /**
     * Publishes the snapshot when it differs from the last one seen.
     */
    public static void tick(Minecraft client) {
        TreeAppearanceState snapshot = snapshotLocal(client);
        // Records compare by value. The first snapshot always publishes, since lastPublished
        // starts null, and a missing player leaves lastPublished as it was.
        if (snapshot != null && !Objects.equals(snapshot, lastPublished)) {
            lastPublished = snapshot;
            TreeNetworkManager.instance().publishLocalAppearance(snapshot);
        }
    }
}
