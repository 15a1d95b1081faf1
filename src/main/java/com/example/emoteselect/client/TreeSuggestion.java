/*
 * Holds one suggestion row for display. Each Type carries an ARGB accent colour, and both enums
 * look up their label text by their lower-cased constant name.
 */
package com.example.emoteselect.client;

import java.time.Instant;

/**
 * One suggestion of the Tree Network's suggestion board.
 */
public record TreeSuggestion(Type type, Status status, String title, String authorName, int score, int commentCount,
  Instant createdAt)
{
  public enum Type
  {
    FEATURE(0xFF75F0A6),
    IDEA(0xFFFFD166),
    BUG(0xFFFF6673);

    private final int accent;

    Type(int accent)
    {
      this.accent = accent;
    }

    public int accent()
    {
      return this.accent;
    }

    public String label()
    {
      // BUG, for example, reads the key suggestions.type.bug.
      return ClientTranslations.get("suggestions.type." + this.name().toLowerCase());
    }
  }

  public enum Status
  {
    PENDING,
    IN_REVIEW,
    PLANNED,
    DONE;

    public String label()
    {
      return ClientTranslations.get("suggestions.status." + this.name().toLowerCase());
    }
  }
}
