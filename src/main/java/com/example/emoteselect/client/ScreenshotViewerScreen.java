/*
 * Shows one screenshot from a fixed list, scaled to fit the screen, with its file name, modified
 * date and position in the list. The constructor, the arrow buttons and the Left/Right keys all go
 * through show, which wraps the index and reads the image's pixel size. Rendering uses that size
 * to work out a scale and asks the thumbnail cache for a texture of exactly the drawn size. A size
 * of zero marks a file that could not be read, and then only the text and buttons are drawn.
 * Closing returns to the parent screen.
 */
package com.example.emoteselect.client;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

import com.mojang.blaze3d.platform.NativeImage;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import org.lwjgl.glfw.GLFW;

/**
 * One screenshot as large as fits, with its name and date; previous and next wrap around.
 */
public class ScreenshotViewerScreen extends Screen
{
  /**
   * Day, month and year with 24-hour time; date() formats it in the system time zone.
   */
  private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");
  private final Screen parent;
  private final List<Path> screenshots;
  private int index;
  private int imageWidth;
  private int imageHeight;

  public ScreenshotViewerScreen(Screen parent, List<Path> screenshots, int index)
  {
    super(Component.literal(ClientTranslations.get("gallery.viewer")));
    this.parent = parent;
    // The list is copied, so its size stays fixed for the floorMod in show.
    this.screenshots = List.copyOf(screenshots);
    // The starting index goes through show so that an out-of-range value is wrapped too; for
    // example, -1 with five screenshots gives 4.
    this.show(index);
  }

  public Path current()
  {
    return this.screenshots.get(this.index);
  }

  @Override
  public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick)
  {
    final MenuTheme theme = EmoteSelectPreferences.menuTheme();
    graphics.fill(0, 0, this.width, this.height, 0xF0080B12);
    final int maxW = this.width - 80;
    final int maxH = this.height - 50;
    if (this.imageWidth > 0 && this.imageHeight > 0)
    {
      // This is the largest uniform scale that fits an area 80 pixels narrower and 50 shorter than
      // the screen. For example, a 1920x1080 shot on a 400x250 screen gives min(320/1920,
      // 200/1080) = 0.1667, so it is drawn at 320x180.
      final float fit = Math.min(maxW / (float) this.imageWidth, maxH / (float) this.imageHeight);
      final int w = Math.max(1, Math.round(this.imageWidth * fit));
      final int h = Math.max(1, Math.round(this.imageHeight * fit));
      // The texture is requested at the drawn size on every frame; while the cache returns null,
      // no image or outline is drawn.
      final Identifier texture = ScreenshotThumbnailCache.texture(this.current(), w, h);
      if (texture != null)
      {
        final int x = (this.width - w) / 2;
        // The image is centred vertically within the image area, which starts 10 pixels from the
        // top.
        final int y = 10 + (maxH - h) / 2;
        graphics.blit(RenderPipelines.GUI_TEXTURED, texture, x, y, 0.0F, 0.0F, w, h, w, h);
        graphics.outline(x - 1, y - 1, w + 2, h + 2, theme.accent());
      }
    }
    final String name = this.current().getFileName().toString();
    graphics.text(this.font, name, 40, this.height - 30, -1);
    // The position is shown 1-based, for example "3 / 7".
    graphics.text(this.font, this.date() + "  (" + (this.index + 1) + " / " + this.screenshots.size() + ")", 40, this.height - 18, 0xFF9AA8C7);
    theme.button(graphics, this.font, 8, this.height / 2 - 9, 24, "<", mouseX, mouseY);
    theme.button(graphics, this.font, this.width - 32, this.height / 2 - 9, 24, ">", mouseX, mouseY);
  }

  @Override
  public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick)
  {
    // These hit boxes must stay in step with the button positions passed to theme.button in
    // extractRenderState: 24 wide and 18 high, at the left and right edges.
    if (MenuTheme.inside(event.x(), event.y(), 8, this.height / 2 - 9, 24, 18))
    {
      this.show(this.index - 1);
      return true;
    }
    if (MenuTheme.inside(event.x(), event.y(), this.width - 32, this.height / 2 - 9, 24, 18))
    {
      this.show(this.index + 1);
      return true;
    }
    return super.mouseClicked(event, doubleClick);
  }

  @Override
  public boolean keyPressed(KeyEvent event)
  {
    if (event.key() == GLFW.GLFW_KEY_LEFT || event.key() == GLFW.GLFW_KEY_RIGHT)
    {
      this.show(this.index + (event.key() == GLFW.GLFW_KEY_LEFT ? -1 : 1));
      return true;
    }
    return super.keyPressed(event);
  }

  @Override
  public void onClose()
  {
    this.minecraft.gui.setScreen(this.parent);
  }

  private void show(int next)
  {
    // floorMod wraps in both directions; with 5 screenshots, 5 becomes 0 and -1 becomes 4.
    this.index = Math.floorMod(next, this.screenshots.size());
    // The whole file is decoded only to learn its dimensions. Any failure, such as a missing file
    // or one that is not an image, sets both sizes to 0, which rendering treats as nothing to
    // draw.
    try (NativeImage image = NativeImage.read(Files.readAllBytes(this.current())))
    {
      this.imageWidth = image.getWidth();
      this.imageHeight = image.getHeight();
    }
    catch (Exception exception)
    {
      this.imageWidth = 0;
      this.imageHeight = 0;
    }
  }

  private String date()
  {
    try
    {
      // This is the file's last-modified time in the system zone. Any error gives an empty string,
      // so the line still shows the position.
      return DATE.format(Instant.ofEpochMilli(Files.getLastModifiedTime(this.current()).toMillis()).atZone(ZoneId.systemDefault()));
    }
    catch (Exception exception)
    {
      return "";
    }
  }
}
