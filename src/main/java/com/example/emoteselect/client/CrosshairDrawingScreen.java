/*
 * Draws an 11 by 11 grid of cells with a Clear button below it and edits the crosshair pattern
 * stored in the preferences. Each click reads the saved pattern, flips one cell or empties the
 * pattern, and writes it back at once, so the next frame draws from the saved rows. A saved
 * pattern whose row count is not 11 is drawn as a blank grid.
 */
package com.example.emoteselect.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * A small square grid to draw a crosshair: a click toggles a cell, Clear empties the grid; the
 * pattern is saved at once.
 */
public class CrosshairDrawingScreen extends Screen
{
  /**
   * Cells per side; a saved pattern is used only when it has exactly this many rows.
   */
  private static final int SIZE = 11;
  /**
   * Pixel pitch of a cell; each cell is filled one pixel smaller, which leaves a one-pixel gap
   * between cells.
   */
  private static final int CELL = 14;
  private final Screen parent;

  public CrosshairDrawingScreen(Screen parent)
  {
    super(Component.literal(ClientTranslations.get("crosshair.drawing.title")));
    this.parent = parent;
  }

  @Override
  public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick)
  {
    final MenuTheme theme = EmoteSelectPreferences.menuTheme();
    graphics.fillGradient(0, 0, this.width, this.height, theme.panelTop(), theme.panelBottom());
    graphics.centeredText(this.font, this.title, this.width / 2, 12, theme.warmAccent());
    final List<String> rows = this.rows();
    for (int row = 0; row < SIZE; row++)
    {
      for (int column = 0; column < SIZE; column++)
      {
        final int x = this.gridX() + column * CELL;
        final int y = this.gridY() + row * CELL;
        // '#' marks a filled cell, drawn in opaque white; any other character gets the dim empty
        // colour.
        graphics.fill(x, y, x + CELL - 1, y + CELL - 1, rows.get(row).charAt(column) == '#' ? 0xFFFFFFFF : 0xAA1A2438);
      }
    }
    theme.button(graphics, this.font, this.gridX(), this.gridY() + SIZE * CELL + 8, SIZE * CELL, ClientTranslations.get("crosshair.drawing.clear"), mouseX, mouseY);
  }

  @Override
  public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick)
  {
    // The Clear button sits 8 pixels below the grid and is as wide as the grid. Clearing saves an
    // empty list, which rows() then treats as a blank grid.
    if (MenuTheme.inside(event.x(), event.y(), this.gridX(), this.gridY() + SIZE * CELL + 8, SIZE * CELL, 18))
    {
      EmoteSelectPreferences.setCrosshairPattern(List.of());
      return true;
    }
    if (MenuTheme.inside(event.x(), event.y(), this.gridX(), this.gridY(), SIZE * CELL, SIZE * CELL))
    {
      // Integer division maps the click to a cell: with the grid at x=100, a click at x=130 gives
      // (130-100)/14, which is column 2.
      final int column = ((int) event.x() - this.gridX()) / CELL;
      final int row = ((int) event.y() - this.gridY()) / CELL;
      // rows() may return an unmodifiable copy, so it is copied into an ArrayList before a row is
      // replaced.
      final List<String> rows = new ArrayList<>(this.rows());
      final char[] cells = rows.get(row).toCharArray();
      cells[column] = cells[column] == '#' ? '.' : '#';
      rows.set(row, new String(cells));
      EmoteSelectPreferences.setCrosshairPattern(rows);
      return true;
    }
    return super.mouseClicked(event, doubleClick);
  }

  @Override
  public void onClose()
  {
    this.minecraft.gui.setScreen(this.parent);
  }

  private List<String> rows()
  {
    final List<String> saved = EmoteSelectPreferences.crosshairPattern();
    // Any saved list whose size differs from SIZE, including the empty one left by Clear, is
    // replaced by 11 rows of 11 dots.
    return saved.size() == SIZE ? saved : new ArrayList<>(java.util.Collections.nCopies(SIZE, ".".repeat(SIZE)));
  }

  private int gridX()
  {
    // Centres the 154-pixel-wide grid horizontally.
    return (this.width - SIZE * CELL) / 2;
  }

  private int gridY()
  {
    return 30;
  }
}
