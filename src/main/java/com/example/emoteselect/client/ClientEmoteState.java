package com.example.emoteselect.client;

import com.example.emoteselect.EmoteType;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What each entity plays: at most one emote, which ends after its length, and cosmetics, which stay
 * until stopped (one per single slot).
 */
public final class ClientEmoteState
{
  private static final Map<Integer, Map<EmoteType, ActiveEmote>> ACTIVE = new ConcurrentHashMap<>();

  private ClientEmoteState()
  {
  }

  public static boolean isCosmetic(EmoteType type)
  {
    return type.slot() != EmoteType.Slot.EMOTE;
  }

  /**
   * Starts the type, replacing the entity's emote (for an emote) or the cosmetic in the same single
   * slot.
   */
  public static void play(int entityId, EmoteType type, long gameTime)
  {
    final Map<EmoteType, ActiveEmote> active = ACTIVE.computeIfAbsent(entityId, id -> new ConcurrentHashMap<>());
    if (type.slot() != EmoteType.Slot.COSMETIC)
    {
      active.keySet().removeIf(other -> other.slot() == type.slot());
    }
    active.put(type, new ActiveEmote(type, gameTime));
  }

  public static void stop(int entityId, EmoteType type)
  {
    final Map<EmoteType, ActiveEmote> active = ACTIVE.get(entityId);
    if (active != null)
    {
      active.remove(type);
    }
  }

  public static ActiveEmote getEmote(int entityId, long gameTime)
  {
    for (final ActiveEmote emote : ACTIVE.getOrDefault(entityId, Map.of()).values())
    {
      if (!isCosmetic(emote.type()) && gameTime < emote.startTime() + emote.type().durationTicks())
      {
        return emote;
      }
    }
    return null;
  }

  public static Collection<ActiveEmote> getCosmetics(int entityId, long gameTime)
  {
    return ACTIVE.getOrDefault(entityId, Map.of()).values().stream().filter(emote -> isCosmetic(emote.type())).toList();
  }

  public static ActiveEmote getCosmetic(int entityId, EmoteType type, long gameTime)
  {
    final ActiveEmote emote = ACTIVE.getOrDefault(entityId, Map.of()).get(type);
    return emote != null && isCosmetic(type) ? emote : null;
  }
}
