/*
 * Each constant holds five ARGB colours used by the mod's screens: the top and bottom of the panel
 * gradient, an accent, a warm accent used for titles, and a text colour. button draws the shared
 * 18-pixel-high button in those colours. inside is the hit test the screens use to match clicks
 * against the same rectangles.
 */
package com.example.emoteselect.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Colours of the mod's menus (ARGB), chosen in the UI settings.
 */
public enum MenuTheme
{
  /**
   * Arguments follow the constructor's order: panel top, panel bottom, accent, warm accent, text.
   */
  OCEAN(0xF0141C2E, 0xF00B101C, 0xFF2B6BFF, 0xFFFFB347, 0xFFE6ECFF),
  FOREST(0xF0132A1C, 0xF00A140E, 0xFF3FBF6A, 0xFFFFD166, 0xFFE4F5E9),
  SUNSET(0xF02E1620, 0xF0150A10, 0xFFFF6B6B, 0xFFFFC857, 0xFFFFE9E0);

  private final int panelTop;
  private final int panelBottom;
  private final int accent;
  private final int warmAccent;
  private final int text;

  MenuTheme(int panelTop, int panelBottom, int accent, int warmAccent, int text)
  {
    this.panelTop = panelTop;
    this.panelBottom = panelBottom;
    this.accent = accent;
    this.warmAccent = warmAccent;
    this.text = text;
  }

  public int panelTop()
  {
    return this.panelTop;
  }

  public int panelBottom()
  {
    return this.panelBottom;
  }

  public int accent()
  {
    return this.accent;
  }

  public int warmAccent()
  {
    return this.warmAccent;
  }

  public int text()
  {
    return this.text;
  }

  public String label()
  {
    return ClientTranslations.get("ui_settings.theme." + this.name().toLowerCase());
  }

  /**
   * Draws an 18 high button in this theme, as the hub draws its small buttons.
   */
  public void button(GuiGraphicsExtractor graphics, Font font, int x, int y, int w, String label, int mouseX, int mouseY)
  {
    // Hover uses the same half-open test as clicks, so the button that lights up is exactly the
    // one a click hits.
    final boolean hovered = inside(mouseX, mouseY, x, y, w, 18);
    graphics.fill(x, y, x + w, y + 18, hovered ? 0xEE263246 : 0xCC171C29);
    graphics.outline(x, y, w, 18, hovered ? this.text : this.accent);
    // The label is centred by its pixel width and drawn in opaque white, since -1 is 0xFFFFFFFF.
    graphics.text(font, label, x + (w - font.width(label)) / 2, y + 5, -1);
  }

  public static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height)
  {
    // Right and bottom edges are excluded: a box at x=10 with width 18 covers 10 up to, but not
    // including, 28.
    return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
  }
}
