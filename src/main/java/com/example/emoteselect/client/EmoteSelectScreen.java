/*
 * Draws one of two pages, chosen at construction. The emotes page lays out every EmoteType as a
 * three-column button grid. A click plays or stops that type in ClientEmoteState for the local
 * player, and emotes are also published to the Tree network. The friends page lists the level's
 * other players with the Tree appearance the network manager holds for each, along with the
 * network's status, presence count and last error. Both pages read their state again each frame.
 */
package com.example.emoteselect.client;

import com.example.emoteselect.EmoteType;
import com.example.emoteselect.client.treenetwork.TreeNetworkManager;
import com.example.emoteselect.client.treenetwork.appearance.TreeAppearanceState;
import com.example.emoteselect.client.treenetwork.emote.TreeEmoteEvent;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.network.chat.Component;

/**
 * EMOTES: every emote and cosmetic; a click plays an emote on the local player (again stops it)
 * or toggles a cosmetic. FRIENDS: the level's other players with their Tree appearance, and the
 * network's status.
 */
public class EmoteSelectScreen extends Screen
{
  /**
   * Buttons per row; buttonX and buttonY turn a type's index into its place in the grid.
   */
  private static final int COLUMNS = 3;
  private static final int BUTTON_W = 130;
  private final Category category;

  public enum Category
  {
    EMOTES,
    FRIENDS
  }

  public EmoteSelectScreen(Category category)
  {
    // The title key is built from the category name; for example, FRIENDS reads
    // emote_screen.friends.
    super(Component.literal(ClientTranslations.get("emote_screen." + category.name().toLowerCase())));
    this.category = category;
  }

