/*
 * Draws a white crosshair centred on a point, using the crosshair settings from
 * EmoteSelectPreferences multiplied by the caller's scale. A pattern with at least one '#' takes
 * precedence and is drawn as square cells; otherwise four arms are drawn around an empty gap in
 * the middle.
 */
package com.example.emoteselect.client;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Draws the crosshair from the preferences: the drawn pattern when one is set, else four arms of
 * the set width, height, thickness and gap; everything times the set scale.
 */
public final class TreeCrosshairRenderer
{
  private static final int COLOR = 0xFFFFFFFF;

  private TreeCrosshairRenderer()
  {
  }

  public static void renderPreview(GuiGraphicsExtractor graphics, int centerX, int centerY, int scale)
  {
    // Every size below is measured in this unit; for example, a caller scale of 2 and a preference
    // scale of 1.5 give 3 pixels per unit.
    final float unit = scale * EmoteSelectPreferences.treeCrosshairScale();
    final List<String> pattern = EmoteSelectPreferences.crosshairPattern();
    if (pattern.stream().anyMatch(row -> row.indexOf('#') >= 0))
    {
      final int cell = Math.max(1, Math.round(unit));
      // The pattern is centred on the width of the first row, so a longer later row extends
      // further to the right.
      final int left = centerX - pattern.get(0).length() * cell / 2;
      final int top = centerY - pattern.size() * cell / 2;
      for (int row = 0; row < pattern.size(); row++)
      {
        for (int column = 0; column < pattern.get(row).length(); column++)
        {
          if (pattern.get(row).charAt(column) == '#')
          {
            // Each '#' fills one cell of cell x cell pixels at its column and row.
            graphics.fill(left + column * cell, top + row * cell, left + (column + 1) * cell, top + (row + 1) * cell, COLOR);
          }
        }
      }
      return;
    }
    final int thickness = Math.max(1, Math.round(EmoteSelectPreferences.treeCrosshairThickness() * unit));
    final int gap = Math.round(EmoteSelectPreferences.treeCrosshairGap() * unit);
    final int width = Math.round(EmoteSelectPreferences.treeCrosshairWidth() * unit);
    final int height = Math.round(EmoteSelectPreferences.treeCrosshairHeight() * unit);
    // The arms are shifted back by half the thickness so they centre on the point; for example, a
    // thickness of 3 gives half = 1 and covers centre-1 through centre+1.
    final int half = thickness / 2;
    graphics.fill(centerX - gap - width, centerY - half, centerX - gap, centerY - half + thickness, COLOR);
    graphics.fill(centerX + gap, centerY - half, centerX + gap + width, centerY - half + thickness, COLOR);
    graphics.fill(centerX - half, centerY - gap - height, centerX - half + thickness, centerY - gap, COLOR);
    graphics.fill(centerX - half, centerY + gap, centerX - half + thickness, centerY + gap + height, COLOR);
  }
}
