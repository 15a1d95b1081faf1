/*
 * Keeps a folder of skin PNGs together with a JSON map from file name to display name, model and
 * favourite flag. list joins the folder's PNGs with that map. put and forget read the whole map,
 * change it and write it back. list, put and forget are synchronized on the class, so one
 * read-modify-write cannot interleave with another.
 */
package com.example.emoteselect.client;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

/**
 * The local skin library: a folder of PNGs, with display name, model and favourite kept in one
 * small metadata file (skins.json) beside them.
 */
public final class TreeSkinLibrary
{
  private static final String METADATA = "skins.json";
  private static final Gson GSON = new Gson();

  private TreeSkinLibrary()
  {
  }

  public record TreeSkin(Path file, String displayName, boolean slim, boolean favorite)
  {
  }

  /**
   * PNGs are matched and sorted by file name, ignoring case. A file without a metadata entry gets
   * its name minus ".png" as the display name, CLASSIC, and no favourite. A folder that cannot be
   * listed gives an empty list.
   */
  public static synchronized List<TreeSkin> list(Path dir, boolean favoritesOnly)
  {
    final Map<String, Entry> entries = readMetadata(dir);
    final List<TreeSkin> skins = new ArrayList<>();
    try (Stream<Path> stream = Files.list(dir))
    {
      for (final Path file : stream.filter(Files::isRegularFile)
        .filter(path -> path.getFileName().toString().toLowerCase().endsWith(".png"))
        .sorted(Comparator.comparing(path -> path.getFileName().toString().toLowerCase()))
        .toList())
      {
        final String fileName = file.getFileName().toString();
        final Entry entry = entries.get(fileName);
        final TreeSkin skin = entry == null
          ? new TreeSkin(file, fileName.substring(0, fileName.length() - 4), false, false)
          : new TreeSkin(file, entry.name, entry.slim, entry.favorite);
        if (!favoritesOnly || skin.favorite())
        {
          skins.add(skin);
        }
      }
    }
    catch (IOException ignored)
    {
      return List.of();
    }
    return skins;
  }

  /**
   * The flag is flipped from the value held in the TreeSkin passed in, so a stale object writes
   * the opposite of its old value.
   */
  public static void toggleFavorite(TreeSkin skin)
  {
    put(skin.file(), skin.displayName(), skin.slim(), !skin.favorite());
  }

  public static void rename(TreeSkin skin, String displayName)
  {
    put(skin.file(), cleanDisplayName(displayName), skin.slim(), skin.favorite());
  }

  /**
   * Trimmed, without characters that are unsafe in a file name, at most 32 long; blank when
   * nothing is left.
   */
  public static String cleanDisplayName(String name)
  {
    if (name == null)
    {
      return "";
    }
    // Removes backslash, slash, colon, asterisk, question mark, double quote, angle brackets, pipe
    // and control characters; for example, "  My:Skin? " becomes "MySkin".
    final String cleaned = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "").trim();
    // The name is trimmed again after the cut, so a space that ends up last after cutting to 32
    // does not remain.
    return cleaned.length() > 32 ? cleaned.substring(0, 32).trim() : cleaned;
  }

  static synchronized void put(Path file, String displayName, boolean slim, boolean favorite)
  {
    // The metadata file lives in the skin file's own folder.
    final Map<String, Entry> entries = readMetadata(file.getParent());
    entries.put(file.getFileName().toString(), new Entry(displayName, slim, favorite));
    writeMetadata(file.getParent(), entries);
  }

  static synchronized void forget(Path file)
  {
    final Map<String, Entry> entries = readMetadata(file.getParent());
    // The file is rewritten only when an entry was actually removed.
    if (entries.remove(file.getFileName().toString()) != null)
    {
      writeMetadata(file.getParent(), entries);
    }
  }

  private static Map<String, Entry> readMetadata(Path dir)
  {
    final Path file = dir.resolve(METADATA);
    if (Files.isRegularFile(file))
    {
      try (Reader reader = Files.newBufferedReader(file))
      {
        // Entries are read into a TreeMap, so they are written back in file-name order.
        final Map<String, Entry> entries = GSON.fromJson(reader, new TypeToken<TreeMap<String, Entry>>() {}.getType());
        if (entries != null)
        {
          return entries;
        }
      }
      catch (Exception exception)
      {
        System.err.println("[TREE_SKIN] Library metadata unreadable: " + exception);
      }
    }
    // Missing, empty and unreadable metadata all give an empty map, so the next write replaces the
    // file with only the new entries.
    return new TreeMap<>();
  }

  private static void writeMetadata(Path dir, Map<String, Entry> entries)
  {
    // The whole file is overwritten; a failed write is only logged, and the change is lost.
    try (Writer writer = Files.newBufferedWriter(dir.resolve(METADATA)))
    {
      GSON.toJson(entries, writer);
    }
    catch (IOException exception)
    {
      System.err.println("[TREE_SKIN] Library metadata not saved: " + exception);
    }
  }

  private record Entry(String name, boolean slim, boolean favorite)
  {
  }
}
