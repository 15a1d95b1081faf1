package com.example.emoteselect.client;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import com.example.standin.services.ServicesMain;
import io.javalin.Javalin;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;

/**
 * Drives one stand-in client the way a person would; hub coordinates are those of the 640x360 GUI.
 */
final class TestClient
{
  static final String KEY = "testkey";
  private static final String[][] PAGES = {
    {"hub.skins", "hub.crosshair", "hub.gallery"},
    {"hub.resource_pack", "hub.data_packs", "hub.shader"},
    {"hub.suggestions", "hub.fps", "hub.games"}};
  private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();

  static
  {
    final PrintStream original = System.out;
    System.setOut(new PrintStream(new java.io.OutputStream()
    {
      @Override
      public void write(int b)
      {
        original.write(b);
        synchronized (OUT)
        {
          OUT.write(b);
        }
      }
    }, true));
  }

  private TestClient()
  {
  }

  /** Boots a client; what was printed before is forgotten. */
  static Minecraft boot(Path gameDir, String... args) throws Exception
  {
    synchronized (OUT)
    {
      OUT.reset();
    }
    final String[] all = new String[args.length + 2];
    all[0] = "--gameDir";
    all[1] = gameDir.toString();
    System.arraycopy(args, 0, all, 2, args.length);
    return Main.boot(all);
  }

  static EmoteSelectHubScreen openHub(Minecraft client)
  {
    client.pressKey('H');
    client.tick();
    return (EmoteSelectHubScreen) client.screen;
  }

  /** Ticks and draws frames until the condition holds (at most 10 s). */
  static void until(Minecraft client, BooleanSupplier condition) throws InterruptedException
  {
    final long end = System.currentTimeMillis() + 10_000L;
    while (!condition.getAsBoolean())
    {
      if (System.currentTimeMillis() > end)
      {
        throw new AssertionError("condition not reached");
      }
      client.tick();
      client.renderFrame();
      Thread.sleep(20L);
    }
  }

  static void frames(Minecraft client, long millis) throws InterruptedException
  {
    Main.run(client, millis);
  }

  /** What has been printed since the last boot. */
  static String out()
  {
    synchronized (OUT)
    {
      return OUT.toString();
    }
  }

  /** Starts the services stand-in on the folder and points every base URL of the mod at it. */
  static Javalin services(Path dir)
  {
    final Javalin app = ServicesMain.start(dir, 0, KEY);
    final String base = "http://127.0.0.1:" + app.port();
    for (final String property : new String[] {"mojangApi", "sessionServer", "servicesApi", "skinGallery", "modrinthApi"})
    {
      System.setProperty("emoteselect." + property, base);
    }
    return app;
  }

  static void png(Path file, int w, int h, int argb) throws Exception
  {
    final BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    for (int y = 0; y < h; y++)
    {
      for (int x = 0; x < w; x++)
      {
        image.setRGB(x, y, argb + x);
      }
    }
    file.getParent().toFile().mkdirs();
    ImageIO.write(image, "png", file.toFile());
  }

  /**
   * Slides the toolbar right to its page (0 to 2) with its arrow and clicks the entry, at the x the
   * hub lays it out.
   */
  static void pickPage(Minecraft client, int toolbarPage, int entry) throws InterruptedException
  {
    for (int i = 0; i < toolbarPage; i++)
    {
      client.click(554, 53);
      frames(client, 400);
    }
    final String[] labelKeys = PAGES[toolbarPage];
    final int[] widths = new int[labelKeys.length];
    int total = 6 * (labelKeys.length - 1);
    for (int i = 0; i < labelKeys.length; i++)
    {
      widths[i] = Math.max(58, client.font.width(ClientTranslations.get(labelKeys[i])) + 18);
      total += widths[i];
    }
    int x = 230 + Math.max(0, (306 - total) / 2);
    for (int i = 0; i < entry; i++)
    {
      x += widths[i] + 6;
    }
    client.click(x + 10, 53);
  }
}
