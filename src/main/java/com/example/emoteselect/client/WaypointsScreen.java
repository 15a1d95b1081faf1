/*
 * Draws a full-screen fill and the title centred at y 20 in the current theme's accent; it has no
 * other content and no input handling of its own.
 */
package com.example.emoteselect.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Waypoints: shows its title; Escape closes it.
 */
public class WaypointsScreen extends Screen
{
  public WaypointsScreen()
  {
    super(Component.literal(ClientTranslations.get("waypoints.title")));
  }

  @Override
  public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick)
  {
    graphics.fill(0, 0, this.width, this.height, 0xD9080B12);
    graphics.centeredText(this.font, this.title, this.width / 2, 20, EmoteSelectPreferences.menuTheme().warmAccent());
  }
}
