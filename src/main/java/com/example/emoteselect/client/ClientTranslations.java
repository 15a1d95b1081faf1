/*
 * Loads a bundled JSON map of text keys to English strings once, when the class is first used, and
 * answers every lookup from that map. If the resource is absent or reading it fails, the map is
 * empty, and lookups fall back to the key or the given fallback.
 */
package com.example.emoteselect.client;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

/**
 * English texts of the mod, from assets/emoteselect/lang/en_us.json. A missing key shows the key.
 */
public final class ClientTranslations
{
  private static final Map<String, String> TEXTS = load();

  private ClientTranslations()
  {
  }

  public static String get(String key)
  {
    // An unknown key returns the key itself, so a screen shows something like emote.wave instead
    // of nothing.
    return TEXTS.getOrDefault(key, key);
  }

  public static String get(String key, Object... args)
  {
    return String.format(get(key), args);
  }

  public static String getOrDefault(String key, String fallback)
  {
    return TEXTS.getOrDefault(key, fallback);
  }

  private static Map<String, String> load()
  {
    try (InputStream stream = ClientTranslations.class.getResourceAsStream("/assets/emoteselect/lang/en_us.json"))
    {
      if (stream == null)
      {
        return Map.of();
      }
      try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8))
      {
        // The anonymous TypeToken keeps the generic type, so Gson builds a HashMap of strings
        // rather than a raw map.
        return new Gson().fromJson(reader, new TypeToken<HashMap<String, String>>() {}.getType());
      }
    }
    catch (Exception exception)
    {
      // A failure while reading or parsing is logged and leaves the translations empty.
      System.err.println("[EmoteSelect] Translations unavailable: " + exception);
      return Map.of();
    }
  }
}
