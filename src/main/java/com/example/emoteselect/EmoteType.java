package com.example.emoteselect;

/**
 * Emotes, which play for a while, and cosmetics, which stay until stopped: list cosmetics, and one
 * per single slot (aura, particle, arrow trail, name tag).
 */
public enum EmoteType
{
  WAVE("wave", Slot.EMOTE, 40),
  DANCE("dance", Slot.EMOTE, 100),
  CLAP("clap", Slot.EMOTE, 30),
  BOW("bow", Slot.EMOTE, 30),
  HALO("halo", Slot.COSMETIC, 0),
  WINGS("wings", Slot.COSMETIC, 0),
  LEAF_AURA("leaf_aura", Slot.AURA, 0),
  FLAME_AURA("flame_aura", Slot.AURA, 0),
  HEART_PARTICLES("heart_particles", Slot.PARTICLE, 0),
  SPARK_TRAIL("spark_trail", Slot.ARROW_TRAIL, 0),
  RAINBOW_NAMETAG("rainbow_nametag", Slot.NAME_TAG, 0);

  private final String id;
  private final Slot slot;
  private final int durationTicks;

  EmoteType(String id, Slot slot, int durationTicks)
  {
    this.id = id;
    this.slot = slot;
    this.durationTicks = durationTicks;
  }

  public String id()
  {
    return this.id;
  }

  public Slot slot()
  {
    return this.slot;
  }

  public int durationTicks()
  {
    return this.durationTicks;
  }

  public static EmoteType byId(String id)
  {
    for (final EmoteType type : values())
    {
      if (type.id.equals(id))
      {
        return type;
      }
    }
    return null;
  }

  public enum Slot
  {
    EMOTE,
    COSMETIC,
    AURA,
    PARTICLE,
    ARROW_TRAIL,
    NAME_TAG
  }
}
