/*
 * Holds the mod's settings in one Data object, loaded lazily from a JSON file under the game
 * directory and written back after every change. Every getter and setter goes through data(),
 * which reloads from disk whenever the resolved file path differs from the one loaded last.
 * Setters change a field and call save() at once; integer crosshair settings are clamped to fixed
 * ranges, and the scale is rounded to one decimal.
 */
package com.example.emoteselect.client;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import net.minecraft.client.Minecraft;

/**
 * The mod's settings, saved as JSON in the game directory's config/emoteselect.json.
 */
public final class EmoteSelectPreferences
{
  private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
  /**
   * The path the current data came from; it is null until the first data() call, so that first
   * call always loads the file.
   */
  private static Path loadedFrom;
  private static Data data = new Data();

  private EmoteSelectPreferences()
  {
  }

  public enum MenuFont
  {
    PLAIN,
    SHADOW,
    BOLD;

    public String label()
    {
      return ClientTranslations.get("ui_settings.font." + this.name().toLowerCase());
    }
  }

  public static MenuTheme menuTheme()
  {
    // A JSON file can leave the theme null, so a null theme falls back to OCEAN.
    return data().menuTheme == null ? MenuTheme.OCEAN : data().menuTheme;
  }

  public static void setMenuTheme(MenuTheme theme)
  {
    data().menuTheme = theme;
    save();
  }

  public static MenuFont menuFont()
  {
    return data().menuFont == null ? MenuFont.PLAIN : data().menuFont;
  }

  public static void setMenuFont(MenuFont font)
  {
    data().menuFont = font;
    save();
  }

  public static int treeCrosshairWidth()
  {
    return data().crosshairWidth;
  }

  public static int treeCrosshairHeight()
  {
    return data().crosshairHeight;
  }

  public static int treeCrosshairThickness()
  {
    return data().crosshairThickness;
  }

  public static int treeCrosshairGap()
  {
    return data().crosshairGap;
  }

  public static float treeCrosshairScale()
  {
    return data().crosshairScale;
  }

  public static void adjustTreeCrosshairWidth(int delta)
  {
    // Width and height stay within 1 to 20, thickness within 1 to 6 and gap within 0 to 10. A step
    // past either end leaves the value at that end.
    data().crosshairWidth = clamp(data().crosshairWidth + delta, 1, 20);
    save();
  }

  public static void adjustTreeCrosshairHeight(int delta)
  {
    data().crosshairHeight = clamp(data().crosshairHeight + delta, 1, 20);
    save();
  }

  public static void adjustTreeCrosshairThickness(int delta)
  {
    data().crosshairThickness = clamp(data().crosshairThickness + delta, 1, 6);
    save();
  }

  public static void adjustTreeCrosshairGap(int delta)
  {
    data().crosshairGap = clamp(data().crosshairGap + delta, 0, 10);
    save();
  }

  public static void adjustTreeCrosshairScale(float delta)
  {
    // Rounds to one decimal so repeated 0.1 steps do not drift: 1.0 plus 0.1 gives 1.1, and a
    // result of 3.1 is then capped at 3.0.
    final float scaled = Math.round((data().crosshairScale + delta) * 10.0F) / 10.0F;
    data().crosshairScale = Math.max(0.5F, Math.min(3.0F, scaled));
    save();
  }

  /**
   * The drawn crosshair, one string a row with '#' for a filled cell; empty when none is drawn.
   */
  public static List<String> crosshairPattern()
  {
    // Returns an unmodifiable copy, so callers cannot change the stored list.
    return data().crosshairPattern == null ? List.of() : List.copyOf(data().crosshairPattern);
  }

  public static void setCrosshairPattern(List<String> rows)
  {
    // The list is copied, so later changes to the caller's list do not alter the stored pattern.
    data().crosshairPattern = new ArrayList<>(rows);
    save();
  }

  private static int clamp(int value, int min, int max)
  {
    return Math.max(min, Math.min(max, value));
  }

  private static Path file()
  {
    return Minecraft.getInstance().gameDirectory.toPath().resolve("config").resolve("emoteselect.json");
  }

  private static synchronized Data data()
  {
    final Path file = file();
    // The file is read once per path and is read again only when the resolved game directory path
    // changes.
    if (!file.equals(loadedFrom))
    {
      loadedFrom = file;
      data = new Data();
      if (Files.isRegularFile(file))
      {
        try (Reader reader = Files.newBufferedReader(file))
        {
          final Data loaded = GSON.fromJson(reader, Data.class);
          // An empty file parses to null, which is replaced by defaults.
          data = loaded == null ? new Data() : loaded;
        }
        catch (Exception exception)
        {
          // A parse failure keeps the fresh defaults set above. loadedFrom stays set, so the
          // unreadable file is not read again until the path changes.
          System.err.println("[EmoteSelect] Settings unreadable, defaults used: " + exception);
        }
      }
    }
    return data;
  }

  private static synchronized void save()
  {
    try
    {
      // Creates the config directory on the first save. Both methods are synchronized on the
      // class, so a save cannot interleave with a reload.
      Files.createDirectories(file().getParent());
      try (Writer writer = Files.newBufferedWriter(file()))
      {
        // data() first reloads if the path has changed, so the written data belongs to the file it
        // is written to.
        GSON.toJson(data(), writer);
      }
    }
    catch (Exception exception)
    {
      System.err.println("[EmoteSelect] Settings not saved: " + exception);
    }
  }

  /**
   * The field initialisers are the defaults; Gson fills in only the keys present in the file.
   */
  private static final class Data
  {
    private MenuTheme menuTheme = MenuTheme.OCEAN;
    private MenuFont menuFont = MenuFont.PLAIN;
    private int crosshairWidth = 6;
    private int crosshairHeight = 6;
    private int crosshairThickness = 1;
    private int crosshairGap = 2;
    private float crosshairScale = 1.0F;
    private List<String> crosshairPattern = new ArrayList<>();
  }
}
