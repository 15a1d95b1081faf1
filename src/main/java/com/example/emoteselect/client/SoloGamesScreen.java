/*
 * A menu screen with one themed button that opens TreeClickerScreen, passing itself as the parent
 * so that closing the game comes back here. Closing this screen returns to its own parent.
 */
package com.example.emoteselect.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * The solo games: Tree Clicker.
 */
public class SoloGamesScreen extends Screen
{
  private final Screen parent;

  public SoloGamesScreen(Screen parent)
  {
    super(Component.literal(ClientTranslations.get("games.solo_games")));
    this.parent = parent;
  }

  @Override
  public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick)
  {
    final MenuTheme theme = EmoteSelectPreferences.menuTheme();
    graphics.fillGradient(0, 0, this.width, this.height, theme.panelTop(), theme.panelBottom());
    graphics.centeredText(this.font, this.title, this.width / 2, 20, theme.warmAccent());
    // The button is centred: x is half the screen width minus half of its 120-pixel width.
    theme.button(graphics, this.font, this.width / 2 - 60, 50, 120, ClientTranslations.get("games.tree_clicker"), mouseX, mouseY);
  }

  @Override
  public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick)
  {
    // This hit box must match the button drawn in extractRenderState: 120 wide, 18 high, 50 from
    // the top.
    if (MenuTheme.inside(event.x(), event.y(), this.width / 2 - 60, 50, 120, 18))
    {
      this.minecraft.gui.setScreen(new TreeClickerScreen(this));
      return true;
    }
    return super.mouseClicked(event, doubleClick);
  }

  @Override
  public void onClose()
  {
    this.minecraft.gui.setScreen(this.parent);
  }
}
