/*
 * Draws a skin card: a drop shadow, a background, an outline, a front view of the skin built from
 * texture regions, the name, and optional favourite and active badges. The short render keeps no
 * button space; the long one sizes the model to fit whatever room is left above the name and the
 * buttons. drawModel reads the texture's real height to tell skins under 64 pixels high from 64x64
 * ones, and picks the texture regions to suit.
 */
package com.example.emoteselect.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * Draws a skin card: the skin's front (head, body, arms, legs), its name, a favourite mark and an
 * active mark.
 */
public final class TreeSkinCardRenderer
{
  /**
   * The height kept at the bottom of the card for the name line.
   */
  private static final int NAME_SPACE = 28;

  private TreeSkinCardRenderer()
  {
  }

  public record SkinCard(String id, String name, Identifier texture, boolean slim, boolean favorite, boolean active)
  {
  }

  public static void render(GuiGraphicsExtractor graphics, SkinCard card, int x, int y, int w, int h,
    int mouseX, int mouseY, MenuTheme theme)
  {
    render(graphics, card, x, y, w, h, 0, mouseX, mouseY, theme);
  }

  /**
   * buttonSpace is the height kept free above the name for buttons that the caller draws inside
   * the card.
   */
  public static void render(GuiGraphicsExtractor graphics, SkinCard card, int x, int y, int w, int h,
    int buttonSpace, int mouseX, int mouseY, MenuTheme theme)
  {
    final Font font = Minecraft.getInstance().font;
    final boolean hovered = MenuTheme.inside(mouseX, mouseY, x, y, w, h);
    graphics.fill(x + 2, y + 3, x + w + 2, y + h + 3, 0x66000000);
    graphics.fill(x, y, x + w, y + h, hovered ? 0xEE263246 : 0xCC121A2A);
    // The active state wins over hover when choosing the outline colour.
    graphics.outline(x, y, w, h, card.active() ? 0xFF59D98E : hovered ? theme.text() : theme.accent());

    final int modelTop = y + 8;
    final int modelBottom = y + h - NAME_SPACE - buttonSpace;
    // This is a whole-pixel scale, at least 1, so that a 16x32 figure fits both ways. For example,
    // a 100x120 card with no buttons has 84 pixels of height and 80 of width, giving min(84/32,
    // 80/16) = min(2, 5) = 2.
    final int scale = Math.max(1, Math.min((modelBottom - modelTop) / 32, (w - 20) / 16));
    final int left = x + (w - 16 * scale) / 2;
    if (card.texture() == null)
    {
      // With no texture, a plain placeholder column is drawn where the body would be.
      graphics.fill(left + 4 * scale, modelTop, left + 12 * scale, modelTop + 32 * scale, 0x553A4560);
    }
    else
    {
      drawModel(graphics, card.texture(), card.slim(), left, modelTop, scale);
    }

    final String name = card.name() == null ? "" : card.name();
    // A name wider than the card minus 12 is cut to the card minus 24 and given an ellipsis.
    final String shown = font.width(name) <= w - 12 ? name : font.plainSubstrByWidth(name, w - 24) + "...";
    graphics.text(font, shown, x + (w - font.width(shown)) / 2, y + h - 22, -1);
    if (card.favorite())
    {
      graphics.text(font, "\u2605", x + 5, y + 4, 0xFFFFD166);
    }
    if (card.active())
    {
      final String active = ClientTranslations.get("hub.skins.active");
      // The badge background is as wide as the translated text plus padding.
      graphics.fill(x + w - font.width(active) - 10, y + 3, x + w - 3, y + 15, 0xCC1E5C3A);
      graphics.text(font, active, x + w - font.width(active) - 6, y + 5, 0xFF59D98E);
    }
  }

  private static void drawModel(GuiGraphicsExtractor graphics, Identifier texture, boolean slim, int left, int top, int s)
  {
    // A texture that is not a DynamicTexture, or has no pixels, is assumed to be 64 high.
    final int textureHeight = Minecraft.getInstance().getTextureManager().getTexture(texture) instanceof DynamicTexture dynamic
      && dynamic.getPixels() != null ? dynamic.getPixels().getHeight() : 64;
    // Skins under 64 high use the layout without separate left-limb regions, so the second arm and
    // leg reuse the right-side ones.
    final boolean legacy = textureHeight < 64;
    final int arm = slim ? 3 : 4;
    // Slim arms are 3 wide; the first arm is shifted right by the missing column so it still meets
    // the body at left + 4 * s.
    final int armLeft = left + (4 - arm) * s;
    part(graphics, texture, left + 4 * s, top, 8, 8, 8, 8, s, textureHeight);
    part(graphics, texture, left + 4 * s, top + 8 * s, 20, 20, 8, 12, s, textureHeight);
    part(graphics, texture, armLeft, top + 8 * s, 44, 20, arm, 12, s, textureHeight);
    part(graphics, texture, left + 12 * s, top + 8 * s, legacy ? 44 : 36, legacy ? 20 : 52, arm, 12, s, textureHeight);
    part(graphics, texture, left + 4 * s, top + 20 * s, 4, 20, 4, 12, s, textureHeight);
    part(graphics, texture, left + 8 * s, top + 20 * s, legacy ? 4 : 20, legacy ? 20 : 52, 4, 12, s, textureHeight);
  }

  private static void part(GuiGraphicsExtractor graphics, Identifier texture, int x, int y, int u, int v, int w, int h,
    int scale, int textureHeight)
  {
    // Each w x h texel region is stretched to w*scale by h*scale. The texture size passed is 64
    // wide by its real height, so the UVs stay correct for both layouts.
    graphics.blit(RenderPipelines.GUI_TEXTURED, texture, x, y, u, v, w * scale, h * scale, w, h, 64, textureHeight);
  }
}
