package com.example.emoteselect.client;

import com.example.emoteselect.EmoteType;

/**
 * An emote or cosmetic playing on an entity since a game time.
 */
public record ActiveEmote(EmoteType type, long startTime)
{
}
