/*
 * Keeps the latest appearance per uuid in a concurrent map, so it can be filled and read from
 * different threads. accept overwrites the entry for a uuid, and retainOnly prunes the map to a
 * given set of uuids.
 */
package com.example.emoteselect.client.treenetwork.cache;

import com.example.emoteselect.client.treenetwork.appearance.TreeAppearanceState;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Appearances of the players of the current context, keyed by Minecraft uuid.
 */
public final class TreeNetworkCache {
    private final Map<UUID, TreeAppearanceState> states = new ConcurrentHashMap<>();

    public void accept(TreeAppearanceState state) {
        // Null states and states without a uuid are ignored.
        if (state != null && state.minecraftUuid() != null) {
            this.states.put(state.minecraftUuid(), state);
        }
    }

    public TreeAppearanceState get(UUID uuid) {
        return uuid == null ? null : this.states.get(uuid);
    }

    public void retainOnly(Collection<UUID> uuids) {
        // Removing through keySet drops those entries from the map; an empty collection empties
        // the cache.
        this.states.keySet().retainAll(uuids);
    }

    public void clear() {
        this.states.clear();
    }

    public int size() {
        return this.states.size();
    }
}
