/*
 * Lists five crosshair settings, each with - and + buttons, and draws a crosshair preview in a
 * panel to the right. Each click goes to the matching adjust method in the preferences, which
 * clamps the value and saves it at once. Every frame re-reads the values, so the labels and the
 * preview follow the change. Row indexes tie ROWS, value(row) and the click switch together, so
 * all three must keep the same order.
 */
package com.example.emoteselect.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Width, height, thickness, gap and scale of the crosshair, each with - and +, and a live preview.
 */
public class CrosshairSettingsScreen extends Screen
{
  /**
   * Row order decides behaviour: index 4 is the scale, shown as a percentage and changed in steps
   * of 0.1, and indexes 0 to 3 are integer settings.
   */
  private static final String[] ROWS = {"width", "height", "thickness", "gap", "scale"};
  private final Screen parent;

  public CrosshairSettingsScreen(Screen parent)
  {
    super(Component.literal(ClientTranslations.get("crosshair.settings.title")));
    this.parent = parent;
  }

  @Override
  public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick)
  {
    final MenuTheme theme = EmoteSelectPreferences.menuTheme();
    graphics.fillGradient(0, 0, this.width, this.height, theme.panelTop(), theme.panelBottom());
    graphics.centeredText(this.font, this.title, this.width / 2, 12, theme.warmAccent());
    for (int row = 0; row < ROWS.length; row++)
    {
      final int y = this.rowY(row);
      // Scale is a float, so it is shown as a rounded percentage: 1.2 shows as 120%.
      final String value = row == 4
        ? Math.round(EmoteSelectPreferences.treeCrosshairScale() * 100.0F) + "%"
        : Integer.toString(this.value(row));
      graphics.text(this.font, ClientTranslations.get("crosshair.settings." + ROWS[row]) + ": " + value, 30, y + 5, 0xFFB8C7E6);
      theme.button(graphics, this.font, this.rowRight() - 64, y, 18, "-", mouseX, mouseY);
      theme.button(graphics, this.font, this.rowRight() - 22, y, 18, "+", mouseX, mouseY);
    }
    final int previewX = this.rowRight() + 20;
    graphics.fill(previewX, 40, this.width - 20, this.height - 30, 0xAA0A0D14);
    graphics.outline(previewX, 40, this.width - 20 - previewX, this.height - 70, theme.accent());
    // The preview is centred in the panel, which runs from previewX to width-20 across and from 40
    // to height-30 down, so its vertical middle is (height+10)/2.
    TreeCrosshairRenderer.renderPreview(graphics, (previewX + this.width - 20) / 2, (this.height + 10) / 2, 3);
  }

  @Override
  public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick)
  {
    for (int row = 0; row < ROWS.length; row++)
    {
      // The - button sits 64 pixels left of rowRight and the + button 22 pixels left of it. A
      // click on neither gives 0, and the loop moves on to the next row.
      final int direction = MenuTheme.inside(event.x(), event.y(), this.rowRight() - 64, this.rowY(row), 18, 18) ? -1
        : MenuTheme.inside(event.x(), event.y(), this.rowRight() - 22, this.rowY(row), 18, 18) ? 1 : 0;
      if (direction != 0)
      {
        switch (row)
        {
          case 0 -> EmoteSelectPreferences.adjustTreeCrosshairWidth(direction);
          case 1 -> EmoteSelectPreferences.adjustTreeCrosshairHeight(direction);
          case 2 -> EmoteSelectPreferences.adjustTreeCrosshairThickness(direction);
          case 3 -> EmoteSelectPreferences.adjustTreeCrosshairGap(direction);
          // The scale row changes by 0.1 per click; the preferences round it to one decimal and
          // keep it between 0.5 and 3.0.
          default -> EmoteSelectPreferences.adjustTreeCrosshairScale(direction * 0.1F);
        }
        return true;
      }
    }
    return super.mouseClicked(event, doubleClick);
  }

  @Override
  public void onClose()
  {
    this.minecraft.gui.setScreen(this.parent);
  }

  private int value(int row)
  {
    return switch (row)
    {
      case 0 -> EmoteSelectPreferences.treeCrosshairWidth();
      case 1 -> EmoteSelectPreferences.treeCrosshairHeight();
      case 2 -> EmoteSelectPreferences.treeCrosshairThickness();
      // Row 4 would also return the gap here, but extractRenderState shows the scale for row 4 and
      // does not call this method for it.
      default -> EmoteSelectPreferences.treeCrosshairGap();
    };
  }

  private int rowY(int row)
  {
    // Rows start 44 pixels down and are 26 pixels apart, so row 2 sits at y=96.
    return 44 + row * 26;
  }

  private int rowRight()
  {
    // The controls end at half the screen width, capped at 250; the preview panel starts 20 pixels
    // to the right of that.
    return Math.min(250, this.width / 2);
  }
}
