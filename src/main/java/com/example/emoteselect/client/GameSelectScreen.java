/*
 * Shows only a title, centred on a dark full-screen overlay in the theme's warm accent, with no
 * buttons or click handling of its own.
 */
package com.example.emoteselect.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Duo games: shows its title; Escape goes back.
 */
public class GameSelectScreen extends Screen
{
  private final Screen parent;

  public GameSelectScreen(Screen parent)
  {
    super(Component.literal(ClientTranslations.get("games.duo")));
    this.parent = parent;
  }

  @Override
  public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick)
  {
    graphics.fill(0, 0, this.width, this.height, 0xD9080B12);
    graphics.centeredText(this.font, this.title, this.width / 2, 20, EmoteSelectPreferences.menuTheme().warmAccent());
  }

  @Override
  public void onClose()
  {
    // Closing returns to the screen that opened this one rather than to the game.
    this.minecraft.gui.setScreen(this.parent);
  }
}