  @Override
  public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick)
  {
    final MenuTheme theme = EmoteSelectPreferences.menuTheme();
    graphics.fillGradient(0, 0, this.width, this.height, theme.panelTop(), theme.panelBottom());
    graphics.centeredText(this.font, this.title, this.width / 2, 12, theme.warmAccent());
    final Minecraft client = Minecraft.getInstance();
    if (this.category == Category.FRIENDS)
    {
      this.drawFriends(graphics, client, theme);
      return;
    }
    // Without a local player there is no entity id to play on, so no buttons are drawn, and
    // mouseClicked passes clicks on for the same reason.
    if (client.player == null)
    {
      graphics.centeredText(this.font, Component.literal(ClientTranslations.get("emote_screen.no_player")), this.width / 2, 28, 0xFF9AA8C7);
      return;
    }
    final EmoteType[] types = EmoteType.values();
    for (int i = 0; i < types.length; i++)
    {
      final boolean playing = this.playing(client, types[i]);
      // A playing type gets a filled circle before its name, recomputed each frame from
      // ClientEmoteState.
      theme.button(graphics, this.font, this.buttonX(i), this.buttonY(i), BUTTON_W,
        (playing ? "\u25CF " : "") + ClientTranslations.get("emote." + types[i].id()), mouseX, mouseY);
    }
  }

  @Override
  public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick)
  {
    final Minecraft client = Minecraft.getInstance();
    // The friends page has no buttons of its own, so its clicks go to the base Screen.
    if (this.category != Category.EMOTES || client.player == null)
    {
      return super.mouseClicked(event, doubleClick);
    }
    final EmoteType[] types = EmoteType.values();
    for (int i = 0; i < types.length; i++)
    {
      if (MenuTheme.inside(event.x(), event.y(), this.buttonX(i), this.buttonY(i), BUTTON_W, 18))
      {
        this.toggle(client, types[i]);
        return true;
      }
    }
    return super.mouseClicked(event, doubleClick);
  }

  private void toggle(Minecraft client, EmoteType type)
  {
    final int entityId = client.player.getId();
    // With no level loaded, game time 0 is used.
    final long gameTime = client.level == null ? 0L : client.level.getGameTime();
    // Whether the type is playing decides the local action, and the same flag is sent in the
    // network event, so clicking a running emote stops it.
    final boolean stop = this.playing(client, type);
    if (stop)
    {
      ClientEmoteState.stop(entityId, type);
    }
    else
    {
      ClientEmoteState.play(entityId, type, gameTime);
    }
    // Cosmetics reach the network through the appearance, which publishes on the next tick
    if (!ClientEmoteState.isCosmetic(type))
    {
      TreeNetworkManager.instance().publishLocalEmote(new TreeEmoteEvent(client.player.getUUID(), type.id(), stop));
    }
  }

  private boolean playing(Minecraft client, EmoteType type)
  {
    final long gameTime = client.level == null ? 0L : client.level.getGameTime();
    // A cosmetic stays until stopped, so the lookup is by type alone.
    if (ClientEmoteState.isCosmetic(type))
    {
      return ClientEmoteState.getCosmetic(client.player.getId(), type, gameTime) != null;
    }
    // An entity has at most one running emote, so a type counts as playing only while it is that
    // emote and its duration has not run out; for example, WAVE started at time 100 counts up to
    // time 139.
    final ActiveEmote emote = ClientEmoteState.getEmote(client.player.getId(), gameTime);
    return emote != null && emote.type() == type;
  }

  private void drawFriends(GuiGraphicsExtractor graphics, Minecraft client, MenuTheme theme)
  {
    final TreeNetworkManager network = TreeNetworkManager.instance();
    int y = 34;
    final List<AbstractClientPlayer> others = new ArrayList<>();
    if (client.level != null)
    {
      for (final AbstractClientPlayer player : client.level.players())
      {
        // Skips the local player by UUID; when there is no local player, every player in the level
        // is listed.
        if (client.player == null || !player.getUUID().equals(client.player.getUUID()))
        {
          others.add(player);
        }
      }
    }
    if (others.isEmpty())
    {
      graphics.text(this.font, ClientTranslations.get("emote_screen.no_friends"), 20, y, 0xFF9AA8C7);
    }
    for (final AbstractClientPlayer player : others)
    {
      // null means the network holds no appearance for that player, and the no_appearance text is
      // shown instead.
      final TreeAppearanceState appearance = network.appearance(player.getUUID());
      graphics.text(this.font, player.getGameProfile().name(), 20, y, theme.text());
      graphics.text(this.font, appearance == null ? ClientTranslations.get("emote_screen.no_appearance") : describe(appearance),
        120, y, 0xFF9AA8C7);
      y += 14;
    }
    graphics.text(this.font, ClientTranslations.get("emote_screen.network", network.status().name(), network.presenceCount()),
      20, this.height - 30, theme.text());
    // The red error line is drawn only when lastError is not blank.
    if (!network.lastError().isBlank())
    {
      graphics.text(this.font, network.lastError(), 20, this.height - 16, 0xFFFF6673);
    }
  }

  private static String describe(TreeAppearanceState appearance)
  {
    final List<String> names = new ArrayList<>();
    final List<String> ids = new ArrayList<>(appearance.cosmetics());
    // List cosmetics come first, then aura, particle, arrow trail and name tag; null or blank
    // entries are skipped below.
    ids.addAll(List.of(appearance.aura(), appearance.particle(), appearance.arrowtrail(), appearance.nametag()));
    for (final String id : ids)
    {
      if (id != null && !id.isBlank())
      {
        // An id without a translation shows as the raw id.
        names.add(ClientTranslations.getOrDefault("emote." + id, id));
      }
    }
    // Names are joined with commas; a player with none shows the no_cosmetics text.
    return names.isEmpty() ? ClientTranslations.get("emote_screen.no_cosmetics") : String.join(", ", names);
  }

  private int buttonX(int index)
  {
    // Centres three 130-pixel buttons with 6-pixel spacing: on a 500-wide screen, column 0 starts
    // at (500-408)/2 = 46 and column 1 at 182.
    return (this.width - COLUMNS * (BUTTON_W + 6)) / 2 + (index % COLUMNS) * (BUTTON_W + 6);
  }

  private int buttonY(int index)
  {
    // Rows start at y=34 and are 24 pixels apart; the eleven types fill four rows, and the last
    // row holds two.
    return 34 + (index / COLUMNS) * 24;
  }
}
