package com.example.emoteselect.client.treenetwork.emote;

import java.util.UUID;

/**
 * An emote started or stopped by a player; sent over the realtime channel only.
 */
public record TreeEmoteEvent(UUID minecraftUuid, String emoteId, boolean stop) {
}
