/*
 * A clicker game drawn from plain rectangles: a trunk, a crown that lightens under the mouse, and
 * a cap on top. Each click inside overTree's box adds one to a score held only in this screen
 * instance, so every new screen starts at zero. Closing returns to the parent.
 */
package com.example.emoteselect.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Tree Clicker: every click on the tree adds one to the score.
 */
public class TreeClickerScreen extends Screen
{
  private final Screen parent;
  private int score;

  public TreeClickerScreen(Screen parent)
  {
    super(Component.literal(ClientTranslations.get("games.tree_clicker")));
    this.parent = parent;
  }

  public int score()
  {
    return this.score;
  }

  @Override
  public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick)
  {
    final MenuTheme theme = EmoteSelectPreferences.menuTheme();
    graphics.fillGradient(0, 0, this.width, this.height, theme.panelTop(), theme.panelBottom());
    graphics.centeredText(this.font, this.title, this.width / 2, 12, theme.warmAccent());
    graphics.centeredText(this.font, Component.literal(ClientTranslations.get("games.tree_clicker.score", this.score)),
      this.width / 2, 28, -1);
    final int x = this.width / 2;
    // The trunk is drawn first, then the crown and cap are painted over it.
    graphics.fill(x - 8, 150, x + 8, 210, 0xFF6B4226);
    graphics.fill(x - 45, 60, x + 45, 155, this.overTree(mouseX, mouseY) ? 0xFF3FBF6A : 0xFF2E8B4F);
    graphics.fill(x - 30, 45, x + 30, 65, 0xFF2E8B4F);
  }

  @Override
  public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick)
  {
    if (this.overTree(event.x(), event.y()))
    {
      this.score++;
      return true;
    }
    return super.mouseClicked(event, doubleClick);
  }

  @Override
  public void onClose()
  {
    this.minecraft.gui.setScreen(this.parent);
  }

  /**
   * One rectangle 90 wide, from y 45 to 210, covers the crown, the cap and the trunk. Clicks on
   * the empty space beside the trunk below the crown therefore also count.
   */
  private boolean overTree(double mouseX, double mouseY)
  {
    return MenuTheme.inside(mouseX, mouseY, this.width / 2 - 45, 45, 90, 165);
  }
}
