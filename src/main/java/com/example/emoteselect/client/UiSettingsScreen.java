/*
 * Draws two buttons and cycles the menu theme or the menu font when one is clicked. Theme and font
 * are read from EmoteSelectPreferences on every frame, so a change made in mouseClicked shows on
 * the next frame without rebuilding the screen.
 */
package com.example.emoteselect.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Menu theme and menu font, each cycled by a click and saved.
 */
public class UiSettingsScreen extends Screen
{
  public UiSettingsScreen()
  {
    super(Component.literal(ClientTranslations.get("ui_settings.title")));
  }

  @Override
  public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick)
  {
    final MenuTheme theme = EmoteSelectPreferences.menuTheme();
    graphics.fillGradient(0, 0, this.width, this.height, theme.panelTop(), theme.panelBottom());
    graphics.centeredText(this.font, this.title, this.width / 2, 20, theme.warmAccent());
    theme.button(graphics, this.font, this.width / 2 - 80, 50, 160,
      ClientTranslations.get("ui_settings.theme", theme.label()), mouseX, mouseY);
    theme.button(graphics, this.font, this.width / 2 - 80, 76, 160,
      ClientTranslations.get("ui_settings.font", EmoteSelectPreferences.menuFont().label()), mouseX, mouseY);
  }

  @Override
  public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick)
  {
    // The hit box matches the theme button drawn at y 50: 160 wide, 18 high, centred.
    if (MenuTheme.inside(event.x(), event.y(), this.width / 2 - 80, 50, 160, 18))
    {
      final MenuTheme[] themes = MenuTheme.values();
      // Steps to the next constant and wraps around: with three themes, ordinal 2 gives (2 + 1) %
      // 3 = 0.
      EmoteSelectPreferences.setMenuTheme(themes[(EmoteSelectPreferences.menuTheme().ordinal() + 1) % themes.length]);
      return true;
    }
    if (MenuTheme.inside(event.x(), event.y(), this.width / 2 - 80, 76, 160, 18))
    {
      final EmoteSelectPreferences.MenuFont[] fonts = EmoteSelectPreferences.MenuFont.values();
      EmoteSelectPreferences.setMenuFont(fonts[(EmoteSelectPreferences.menuFont().ordinal() + 1) % fonts.length]);
      return true;
    }
    // Clicks outside both buttons go to the default Screen handling.
    return super.mouseClicked(event, doubleClick);
  }
}
