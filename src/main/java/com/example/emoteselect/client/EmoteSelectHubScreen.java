package com.example.emoteselect.client;

import com.example.emoteselect.client.treenetwork.TreeNetworkManager;
import com.example.emoteselect.client.treenetwork.TreeNetworkStatus;
import com.example.emoteselect.client.treenetwork.suggestions.RemoteTreeSuggestionService;
import com.example.emoteselect.network.TreeSkinSyncPayload;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.VideoSettingsScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;
import org.lwjgl.glfw.GLFW;

public class EmoteSelectHubScreen extends Screen
{
  private static final int MIN_WIDTH = 430;
  private static final int MIN_HEIGHT = 244;
  private static final int SIDEBAR_WIDTH = 126;
  private static final int SIDEBAR_BUTTON_HEIGHT = 25;
  private static final int TAB_HEIGHT = 24;
  private static final int TOOLBAR_ARROW_WIDTH = 24;
  private static final int TOOLBAR_GAP = 6;
  private static final long TOOLBAR_ANIMATION_MS = 260L;
  private static final String DISCORD_URL = "https://discord.gg/exampleinvite";
  private static final DateTimeFormatter SCREENSHOT_DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");

  private Page currentPage = Page.SKINS;
  private int toolbarPageIndex;
  private int toolbarAnimationFrom = -1;
  private int toolbarAnimationTo = -1;
  private long toolbarAnimationStartMillis;
  private ContentTab contentTab = ContentTab.MY;
  private ContentProvider contentProvider = ContentProvider.MODRINTH;
  private String contentSearch = "";
  private boolean contentSearchFocused;
  private Page contentSearchPage;
  private ContentProvider contentSearchProvider;
  private CompletableFuture<List<TreeContentService.Entry>> contentSearchFuture;
  private List<TreeContentService.Entry> contentSearchResults = List.of();
  private String contentStatus = "";
  private String suggestionStatus = "";
  private int contentScrollTarget;
  private int contentScrollFrom;
  private long contentScrollStartMillis;
  private final Set<String> downloadingContent = new HashSet<>();
  private final TreeSuggestionService suggestionService = new RemoteTreeSuggestionService();
  private SuggestionFilter suggestionFilter = SuggestionFilter.NEW;
  private SkinTab skinTab = SkinTab.MY_SKINS;
  private String skinSearch = "";
  private boolean skinSearchFocused;
  private CompletableFuture<SkinBrowseService.SearchPage> skinSearchFuture;
  private List<SkinBrowseService.SkinResult> skinResults = List.of();
  private String skinSearchStatus = "";
  // Sentinel that never equals a real query, so the next frame starts a fresh search
  private String lastSkinSearch = "\u0000";
  private int skinBrowseIndex;
  private int skinBrowsePage;
  private boolean skinBrowseHasMore;
  private int localSkinIndex;
  private int favoriteSkinIndex;
  private String playerSearch = "";
  private boolean playerSearchFocused;
  private CompletableFuture<SkinBrowseService.SkinResult> playerSearchFuture;
  private SkinBrowseService.SkinResult playerResult;
  private String playerSearchStatus = "";
  private final Map<String, String> skinSaveStates = new HashMap<>();
  private final Set<String> savingSkins = new HashSet<>();
  private final Map<String, String> skinApplyStates = new HashMap<>();
  private final Set<String> applyingSkins = new HashSet<>();
  private final Set<String> applyingLocalSkins = new HashSet<>();
  private Path pendingSkinDelete;
  private String localSkinStatus = "";
  private Path selectedLocalSkin;
  private SkinBrowseService.SkinResult pendingSaveSkin;
  private String saveSkinName = "";
  private boolean saveSkinNameFocused;
  private Path pendingRenameSkin;
  private String renameSkinName = "";
  private boolean renameSkinNameFocused;

  public EmoteSelectHubScreen()
  {
    super(Component.literal(ClientTranslations.get("hub.menu")));
  }

  @Override
  public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick)
  {
    this.updateSkinSearch();
    graphics.fill(0, 0, this.width, this.height, 0xD9080B12);
    final MenuTheme theme = EmoteSelectPreferences.menuTheme();
    final Layout layout = this.layout();

    graphics.fill(layout.x() + 5, layout.y() + 6,
      layout.x() + layout.width() + 5, layout.y() + layout.height() + 6, 0x99000000);
    graphics.fillGradient(layout.x(), layout.y(), layout.x() + layout.width(), layout.y() + layout.height(),
      theme.panelTop(), theme.panelBottom());
    graphics.outline(layout.x(), layout.y(), layout.width(), layout.height(), theme.accent());

    this.drawSidebar(graphics, layout, mouseX, mouseY, theme);
    this.drawMainArea(graphics, layout, mouseX, mouseY, theme);
    this.drawSkinDeleteDialog(graphics, layout, mouseX, mouseY, theme);
    this.drawSkinNameDialog(graphics, layout, mouseX, mouseY, theme);
  }

  @Override
  public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick)
  {
    if (event.button() != 0)
    {
      return super.mouseClicked(event, doubleClick);
    }

    final Layout layout = this.layout();
    final Minecraft client = Minecraft.getInstance();

    if (this.pendingSaveSkin != null || this.pendingRenameSkin != null)
    {
      return this.handleSkinNameDialogClick(event.x(), event.y(), layout);
    }

    if (this.pendingSkinDelete != null)
    {
      return this.handleSkinDeleteDialogClick(event.x(), event.y(), layout);
    }

    final Page[] sidebar = Page.sidebarPages();
    for (int i = 0; i < sidebar.length; i++)
    {
      if (inside(event.x(), event.y(), layout.sidebarButtonX(), layout.sidebarButtonY(i), layout.sidebarButtonWidth(), SIDEBAR_BUTTON_HEIGHT))
      {
        this.openSidebarPage(client, sidebar[i]);
        return true;
      }
    }

    if (this.handleToolbarClick(event.x(), event.y(), layout))
    {
      return true;
    }

    final Content content = layout.content();
    if (this.currentPage == Page.CROSSHAIR && this.handleCrosshairClick(event.x(), event.y(), content))
    {
      return true;
    }

    if (this.currentPage == Page.SKINS && this.handleSkinsClick(event.x(), event.y(), content))
    {
      return true;
    }

    if (this.currentPage == Page.GALLERY && this.handleGalleryClick(event.x(), event.y(), content))
    {
      return true;
    }

    if ((this.currentPage == Page.RESOURCE_PACK || this.currentPage == Page.DATA_PACKS || this.currentPage == Page.SHADER)
      && this.handleContentManagerClick(event.x(), event.y(), content, this.currentPage))
    {
      return true;
    }

    if (this.currentPage == Page.SUGGESTIONS && this.handleSuggestionsClick(event.x(), event.y(), content))
    {
      return true;
    }

    if (this.currentPage == Page.FPS && this.handleFpsClick(event.x(), event.y(), content))
    {
      return true;
    }

    if (this.currentPage == Page.GAMES && this.handleGamesClick(event.x(), event.y(), content))
    {
      return true;
    }

    return super.mouseClicked(event, doubleClick);
  }

  @Override
  public boolean keyPressed(KeyEvent event)
  {
    if (this.pendingSaveSkin != null || this.pendingRenameSkin != null)
    {
      if (event.key() == GLFW.GLFW_KEY_BACKSPACE)
      {
        if (this.saveSkinNameFocused && !this.saveSkinName.isEmpty())
        {
          this.saveSkinName = this.saveSkinName.substring(0, this.saveSkinName.length() - 1);
          return true;
        }
        if (this.renameSkinNameFocused && !this.renameSkinName.isEmpty())
        {
          this.renameSkinName = this.renameSkinName.substring(0, this.renameSkinName.length() - 1);
          return true;
        }
      }
      if (event.key() == GLFW.GLFW_KEY_ENTER)
      {
        this.confirmSkinNameDialog();
        return true;
      }
      if (event.key() == GLFW.GLFW_KEY_ESCAPE)
      {
        this.closeSkinNameDialog();
        return true;
      }
      return true;
    }
    if (this.contentSearchFocused)
    {
      if (event.key() == GLFW.GLFW_KEY_BACKSPACE && !this.contentSearch.isEmpty())
      {
        this.contentSearch = this.contentSearch.substring(0, this.contentSearch.length() - 1);
        this.requestContentSearch(true);
        return true;
      }
      if (event.key() == GLFW.GLFW_KEY_ENTER)
      {
        this.contentSearchFocused = false;
        this.requestContentSearch(true);
        return true;
      }
      if (event.key() == GLFW.GLFW_KEY_ESCAPE)
      {
        this.contentSearchFocused = false;
        return true;
      }
    }
    if (this.skinSearchFocused || this.playerSearchFocused)
    {
      if (event.key() == GLFW.GLFW_KEY_BACKSPACE)
      {
        if (this.skinSearchFocused && !this.skinSearch.isEmpty())
        {
          this.skinSearch = this.skinSearch.substring(0, this.skinSearch.length() - 1);
          this.lastSkinSearch = "\u0000";
          return true;
        }
        if (this.playerSearchFocused && !this.playerSearch.isEmpty())
        {
          this.playerSearch = this.playerSearch.substring(0, this.playerSearch.length() - 1);
          return true;
        }
      }
      if (event.key() == GLFW.GLFW_KEY_ENTER)
      {
        if (this.playerSearchFocused)
        {
          this.startPlayerLookup();
        }
        this.skinSearchFocused = false;
        this.playerSearchFocused = false;
        return true;
      }
      if (event.key() == GLFW.GLFW_KEY_ESCAPE)
      {
        this.skinSearchFocused = false;
        this.playerSearchFocused = false;
        return true;
      }
    }

    return super.keyPressed(event);
  }

  @Override
  public boolean charTyped(CharacterEvent event)
  {
    if ((this.pendingSaveSkin != null || this.pendingRenameSkin != null) && event.isAllowedChatCharacter())
    {
      final String input = event.codepointAsString();
      if (this.saveSkinNameFocused && this.saveSkinName.length() < 32)
      {
        this.saveSkinName += input;
        return true;
      }
      if (this.renameSkinNameFocused && this.renameSkinName.length() < 32)
      {
        this.renameSkinName += input;
        return true;
      }
      return true;
    }

    if (this.contentSearchFocused && event.isAllowedChatCharacter())
    {
      if (this.contentSearch.length() < 40)
      {
        this.contentSearch += event.codepointAsString();
        this.requestContentSearch(true);
      }
      return true;
    }

    if (!this.skinSearchFocused && !this.playerSearchFocused || !event.isAllowedChatCharacter())
    {
      return super.charTyped(event);
    }

    final String input = event.codepointAsString();
    if (this.skinSearchFocused && this.skinSearch.length() < 32)
    {
      this.skinSearch += input;
      this.lastSkinSearch = "\u0000";
    }
    else if (this.playerSearchFocused && this.playerSearch.length() < 16)
    {
      this.playerSearch += input;
    }
    else
    {
      return super.charTyped(event);
    }
    return true;
  }

  @Override
  public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY)
  {
    if ((this.currentPage == Page.RESOURCE_PACK || this.currentPage == Page.DATA_PACKS || this.currentPage == Page.SHADER)
      && this.contentTab == ContentTab.BROWSE)
    {
      final BrowseLayout browse = this.browseLayout(this.layout().content());
      if (inside(mouseX, mouseY, browse.listX(), browse.listY(), browse.listW(), browse.listH()))
      {
        this.scrollContentBrowse(scrollY < 0.0D ? 1 : -1, browse.visibleCards());
        return true;
      }
    }

    return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
  }

  @Override
  public boolean isPauseScreen()
  {
    return false;
  }

  private void openSidebarPage(Minecraft client, Page page)
  {
    switch (page)
    {
      case COSMETICS -> client.gui.setScreen(new EmoteSelectScreen(EmoteSelectScreen.Category.EMOTES));
      case FRIENDS -> client.gui.setScreen(new EmoteSelectScreen(EmoteSelectScreen.Category.FRIENDS));
      case MODS -> client.gui.setScreen(new UiSettingsScreen());
      case VISUAL -> client.gui.setScreen(new VisualEffectsScreen());
      case WAYPOINTS -> client.gui.setScreen(new WaypointsScreen());
      case DISCORD -> Util.getPlatform().openUri(DISCORD_URL);
      default -> this.currentPage = page;
    }
  }

  private void drawSidebar(GuiGraphicsExtractor graphics, Layout layout, int mouseX, int mouseY, MenuTheme theme)
  {
    graphics.fill(layout.x(), layout.y(), layout.x() + SIDEBAR_WIDTH, layout.y() + layout.height(), 0xAA080C14);
    graphics.fill(layout.x() + SIDEBAR_WIDTH, layout.y(), layout.x() + SIDEBAR_WIDTH + 2, layout.y() + layout.height(), theme.accent());

    graphics.fill(layout.x() + 12, layout.y() + 12, layout.x() + 17, layout.y() + 35, theme.warmAccent());
    this.drawText(graphics, ClientTranslations.get("hub.menu"), layout.x() + 25, layout.y() + 12, theme.text());

    final Page[] sidebar = Page.sidebarPages();
    for (int i = 0; i < sidebar.length; i++)
    {
      this.drawSidebarButton(graphics, layout.sidebarButtonX(), layout.sidebarButtonY(i),
        layout.sidebarButtonWidth(), sidebar[i].label(), mouseX, mouseY, theme);
    }
  }

  private void drawMainArea(GuiGraphicsExtractor graphics, Layout layout, int mouseX, int mouseY, MenuTheme theme)
  {
    graphics.fill(layout.mainX(), layout.y(), layout.x() + layout.width(), layout.y() + 46, 0x991A2438);
    this.drawTopNavigation(graphics, layout, mouseX, mouseY, theme);

    final Content content = layout.content();
    graphics.fill(content.x(), content.y(), content.x() + content.width(), content.y() + content.height(), 0x66070A12);
    graphics.outline(content.x(), content.y(), content.width(), content.height(), 0x664B5875);

    switch (this.currentPage)
    {
      case CROSSHAIR -> this.drawCrosshairPage(graphics, content, mouseX, mouseY, theme);
      case GALLERY -> this.drawGalleryPage(graphics, content, mouseX, mouseY, theme);
      case RESOURCE_PACK, DATA_PACKS, SHADER -> this.drawContentManagerPage(graphics, content, this.currentPage, mouseX, mouseY, theme);
      case SUGGESTIONS -> this.drawSuggestionsPage(graphics, content, mouseX, mouseY, theme);
      case FPS -> this.drawFpsPage(graphics, content, mouseX, mouseY, theme);
      case GAMES -> this.drawGamesPage(graphics, content, mouseX, mouseY, theme);
      default -> this.drawSkinsPage(graphics, content, mouseX, mouseY, theme);
    }
  }

  private void drawContentManagerPage(GuiGraphicsExtractor graphics, Content content, Page page, int mouseX, int mouseY, MenuTheme theme)
  {
    this.updateContentSearch(page);
    this.drawText(graphics, page.label(), content.x() + 14, content.y() + 10, theme.warmAccent());
    this.drawSmallButton(graphics, content.x() + 14, content.y() + 30, 64,
      ClientTranslations.get("tree_content.browse"), this.contentTab == ContentTab.BROWSE, mouseX, mouseY, theme);
    this.drawSmallButton(graphics, content.x() + 84, content.y() + 30, 64,
      ClientTranslations.get("tree_content.mine"), this.contentTab == ContentTab.MY, mouseX, mouseY, theme);
    final int folderButtonW = Math.min(112, content.width() - 176);
    this.drawSmallButton(graphics, content.x() + content.width() - folderButtonW - 14, content.y() + 30, folderButtonW,
      ClientTranslations.get("tree_content.open_folder"), false, mouseX, mouseY, theme);

    if (this.contentTab == ContentTab.BROWSE)
    {
      this.drawContentBrowse(graphics, content, page, mouseX, mouseY, theme);
      return;
    }

    final String hint = switch (page)
    {
      case RESOURCE_PACK -> ClientTranslations.get("tree_content.resource_hint");
      case DATA_PACKS -> Minecraft.getInstance().level == null
        ? ClientTranslations.get("tree_content.datapack_no_world")
        : ClientTranslations.get("tree_content.datapack_world");
      case SHADER -> shaderEngineAvailable()
        ? ClientTranslations.get("tree_content.shader_hint")
        : ClientTranslations.get("tree_content.shader_missing");
      default -> "";
    };
    this.drawText(graphics, this.trim(hint, content.width() - 32), content.x() + 16, content.y() + 56, 0xFF9AA8C7);

    final List<Path> files = this.localContentFiles(page);
    if (files.isEmpty())
    {
      this.drawEmptyCard(graphics, content.x() + 16, content.y() + 82, content.width() - 32, 46,
        ClientTranslations.get("tree_content.empty"), theme);
      this.drawText(graphics, this.trim(ClientTranslations.get("tree_content.browse_note"), content.width() - 36),
        content.x() + 18, content.y() + 142, 0xFF96A5C2);
      return;
    }

    final int rowY = content.y() + 82;
    final int max = Math.min(files.size(), Math.max(1, (content.height() - 92) / 34));
    for (int i = 0; i < max; i++)
    {
      final Path file = files.get(i);
      this.drawContentFileCard(graphics, content.x() + 16, rowY + i * 34, content.width() - 32, file, mouseX, mouseY, theme);
    }
  }

  private void drawContentBrowse(GuiGraphicsExtractor graphics, Content content, Page page, int mouseX, int mouseY, MenuTheme theme)
  {
    final BrowseLayout browse = this.browseLayout(content);
    this.drawSmallButton(graphics, browse.providerX(), browse.providerY(), browse.providerW(), "Modrinth",
      this.contentProvider == ContentProvider.MODRINTH, mouseX, mouseY, theme);
    this.drawSmallButton(graphics, browse.providerX() + browse.providerW() + 8, browse.providerY(), browse.providerW(),
      "CurseForge", this.contentProvider == ContentProvider.CURSEFORGE, mouseX, mouseY, theme);
    this.drawInput(graphics, browse.searchX(), browse.searchY(), browse.searchW(), this.contentSearch,
      this.contentSearchFocused, ClientTranslations.get("tree_content.search"), theme);
    if (!this.contentStatus.isBlank())
    {
      this.drawText(graphics, this.trim(this.contentStatus, content.width() - 34), browse.listX(), browse.statusY(), 0xFF9AA8C7);
    }

    final int count = this.contentSearchResults.size();
    this.drawBrowseArrow(graphics, browse.arrowX(), browse.arrowUpY(), "\u25B2",
      this.contentScrollTarget > 0, mouseX, mouseY, theme);
    this.drawBrowseArrow(graphics, browse.arrowX(), browse.arrowDownY(), "\u25BC",
      this.canScrollContentDown(browse.visibleCards()), mouseX, mouseY, theme);
    if (count == 0)
    {
      this.drawEmptyCard(graphics, browse.listX(), browse.listY(), browse.listW(), Math.min(46, browse.listH()),
        this.contentSearchFuture == null ? ClientTranslations.get("tree_content.no_results") : ClientTranslations.get("tree_content.loading"), theme);
      return;
    }

    final float scrollOffset = this.contentScrollOffset();
    final int first = Math.max(0, (int) Math.floor(scrollOffset));
    final float fraction = scrollOffset - first;
    graphics.enableScissor(browse.listX(), browse.listY(), browse.listX() + browse.listW(), browse.listY() + browse.listH());
    for (int i = first; i < Math.min(count, first + browse.visibleCards() + 2); i++)
    {
      final int y = Math.round(browse.listY() + ((i - first) - fraction) * browse.cardStep());
      this.drawContentSearchCard(graphics, browse.listX(), y, browse.listW(), this.contentSearchResults.get(i), mouseX, mouseY, theme);
    }
    graphics.disableScissor();
  }

  private void drawBrowseArrow(GuiGraphicsExtractor graphics, int x, int y, String label, boolean active,
    int mouseX, int mouseY, MenuTheme theme)
  {
    final boolean hovered = active && inside(mouseX, mouseY, x, y, 20, 20);
    graphics.fill(x, y, x + 20, y + 20, active
      ? (hovered ? 0xEE263246 : 0xCC171C29)
      : 0x66171C29);
    graphics.outline(x, y, 20, 20, active ? theme.accent() : 0x554B5875);
    this.drawCenteredText(graphics, label, x + 10, y + 6, active ? -1 : 0xFF5C667A);
  }

  private BrowseLayout browseLayout(Content content)
  {
    final int x = content.x() + 16;
    final int w = Math.max(90, content.width() - 32);
    final int providerW = Math.max(50, Math.min(92, (w - 8) / 2));
    final int providerY = content.y() + 58;
    final int searchY = providerY + 24;
    final int listY = searchY + 28;
    final int listH = Math.max(46, content.y() + content.height() - listY - 12);
    final int arrowW = 24;
    final int listW = Math.max(94, w - arrowW - 8);
    final int visible = Math.max(1, listH / 50);
    final int arrowX = x + listW + 8;
    final int arrowDownY = listY + Math.max(24, listH - 20);
    return new BrowseLayout(x, providerY, providerW, x, searchY, w, listY, listW, listH, arrowX, listY,
      arrowDownY, visible, 50);
  }

  private void drawContentSearchCard(GuiGraphicsExtractor graphics, int x, int y, int w,
    TreeContentService.Entry entry, int mouseX, int mouseY, MenuTheme theme)
  {
    final boolean hovered = inside(mouseX, mouseY, x, y, w, 44);
    graphics.fill(x + 2, y + 3, x + w + 2, y + 47, 0x55000000);
    graphics.fill(x, y, x + w, y + 44, hovered ? 0xEE263246 : 0xCC121A2A);
    graphics.outline(x, y, w, 44, hovered ? theme.text() : 0x884B5875);
    graphics.fill(x, y, x + 5, y + 44, theme.accent());
    this.drawText(graphics, this.trim(entry.title(), w - 104), x + 14, y + 6, -1);
    this.drawText(graphics, this.trim(ClientTranslations.get("tree_content.by_author", entry.author()), w - 104),
      x + 14, y + 19, 0xFF9AA8C7);
    this.drawText(graphics, this.trim(entry.downloads() + " " + ClientTranslations.get("tree_content.downloads"), w - 104),
      x + 14, y + 32, 0xFFFFD166);
    final String key = entry.projectId();
    final String button = this.downloadingContent.contains(key)
      ? ClientTranslations.get("tree_content.downloading")
      : ClientTranslations.get("tree_content.install");
    this.drawSmallButton(graphics, x + w - 82, y + 13, 68, button, this.downloadingContent.contains(key), mouseX, mouseY, theme);
  }
  private void drawContentFileCard(GuiGraphicsExtractor graphics, int x, int y, int w, Path file,
    int mouseX, int mouseY, MenuTheme theme)
  {
    final boolean hovered = inside(mouseX, mouseY, x, y, w, 28);
    graphics.fill(x + 2, y + 3, x + w + 2, y + 31, 0x55000000);
    graphics.fill(x, y, x + w, y + 28, hovered ? 0xEE263246 : 0xCC121A2A);
    graphics.outline(x, y, w, 28, hovered ? theme.text() : 0x884B5875);
    graphics.fill(x, y, x + 5, y + 28, theme.accent());
    final String name = file.getFileName() == null ? file.toString() : file.getFileName().toString();
    this.drawText(graphics, this.trim(name, w - 104), x + 14, y + 6, -1);
    this.drawText(graphics, this.trim(ClientTranslations.get("tree_content.local_file"), w - 104),
      x + 14, y + 18, 0xFF9AA8C7);
    this.drawSmallButton(graphics, x + w - 70, y + 5, 58,
      ClientTranslations.get("tree_content.delete"), false, mouseX, mouseY, theme);
  }
  private void drawSuggestionsPage(GuiGraphicsExtractor graphics, Content content, int mouseX, int mouseY, MenuTheme theme)
  {
    this.drawText(graphics, ClientTranslations.get("suggestions.title"), content.x() + 14, content.y() + 10, theme.warmAccent());
    this.drawSmallButton(graphics, content.x() + content.width() - 110, content.y() + 8, 96,
      ClientTranslations.get("suggestions.create"), false, mouseX, mouseY, theme);
    this.drawSmallButton(graphics, content.x() + 14, content.y() + 32, 54,
      ClientTranslations.get("suggestions.filter.new"), this.suggestionFilter == SuggestionFilter.NEW, mouseX, mouseY, theme);
    this.drawSmallButton(graphics, content.x() + 74, content.y() + 32, 66,
      ClientTranslations.get("suggestions.filter.popular"), this.suggestionFilter == SuggestionFilter.POPULAR, mouseX, mouseY, theme);
    this.drawSmallButton(graphics, content.x() + 146, content.y() + 32, 72,
      ClientTranslations.get("suggestions.filter.review"), this.suggestionFilter == SuggestionFilter.IN_REVIEW, mouseX, mouseY, theme);

    final List<TreeSuggestion> suggestions = this.filteredSuggestions();
    if (suggestions.isEmpty())
    {
      this.drawEmptyCard(graphics, content.x() + 14, content.y() + 64, content.width() - 28, 56,
        this.suggestionFilter.emptyLabel(), theme);
    }
    else
    {
      final int visible = Math.min(suggestions.size(), Math.max(1, (content.height() - 86) / 60));
      for (int i = 0; i < visible; i++)
      {
        final TreeSuggestion suggestion = suggestions.get(i);
        this.drawSuggestionCard(graphics, content.x() + 14, content.y() + 64 + i * 60, content.width() - 28,
          suggestion.type().accent(), suggestion.type().label(), suggestion.status().label(), suggestion.title(),
          suggestion.authorName(), Integer.toString(suggestion.score()), suggestion.commentCount(), suggestion.createdAt(),
          mouseX, mouseY, theme);
      }
    }

    this.drawText(graphics, this.trim(ClientTranslations.get("suggestions.backend_note"), content.width() - 28),
      content.x() + 14, content.y() + content.height() - 16, 0xFF96A5C2);
    this.drawText(graphics, this.trim(this.suggestionStatus, content.width() - 28), content.x() + 14, content.y() + content.height() - 30, 0xFF9AA8C7);
  }

  private void drawSuggestionCard(GuiGraphicsExtractor graphics, int x, int y, int w, int accent, String type,
    String status, String title, String author, String score, int comments, Instant createdAt,
    int mouseX, int mouseY, MenuTheme theme)
  {
    final boolean hovered = inside(mouseX, mouseY, x, y, w, 50);
    graphics.fill(x + 2, y + 3, x + w + 2, y + 53, 0x55000000);
    graphics.fill(x, y, x + w, y + 50, hovered ? 0xEE263246 : 0xCC121A2A);
    graphics.outline(x, y, w, 50, hovered ? theme.text() : 0x884B5875);
    graphics.fill(x, y, x + 34, y + 50, 0x661A2438);
    this.drawCenteredText(graphics, "\u25B2", x + 17, y + 5, accent);
    this.drawCenteredText(graphics, score, x + 17, y + 20, -1);
    this.drawCenteredText(graphics, "\u25BC", x + 17, y + 35, 0xFF6F7B93);

    this.drawTag(graphics, x + 44, y + 6, type, accent);
    this.drawTag(graphics, x + 94, y + 6, status, 0xFF65C7FF);
    this.drawText(graphics, this.trim(title, w - 150), x + 44, y + 23, -1);
    this.drawText(graphics, this.trim(author + "  \u00b7  " + ClientTranslations.get("suggestions.comments", comments), w - 150),
      x + 44, y + 38, 0xFF9AA8C7);
    this.drawText(graphics, SCREENSHOT_DATE.format(createdAt.atZone(ZoneId.systemDefault())),
      x + w - 86, y + 38, 0xFF9AA8C7);
  }

  private void drawTag(GuiGraphicsExtractor graphics, int x, int y, String label, int accent)
  {
    final int w = Math.max(34, this.font.width(label) + 8);
    graphics.fill(x, y, x + w, y + 12, 0xAA0A0D14);
    graphics.outline(x, y, w, 12, accent);
    graphics.text(this.font, label, x + 4, y + 3, accent);
  }

  private void drawFpsPage(GuiGraphicsExtractor graphics, Content content, int mouseX, int mouseY, MenuTheme theme)
  {
    this.drawText(graphics, ClientTranslations.get("fps.title"), content.x() + 14, content.y() + 10, theme.warmAccent());
    this.drawUtilityCard(graphics, content.x() + 16, content.y() + 38, content.width() - 32,
      ClientTranslations.get("fps.sodium"), ClientTranslations.get("fps.sodium_desc"),
      ClientTranslations.get("common.open"), true, mouseX, mouseY, theme);
    this.drawUtilityCard(graphics, content.x() + 16, content.y() + 104, content.width() - 32,
      ClientTranslations.get("fps.tnt_optimizer"), ClientTranslations.get("fps.tnt_desc"),
      ClientTranslations.get("common.open"), true, mouseX, mouseY, theme);
  }

  private void drawGamesPage(GuiGraphicsExtractor graphics, Content content, int mouseX, int mouseY, MenuTheme theme)
  {
    this.drawText(graphics, ClientTranslations.get("games.tree_games"), content.x() + 14, content.y() + 10, theme.warmAccent());
    final int cardW = Math.max(120, (content.width() - 42) / 2);
    this.drawUtilityCard(graphics, content.x() + 16, content.y() + 44, cardW,
      ClientTranslations.get("games.solo"), ClientTranslations.get("games.solo_desc"),
      ClientTranslations.get("common.open"), true, mouseX, mouseY, theme);
    this.drawUtilityCard(graphics, content.x() + 26 + cardW, content.y() + 44, cardW,
      ClientTranslations.get("games.duo"), ClientTranslations.get("games.duo_desc"),
      ClientTranslations.get("common.open"), true, mouseX, mouseY, theme);
  }

  private void drawUtilityCard(GuiGraphicsExtractor graphics, int x, int y, int w, String title, String desc,
    String button, boolean enabled, int mouseX, int mouseY, MenuTheme theme)
  {
    final boolean hovered = enabled && inside(mouseX, mouseY, x, y, w, 54);
    graphics.fill(x + 2, y + 3, x + w + 2, y + 57, 0x55000000);
    graphics.fill(x, y, x + w, y + 54, hovered ? 0xEE263246 : 0xCC121A2A);
    graphics.outline(x, y, w, 54, enabled ? (hovered ? theme.text() : theme.accent()) : 0x554B5875);
    graphics.fill(x, y, x + 5, y + 54, enabled ? theme.accent() : 0xFF566176);
    this.drawText(graphics, this.trim(title, w - 22), x + 14, y + 9, enabled ? -1 : 0xFF8E99B2);
    this.drawText(graphics, this.trim(desc, w - 92), x + 14, y + 26, 0xFF9AA8C7);
    this.drawSmallButton(graphics, x + w - 76, y + 28, 62, button, false, mouseX, mouseY, theme);
  }

  private void drawEmptyCard(GuiGraphicsExtractor graphics, int x, int y, int w, int h, String label, MenuTheme theme)
  {
    graphics.fill(x + 2, y + 3, x + w + 2, y + h + 3, 0x55000000);
    graphics.fill(x, y, x + w, y + h, 0xAA111722);
    graphics.outline(x, y, w, h, 0x884B5875);
    this.drawCenteredText(graphics, label, x + w / 2, y + h / 2 - 4, 0xFF9AA8C7);
  }
  private void drawSkinsPage(GuiGraphicsExtractor graphics, Content content, int mouseX, int mouseY, MenuTheme theme)
  {
    final int tabW = Math.max(54, (content.width() - 20) / SkinTab.values().length);
    for (int i = 0; i < SkinTab.values().length; i++)
    {
      final SkinTab tab = SkinTab.values()[i];
      this.drawSmallButton(graphics, content.x() + 8 + i * tabW, content.y() + 8, tabW - 4,
        tab.label(), tab == this.skinTab, mouseX, mouseY, theme);
    }

    if (this.skinTab == SkinTab.IMPORT)
    {
      this.drawText(graphics, ClientTranslations.get("hub.skins.import_hint"),
        content.x() + 16, content.y() + 48, theme.text());
      this.drawSmallButton(graphics, content.x() + 16, content.y() + 70, 96,
        ClientTranslations.get("hub.open_folder"), false, mouseX, mouseY, theme);
    }
    else if (this.skinTab == SkinTab.PLAYER || this.skinTab == SkinTab.BROWSE)
    {
      this.drawOnlineSkins(graphics, content, mouseX, mouseY, theme);
    }
    else
    {
      final boolean favoritesOnly = this.skinTab == SkinTab.FAVORITES;
      final List<TreeSkinLibrary.TreeSkin> skins = TreeSkinLibrary.list(TreeUserStorage.skins("library"), favoritesOnly);
      if (skins.isEmpty())
      {
        this.drawCenteredText(graphics, ClientTranslations.get("hub.skins.empty"),
          content.x() + content.width() / 2, content.y() + content.height() / 2 - 4, 0xFF9AA8C7);
        this.drawSmallButton(graphics, content.x() + content.width() / 2 - 48, content.y() + content.height() / 2 + 14,
          96, ClientTranslations.get("hub.open_folder"), false, mouseX, mouseY, theme);
      }
      else
      {
        if (!this.localSkinStatus.isBlank())
        {
          this.drawText(graphics, this.localSkinStatus, content.x() + 16, content.y() + content.height() - 16, 0xFF9AA8C7);
        }
        this.drawLocalSkinCarousel(graphics, content, skins, mouseX, mouseY, theme);
      }
    }
  }

  private void drawOnlineSkins(GuiGraphicsExtractor graphics, Content content, int mouseX, int mouseY, MenuTheme theme)
  {
    final boolean browse = this.skinTab == SkinTab.BROWSE;
    final String value = browse ? this.skinSearch : this.playerSearch;
    final boolean focused = browse ? this.skinSearchFocused : this.playerSearchFocused;

    final int inputX = content.x() + 16;
    final int inputY = content.y() + 42;
    final int inputW = Math.min(content.width() - 126, 170);
    this.drawInput(graphics, inputX, inputY, inputW, value, focused,
      browse ? ClientTranslations.get("hub.skins.search") : ClientTranslations.get("hub.skins.player_name"), theme);

    if (!browse)
    {
      this.drawSmallButton(graphics, inputX + inputW + 8, inputY, 72,
        ClientTranslations.get("hub.skins.load"), false, mouseX, mouseY, theme);
    }

    if (browse)
    {
      if (!this.skinSearchStatus.isBlank())
      {
        this.drawText(graphics, this.skinSearchStatus, content.x() + 16, content.y() + 66, 0xFF9AA8C7);
      }
      final SkinCardLayout card = this.skinCardLayout(content, 78, true, true);
      this.drawBrowseCarousel(graphics, this.skinResults, card, mouseX, mouseY, theme);
    }
    else
    {
      if (!this.playerSearchStatus.isBlank())
      {
        this.drawText(graphics, this.playerSearchStatus, content.x() + 16, content.y() + 70, 0xFF9AA8C7);
      }
      if (this.playerResult != null)
      {
        final Identifier preview = RemoteImageTextureCache.texture(this.playerResult.skinUrl());
        if (preview == null)
        {
          this.playerSearchStatus = ClientTranslations.get("hub.skins.preparing_preview");
        }
        else if (ClientTranslations.get("hub.skins.preparing_preview").equals(this.playerSearchStatus)
          || ClientTranslations.get("hub.skins.downloading").equals(this.playerSearchStatus))
        {
          this.playerSearchStatus = "";
        }
        this.drawPlayerSkinPreview(graphics, this.playerResult, preview, content, mouseX, mouseY, theme);
      }
    }
  }

  private void drawBrowseCarousel(GuiGraphicsExtractor graphics, List<SkinBrowseService.SkinResult> results,
    SkinCardLayout layout, int mouseX, int mouseY, MenuTheme theme)
  {
    final int x = layout.areaX();
    final int y = layout.areaY();
    final int width = layout.areaW();
    final int height = layout.areaH();
    graphics.fill(x, y, x + width, y + height, 0x66070A12);
    graphics.outline(x, y, width, height, 0x664B5875);

    if (results.isEmpty())
    {
      this.drawCenteredText(graphics, this.skinSearchFuture == null
        ? ClientTranslations.get("hub.skins.no_results") : ClientTranslations.get("hub.skins.loading"),
        x + width / 2, y + height / 2 - 4, 0xFF9AA8C7);
      return;
    }

    this.skinBrowseIndex = this.wrapIndex(this.skinBrowseIndex, results.size());
    this.drawCarouselArrow(graphics, layout.leftArrowX(), layout.arrowY(), "<", results.size() > 1, mouseX, mouseY, theme);
    this.drawCarouselArrow(graphics, layout.rightArrowX(), layout.arrowY(), ">", results.size() > 1, mouseX, mouseY, theme);
    this.drawOnlineSkinCard(graphics, results.get(this.skinBrowseIndex), layout.cardX(), layout.cardY(), layout.cardW(), layout.cardH(), mouseX, mouseY, theme);

    this.drawCenteredText(graphics, (this.skinBrowseIndex + 1) + " / " + results.size(), x + width / 2, layout.counterY(), 0xFF9AA8C7);
    if (this.skinSearchFuture != null)
    {
      this.drawCenteredText(graphics, ClientTranslations.get("hub.skins.loading"), x + width / 2, layout.counterY() + 13, 0xFF9AA8C7);
    }
  }

  private void drawOnlineSkinCard(GuiGraphicsExtractor graphics, SkinBrowseService.SkinResult result, int x, int y,
    int w, int h, int mouseX, int mouseY, MenuTheme theme)
  {
    final Identifier texture = RemoteImageTextureCache.texture(result.skinUrl());
    RemoteImageTextureCache.bytes(result.skinUrl());
    TreeSkinCardRenderer.render(graphics, new TreeSkinCardRenderer.SkinCard(
        result.uuid(), result.name(), texture, "SLIM".equalsIgnoreCase(result.model()), false,
        TreeSkinOverrideService.isActiveRemote(result.uuid())), x, y, w, h, 24, mouseX, mouseY, theme);
    final String apply = this.skinApplyStates.getOrDefault(result.uuid(),
      TreeSkinOverrideService.isActiveRemote(result.uuid())
        ? ClientTranslations.get("hub.skins.active")
        : ClientTranslations.get("hub.skins.use"));
    final String state = this.skinSaveStates.getOrDefault(result.uuid(), ClientTranslations.get("hub.skins.save"));
    final int buttonW = Math.max(64, (w - 22) / 2);
    final int buttonY = y + h - 52;
    this.drawSmallButton(graphics, x + 8, buttonY, buttonW,
      apply, this.applyingSkins.contains(result.uuid()), mouseX, mouseY, theme);
    this.drawSmallButton(graphics, x + w - 8 - buttonW, buttonY, buttonW,
      state, this.savingSkins.contains(result.uuid()), mouseX, mouseY, theme);
  }

  private void drawPlayerSkinPreview(GuiGraphicsExtractor graphics, SkinBrowseService.SkinResult result,
    Identifier texture, Content content, int mouseX, int mouseY, MenuTheme theme)
  {
    final SkinCardLayout layout = this.skinCardLayout(content, 74, false, false);
    final int x = layout.cardX();
    final int y = layout.cardY();
    final int w = layout.cardW();
    final int h = layout.cardH();
    TreeSkinCardRenderer.render(graphics, new TreeSkinCardRenderer.SkinCard(
        result.uuid(), result.name(), texture, "SLIM".equalsIgnoreCase(result.model()), false,
        TreeSkinOverrideService.isActiveRemote(result.uuid())), x, y, w, h, 24, mouseX, mouseY, theme);
    final String apply = this.skinApplyStates.getOrDefault(result.uuid(),
      TreeSkinOverrideService.isActiveRemote(result.uuid())
        ? ClientTranslations.get("hub.skins.active")
        : ClientTranslations.get("hub.skins.use"));
    final String state = this.skinSaveStates.getOrDefault(result.uuid(), ClientTranslations.get("hub.skins.save"));
    final int buttonW = Math.max(64, (w - 22) / 2);
    final int buttonY = y + h - 52;
    this.drawSmallButton(graphics, x + 8, buttonY, buttonW,
      apply, this.applyingSkins.contains(result.uuid()), mouseX, mouseY, theme);
    this.drawSmallButton(graphics, x + w - 8 - buttonW, buttonY, buttonW,
      state, this.savingSkins.contains(result.uuid()), mouseX, mouseY, theme);
  }

  private void drawInput(GuiGraphicsExtractor graphics, int x, int y, int w, String value,
    boolean focused, String placeholder, MenuTheme theme)
  {
    graphics.fill(x, y, x + w, y + 18, 0xCC070B14);
    graphics.outline(x, y, w, 18, focused ? theme.warmAccent() : theme.accent());
    final String text = value == null || value.isBlank() ? placeholder : value;
    this.drawText(graphics, this.trim(text, w - 10), x + 6, y + 5,
      value == null || value.isBlank() ? 0xFF66708D : -1);
  }
  private void drawLocalSkinCarousel(GuiGraphicsExtractor graphics, Content content,
    List<TreeSkinLibrary.TreeSkin> skins, int mouseX, int mouseY, MenuTheme theme)
  {
    final SkinCardLayout layout = this.skinCardLayout(content, 42, true, true);

    final int index = this.currentLocalCarouselIndex(skins.size());
    final TreeSkinLibrary.TreeSkin skin = skins.get(index);
    this.selectedLocalSkin = skin.file();

    this.drawCarouselArrow(graphics, layout.leftArrowX(), layout.arrowY(), "<", skins.size() > 1, mouseX, mouseY, theme);
    this.drawCarouselArrow(graphics, layout.rightArrowX(), layout.arrowY(), ">", skins.size() > 1, mouseX, mouseY, theme);

    final Identifier texture = LocalSkinTextureCache.texture(skin.file());
    TreeSkinCardRenderer.render(graphics, new TreeSkinCardRenderer.SkinCard(
        skin.file().toString(), skin.displayName(), texture, skin.slim(), skin.favorite(),
        TreeSkinOverrideService.isActive(skin)),
      layout.cardX(), layout.cardY(), layout.cardW(), layout.cardH(), mouseX, mouseY, theme);
    this.drawLocalSkinActions(graphics, layout.cardX() + 6, layout.actionY(), layout.cardW() - 12, skin, mouseX, mouseY, theme);

    this.drawCenteredText(graphics, (index + 1) + " / " + skins.size(),
      layout.areaX() + layout.areaW() / 2, layout.counterY(), 0xFF9AA8C7);
  }

  private void drawCarouselArrow(GuiGraphicsExtractor graphics, int x, int y, String text,
    boolean active, int mouseX, int mouseY, MenuTheme theme)
  {
    final boolean hovered = active && inside(mouseX, mouseY, x, y, 18, 18);
    graphics.fill(x, y, x + 18, y + 18, active
      ? (hovered ? 0xEE2B6BFF : 0xCC171C29)
      : 0x66171C29);
    graphics.outline(x, y, 18, 18, active ? theme.accent() : 0x554B5875);
    this.drawCenteredText(graphics, text, x + 9, y + 5, active ? -1 : 0xFF5C667A);
  }

  private void drawLocalSkinActions(GuiGraphicsExtractor graphics, int x, int y, int w,
    TreeSkinLibrary.TreeSkin skin, int mouseX, int mouseY, MenuTheme theme)
  {
    final int buttonW = Math.max(40, (w - 9) / 4);
    final String key = this.localSkinKey(skin);
    final String useLabel = this.applyingLocalSkins.contains(key)
      ? ClientTranslations.get("hub.skins.applying")
      : TreeSkinOverrideService.isActive(skin)
        ? ClientTranslations.get("hub.skins.active")
        : ClientTranslations.get("hub.skins.use");
    this.drawSmallButton(graphics, x, y, buttonW,
      useLabel, this.applyingLocalSkins.contains(key), mouseX, mouseY, theme);
    this.drawSmallButton(graphics, x + buttonW + 3, y, buttonW,
      ClientTranslations.get("hub.skins.rename"), false, mouseX, mouseY, theme);
    this.drawSmallButton(graphics, x + (buttonW + 3) * 2, y, buttonW,
      skin.favorite() ? "*" : "+", skin.favorite(), mouseX, mouseY, theme);
    this.drawSmallButton(graphics, x + (buttonW + 3) * 3, y, buttonW,
      ClientTranslations.get("hub.skins.delete_short"), false, mouseX, mouseY, theme);
    this.drawSmallButton(graphics, x, y + 22, w,
      ClientTranslations.get("hub.skins.default_skin"), false, mouseX, mouseY, theme);
  }

  private void drawGalleryPage(GuiGraphicsExtractor graphics, Content content, int mouseX, int mouseY, MenuTheme theme)
  {
    this.drawText(graphics, ClientTranslations.get("hub.gallery.screenshots"), content.x() + 14, content.y() + 10, theme.warmAccent());
    final List<Path> screenshots = this.screenshotFiles();
    if (screenshots.isEmpty())
    {
      this.drawCenteredText(graphics, ClientTranslations.get("hub.gallery.empty_screenshots"),
        content.x() + content.width() / 2, content.y() + content.height() / 2 - 4, 0xFF9AA8C7);
      this.drawSmallButton(graphics, content.x() + content.width() / 2 - 45, content.y() + content.height() / 2 + 14,
        90, ClientTranslations.get("hub.open_folder"), false, mouseX, mouseY, theme);
      return;
    }

    final int columns = content.width() >= 330 ? 3 : 2;
    final int gap = 8;
    final int cardW = Math.max(82, (content.width() - 28 - gap * (columns - 1)) / columns);
    final int imageH = Math.max(44, Math.round(cardW * 0.56F));
    final int cardH = imageH + 32;
    final int startX = content.x() + 14;
    final int startY = content.y() + 30;
    final int visibleRows = Math.max(1, (content.height() - 42) / (cardH + gap));
    final int max = Math.min(screenshots.size(), visibleRows * columns);

    for (int i = 0; i < max; i++)
    {
      final int x = startX + (i % columns) * (cardW + gap);
      final int y = startY + (i / columns) * (cardH + gap);
      this.drawScreenshotCard(graphics, screenshots.get(i), x, y, cardW, imageH, i, mouseX, mouseY, theme);
    }
  }

  private void drawScreenshotCard(GuiGraphicsExtractor graphics, Path screenshot, int x, int y,
    int w, int imageH, int index, int mouseX, int mouseY, MenuTheme theme)
  {
    final int cardH = imageH + 32;
    final boolean hovered = inside(mouseX, mouseY, x, y, w, cardH);
    graphics.fill(x + 2, y + 3, x + w + 2, y + cardH + 3, 0x66000000);
    graphics.fill(x, y, x + w, y + cardH, hovered ? 0xEE263246 : 0xCC121A2A);
    graphics.outline(x, y, w, cardH, hovered ? theme.text() : 0x884B5875);
    final Identifier texture = ScreenshotThumbnailCache.texture(screenshot, w - 8, imageH - 6);
    if (texture == null)
    {
      graphics.fill(x + 4, y + 4, x + w - 4, y + imageH - 2, 0xFF101827);
      this.drawCenteredText(graphics, "!", x + w / 2, y + imageH / 2 - 4, 0xFFFF6B6B);
    }
    else
    {
      graphics.blit(RenderPipelines.GUI_TEXTURED, texture, x + 4, y + 4, 0.0F, 0.0F, w - 8, imageH - 6, w - 8, imageH - 6);
    }
    this.drawText(graphics, this.trim(this.fileName(screenshot), w - 10), x + 5, y + imageH + 2, -1);
    this.drawText(graphics, this.trim(this.screenshotDate(screenshot), w - 10), x + 5, y + imageH + 15, 0xFF9AA8C7);
  }

  private void drawCrosshairPage(GuiGraphicsExtractor graphics, Content content, int mouseX, int mouseY, MenuTheme theme)
  {
    this.drawCenteredText(graphics, ClientTranslations.get("hub.crosshair"),
      content.x() + content.width() / 2, content.y() + 14, theme.warmAccent());
    final int previewW = Math.min(content.width() - 42, 210);
    final int previewH = Math.min(content.height() - 88, 110);
    final int previewX = content.x() + (content.width() - previewW) / 2;
    final int previewY = content.y() + 34;

    graphics.fill(previewX, previewY, previewX + previewW, previewY + previewH, 0xAA0A0D14);
    graphics.outline(previewX, previewY, previewW, previewH, theme.accent());
    TreeCrosshairRenderer.renderPreview(graphics, previewX + previewW / 2, previewY + previewH / 2, 4);
    final int buttonW = Math.min(136, content.width() - 70);
    final int buttonX = content.x() + (content.width() - buttonW) / 2;
    final int buttonY = previewY + previewH + 14;
    this.drawSmallButton(graphics, buttonX, buttonY, buttonW,
      ClientTranslations.get("hub.crosshair.draw"), false, mouseX, mouseY, theme);
    this.drawSmallButton(graphics, buttonX, buttonY + 24, buttonW,
      ClientTranslations.get("hub.crosshair.settings"), false, mouseX, mouseY, theme);
  }

  private boolean handleSkinsClick(double mouseX, double mouseY, Content content)
  {
    final int tabW = Math.max(54, (content.width() - 20) / SkinTab.values().length);
    for (int i = 0; i < SkinTab.values().length; i++)
    {
      if (inside(mouseX, mouseY, content.x() + 8 + i * tabW, content.y() + 8, tabW - 4, 18))
      {
        this.skinTab = SkinTab.values()[i];
        this.skinSearchFocused = false;
        this.playerSearchFocused = false;
        return true;
      }
    }

    if (this.skinTab == SkinTab.BROWSE || this.skinTab == SkinTab.PLAYER)
    {
      final boolean browse = this.skinTab == SkinTab.BROWSE;
      final int inputX = content.x() + 16;
      final int inputY = content.y() + 42;
      final int inputW = Math.min(content.width() - 126, 170);
      if (inside(mouseX, mouseY, inputX, inputY, inputW, 18))
      {
        this.skinSearchFocused = browse;
        this.playerSearchFocused = !browse;
        return true;
      }
      if (!browse && inside(mouseX, mouseY, inputX + inputW + 8, inputY, 72, 18))
      {
        this.startPlayerLookup();
        return true;
      }
      if (browse && this.clickBrowseCarousel(mouseX, mouseY, this.skinResults, this.skinCardLayout(content, 78, true, true)))
      {
        return true;
      }
      if (!browse && this.playerResult != null && this.clickPlayerSkin(mouseX, mouseY, this.playerResult, content))
      {
        return true;
      }
      this.skinSearchFocused = false;
      this.playerSearchFocused = false;
    }

    if (this.skinTab == SkinTab.IMPORT && inside(mouseX, mouseY, content.x() + 16, content.y() + 70, 96, 18))
    {
      Util.getPlatform().openPath(TreeUserStorage.skins("library"));
      return true;
    }

    if ((this.skinTab == SkinTab.MY_SKINS || this.skinTab == SkinTab.FAVORITES)
      && this.clickLocalSkinCarousel(mouseX, mouseY, content))
    {
      return true;
    }

    if (TreeSkinLibrary.list(TreeUserStorage.skins("library"), this.skinTab == SkinTab.FAVORITES).isEmpty()
      && inside(mouseX, mouseY, content.x() + content.width() / 2 - 48, content.y() + content.height() / 2 + 14, 96, 18))
    {
      Util.getPlatform().openPath(TreeUserStorage.skins("library"));
      return true;
    }
    return false;
  }

  private boolean clickLocalSkinCarousel(double mouseX, double mouseY, Content content)
  {
    final List<TreeSkinLibrary.TreeSkin> skins = TreeSkinLibrary.list(
      TreeUserStorage.skins("library"), this.skinTab == SkinTab.FAVORITES);
    if (skins.isEmpty())
    {
      return false;
    }

    final SkinCardLayout layout = this.skinCardLayout(content, 42, true, true);
    final int index = this.currentLocalCarouselIndex(skins.size());

    if (skins.size() > 1 && inside(mouseX, mouseY, layout.leftArrowX(), layout.arrowY(), 18, 18))
    {
      this.setLocalCarouselIndex(index - 1, skins.size());
      return true;
    }
    if (skins.size() > 1 && inside(mouseX, mouseY, layout.rightArrowX(), layout.arrowY(), 18, 18))
    {
      this.setLocalCarouselIndex(index + 1, skins.size());
      return true;
    }

    final TreeSkinLibrary.TreeSkin skin = skins.get(this.currentLocalCarouselIndex(skins.size()));
    if (inside(mouseX, mouseY, layout.cardX() + 6, layout.actionY(), layout.cardW() - 12, 40))
    {
      return this.clickLocalSkinAction(mouseX, mouseY, layout.cardX() + 6, layout.actionY(),
        layout.cardW() - 12, skin);
    }
    return inside(mouseX, mouseY, layout.cardX(), layout.cardY(), layout.cardW(), layout.cardH());
  }

  private boolean clickLocalSkinAction(double mouseX, double mouseY, int x, int y, int w, TreeSkinLibrary.TreeSkin skin)
  {
    final int buttonW = Math.max(40, (w - 9) / 4);
    if (inside(mouseX, mouseY, x, y, buttonW, 18))
    {
      this.applyLocalAccountSkin(skin);
      return true;
    }
    if (inside(mouseX, mouseY, x + buttonW + 3, y, buttonW, 18))
    {
      this.pendingRenameSkin = skin.file();
      this.renameSkinName = skin.displayName();
      this.renameSkinNameFocused = true;
      return true;
    }
    if (inside(mouseX, mouseY, x + (buttonW + 3) * 2, y, buttonW, 18))
    {
      TreeSkinLibrary.toggleFavorite(skin);
      return true;
    }
    if (inside(mouseX, mouseY, x + (buttonW + 3) * 3, y, buttonW, 18))
    {
      this.pendingSkinDelete = skin.file();
      this.localSkinStatus = "";
      return true;
    }
    if (inside(mouseX, mouseY, x, y + 22, w, 18))
    {
      this.resetAccountSkin();
      return true;
    }
    return true;
  }

  private void drawSkinDeleteDialog(GuiGraphicsExtractor graphics, Layout layout, int mouseX, int mouseY, MenuTheme theme)
  {
    if (this.pendingSkinDelete == null)
    {
      return;
    }

    graphics.fill(0, 0, this.width, this.height, 0x99000000);
    final int w = Math.min(260, layout.width() - 54);
    final int h = 96;
    final int x = layout.x() + (layout.width() - w) / 2;
    final int y = layout.y() + (layout.height() - h) / 2;
    graphics.fill(x + 4, y + 5, x + w + 4, y + h + 5, 0x88000000);
    graphics.fill(x, y, x + w, y + h, 0xF0111A2A);
    graphics.outline(x, y, w, h, theme.accent());
    this.drawCenteredText(graphics, ClientTranslations.get("hub.skins.delete_title"), x + w / 2, y + 16, -1);
    this.drawCenteredText(graphics, ClientTranslations.get("hub.skins.delete_message"), x + w / 2, y + 38, 0xFFB8C7E6);
    this.drawSmallButton(graphics, x + 24, y + h - 28, 84,
      ClientTranslations.get("common.cancel"), false, mouseX, mouseY, theme);
    this.drawSmallButton(graphics, x + w - 108, y + h - 28, 84,
      ClientTranslations.get("hub.skins.delete"), false, mouseX, mouseY, theme);
  }

  private boolean handleSkinDeleteDialogClick(double mouseX, double mouseY, Layout layout)
  {
    final int w = Math.min(260, layout.width() - 54);
    final int h = 96;
    final int x = layout.x() + (layout.width() - w) / 2;
    final int y = layout.y() + (layout.height() - h) / 2;
    if (inside(mouseX, mouseY, x + 24, y + h - 28, 84, 18))
    {
      this.pendingSkinDelete = null;
      this.localSkinStatus = "";
      return true;
    }
    if (inside(mouseX, mouseY, x + w - 108, y + h - 28, 84, 18))
    {
      final Path deleted = this.pendingSkinDelete;
      final SkinBrowseService.DeleteResult result = SkinBrowseService.deleteLocalSkin(
        deleted, TreeUserStorage.skins("library"));
      if (deleted != null)
      {
        LocalSkinTextureCache.invalidate(deleted);
      }
      if (deleted != null && deleted.equals(this.selectedLocalSkin))
      {
        this.selectedLocalSkin = null;
      }
      this.pendingSkinDelete = null;
      this.localSkinStatus = result == SkinBrowseService.DeleteResult.DELETED
        ? ClientTranslations.get("hub.skins.deleted")
        : ClientTranslations.get("hub.skins.delete_error");
      return true;
    }
    return true;
  }
  private void drawSkinNameDialog(GuiGraphicsExtractor graphics, Layout layout, int mouseX, int mouseY, MenuTheme theme)
  {
    if (this.pendingSaveSkin == null && this.pendingRenameSkin == null)
    {
      return;
    }

    graphics.fill(0, 0, this.width, this.height, 0x99000000);
    final int w = Math.min(286, layout.width() - 42);
    final int h = 112;
    final int x = layout.x() + (layout.width() - w) / 2;
    final int y = layout.y() + (layout.height() - h) / 2;
    final boolean saving = this.pendingSaveSkin != null;
    final String value = saving ? this.saveSkinName : this.renameSkinName;
    final boolean focused = saving ? this.saveSkinNameFocused : this.renameSkinNameFocused;

    graphics.fill(x + 4, y + 5, x + w + 4, y + h + 5, 0x88000000);
    graphics.fill(x, y, x + w, y + h, 0xF0111A2A);
    graphics.outline(x, y, w, h, theme.accent());
    this.drawCenteredText(graphics, ClientTranslations.get(saving ? "hub.skins.save_title" : "hub.skins.rename_title"),
      x + w / 2, y + 14, -1);
    this.drawText(graphics, ClientTranslations.get("hub.skins.name"), x + 18, y + 36, 0xFFB8C7E6);
    this.drawInput(graphics, x + 18, y + 50, w - 36, value, focused,
      ClientTranslations.get("hub.skins.name_placeholder"), theme);

    if (TreeSkinLibrary.cleanDisplayName(value).isEmpty())
    {
      this.drawCenteredText(graphics, ClientTranslations.get("hub.skins.name_required"),
        x + w / 2, y + 73, 0xFFFF6673);
    }

    this.drawSmallButton(graphics, x + 24, y + h - 28, 84,
      ClientTranslations.get("common.cancel"), false, mouseX, mouseY, theme);
    this.drawSmallButton(graphics, x + w - 108, y + h - 28, 84,
      ClientTranslations.get(saving ? "hub.skins.save" : "hub.skins.rename"), false, mouseX, mouseY, theme);
  }

  private boolean handleSkinNameDialogClick(double mouseX, double mouseY, Layout layout)
  {
    final int w = Math.min(286, layout.width() - 42);
    final int h = 112;
    final int x = layout.x() + (layout.width() - w) / 2;
    final int y = layout.y() + (layout.height() - h) / 2;
    if (inside(mouseX, mouseY, x + 18, y + 50, w - 36, 18))
    {
      this.saveSkinNameFocused = this.pendingSaveSkin != null;
      this.renameSkinNameFocused = this.pendingRenameSkin != null;
      return true;
    }
    this.saveSkinNameFocused = false;
    this.renameSkinNameFocused = false;
    if (inside(mouseX, mouseY, x + 24, y + h - 28, 84, 18))
    {
      this.closeSkinNameDialog();
      return true;
    }
    if (inside(mouseX, mouseY, x + w - 108, y + h - 28, 84, 18))
    {
      this.confirmSkinNameDialog();
      return true;
    }
    return true;
  }

  private void confirmSkinNameDialog()
  {
    if (this.pendingSaveSkin != null)
    {
      final String displayName = TreeSkinLibrary.cleanDisplayName(this.saveSkinName);
      if (displayName.isEmpty())
      {
        return;
      }
      final SkinBrowseService.SkinResult result = this.pendingSaveSkin;
      this.closeSkinNameDialog();
      this.saveSkinNow(result, displayName);
      this.skinTab = SkinTab.MY_SKINS;
      this.localSkinIndex = 0;
      return;
    }

    if (this.pendingRenameSkin != null)
    {
      final String displayName = TreeSkinLibrary.cleanDisplayName(this.renameSkinName);
      if (displayName.isEmpty())
      {
        return;
      }
      for (final TreeSkinLibrary.TreeSkin skin : TreeSkinLibrary.list(TreeUserStorage.skins("library"), false))
      {
        if (skin.file().equals(this.pendingRenameSkin))
        {
          TreeSkinLibrary.rename(skin, displayName);
          break;
        }
      }
      this.closeSkinNameDialog();
    }
  }

  private void closeSkinNameDialog()
  {
    this.pendingSaveSkin = null;
    this.saveSkinName = "";
    this.saveSkinNameFocused = false;
    this.pendingRenameSkin = null;
    this.renameSkinName = "";
    this.renameSkinNameFocused = false;
  }
  private boolean clickBrowseCarousel(double mouseX, double mouseY, List<SkinBrowseService.SkinResult> results, SkinCardLayout layout)
  {
    if (results.isEmpty())
    {
      return false;
    }

    this.skinBrowseIndex = this.wrapIndex(this.skinBrowseIndex, results.size());
    if (results.size() > 1 && inside(mouseX, mouseY, layout.leftArrowX(), layout.arrowY(), 18, 18))
    {
      this.skinBrowseIndex = this.wrapIndex(this.skinBrowseIndex - 1, results.size());
      return true;
    }
    if (results.size() > 1 && inside(mouseX, mouseY, layout.rightArrowX(), layout.arrowY(), 18, 18))
    {
      this.skinBrowseIndex = this.wrapIndex(this.skinBrowseIndex + 1, results.size());
      this.prefetchBrowseIfNeeded();
      return true;
    }

    final SkinBrowseService.SkinResult result = results.get(this.skinBrowseIndex);
    final int buttonW = Math.max(64, (layout.cardW() - 22) / 2);
    final int buttonY = layout.cardY() + layout.cardH() - 52;
    if (inside(mouseX, mouseY, layout.cardX() + 8, buttonY, buttonW, 18))
    {
      this.applyRemoteSkin(result);
      return true;
    }
    if (inside(mouseX, mouseY, layout.cardX() + layout.cardW() - 8 - buttonW, buttonY, buttonW, 18))
    {
      this.openSaveSkinDialog(result);
      return true;
    }
    return inside(mouseX, mouseY, layout.cardX(), layout.cardY(), layout.cardW(), layout.cardH());
  }

  private boolean clickPlayerSkin(double mouseX, double mouseY, SkinBrowseService.SkinResult result, Content content)
  {
    final SkinCardLayout layout = this.skinCardLayout(content, 74, false, false);
    final int buttonW = Math.max(64, (layout.cardW() - 22) / 2);
    final int buttonY = layout.cardY() + layout.cardH() - 52;
    if (inside(mouseX, mouseY, layout.cardX() + 8, buttonY, buttonW, 18))
    {
      this.applyRemoteSkin(result);
      return true;
    }
    if (inside(mouseX, mouseY, layout.cardX() + layout.cardW() - 8 - buttonW, buttonY, buttonW, 18))
    {
      this.openSaveSkinDialog(result);
      return true;
    }
    return inside(mouseX, mouseY, layout.cardX(), layout.cardY(), layout.cardW(), layout.cardH());
  }

  private void openSaveSkinDialog(SkinBrowseService.SkinResult result)
  {
    this.pendingSaveSkin = result;
    this.saveSkinName = TreeSkinLibrary.cleanDisplayName(result.name());
    this.saveSkinNameFocused = true;
    this.pendingRenameSkin = null;
    this.renameSkinNameFocused = false;
    this.skinSearchFocused = false;
    this.playerSearchFocused = false;
  }

  private void saveSkinNow(SkinBrowseService.SkinResult result, String displayName)
  {
    if (result == null || displayName == null || displayName.trim().isEmpty() || this.savingSkins.contains(result.uuid()))
    {
      return;
    }
    this.savingSkins.add(result.uuid());
    this.skinSaveStates.put(result.uuid(), ClientTranslations.get("hub.skins.saving"));
    SkinBrowseService.saveSkin(result, TreeUserStorage.skins("library"), displayName)
      .thenAccept(saveResult -> Minecraft.getInstance().execute(() ->
      {
        this.savingSkins.remove(result.uuid());
        final String label = switch (saveResult)
        {
          case SAVED -> ClientTranslations.get("hub.skins.saved");
          case DUPLICATE -> ClientTranslations.get("hub.skins.duplicate");
          case ERROR -> ClientTranslations.get("hub.skins.error_short");
        };
        this.skinSaveStates.put(result.uuid(), label);
      }));
  }

  private void applyRemoteSkin(SkinBrowseService.SkinResult result)
  {
    if (result == null || this.applyingSkins.contains(result.uuid()))
    {
      return;
    }
    this.applyingSkins.add(result.uuid());
    this.skinApplyStates.put(result.uuid(), ClientTranslations.get("hub.skins.applying"));
    RemoteImageTextureCache.bytes(result.skinUrl())
      .thenCompose(bytes -> TreeSkinAccountManager.uploadSkinBytes(bytes, result.name() + ".png",
        "SLIM".equalsIgnoreCase(result.model()))
        .thenApply(change -> new RemoteApplyResult(change, bytes)))
      .thenAccept(applyResult -> Minecraft.getInstance().execute(() ->
      {
        this.applyingSkins.remove(result.uuid());
        if (applyResult.change().success())
        {
          final boolean slim = "SLIM".equalsIgnoreCase(result.model());
          boolean applied = TreeSkinOverrideService.applyInstant(result.uuid(), applyResult.bytes(), slim);
          if (!applied)
          {
            final Identifier texture = RemoteImageTextureCache.texture(result.skinUrl());
            applied = texture != null && TreeSkinOverrideService.applyRemote(result.uuid(), texture, slim);
          }
          if (applied)
          {
            this.syncTreeSkinFast(applyResult.bytes(), slim);
          }
          this.skinApplyStates.clear();
          this.skinApplyStates.put(result.uuid(), applied
            ? ClientTranslations.get("hub.skins.active")
            : ClientTranslations.get("hub.skins.apply_error"));
        }
        else
        {
          this.skinApplyStates.put(result.uuid(), this.skinErrorMessage(applyResult.change().error()));
        }
      })).exceptionally(throwable ->
      {
        Minecraft.getInstance().execute(() ->
        {
          this.applyingSkins.remove(result.uuid());
          this.skinApplyStates.put(result.uuid(), ClientTranslations.get("hub.skins.apply_error"));
        });
        return null;
      });
  }

  private void applyLocalAccountSkin(TreeSkinLibrary.TreeSkin skin)
  {
    final String key = this.localSkinKey(skin);
    if (skin == null || this.applyingLocalSkins.contains(key))
    {
      return;
    }
    this.applyingLocalSkins.add(key);
    this.localSkinStatus = ClientTranslations.get("hub.skins.applying");
    TreeSkinAccountManager.setSkin(skin).thenAccept(change -> Minecraft.getInstance().execute(() ->
    {
      this.applyingLocalSkins.remove(key);
      if (change.success() && TreeSkinOverrideService.applyLocal(skin))
      {
        try
        {
          this.syncTreeSkinFast(Files.readAllBytes(skin.file()), skin.slim());
        }
        catch (Exception exception)
        {
          System.err.println("[TREE_SKIN] Fast sync skipped: local skin bytes unavailable");
        }
        this.skinApplyStates.clear();
        this.localSkinStatus = ClientTranslations.get("hub.skins.applied");
      }
      else
      {
        this.localSkinStatus = this.skinErrorMessage(change.error());
      }
    })).exceptionally(throwable ->
    {
      Minecraft.getInstance().execute(() ->
      {
        this.applyingLocalSkins.remove(key);
        this.localSkinStatus = ClientTranslations.get("hub.skins.apply_error");
      });
      return null;
    });
  }

  private void resetAccountSkin()
  {
    if (this.applyingLocalSkins.contains("default"))
    {
      return;
    }
    this.applyingLocalSkins.add("default");
    this.localSkinStatus = ClientTranslations.get("hub.skins.applying");
    TreeSkinAccountManager.resetSkin().thenAccept(change -> Minecraft.getInstance().execute(() ->
    {
      this.applyingLocalSkins.remove("default");
      if (change.success())
      {
        TreeSkinOverrideService.clear();
        this.skinApplyStates.clear();
        this.localSkinStatus = ClientTranslations.get("hub.skins.applied");
      }
      else
      {
        this.localSkinStatus = this.skinErrorMessage(change.error());
      }
    })).exceptionally(throwable ->
    {
      Minecraft.getInstance().execute(() ->
      {
        this.applyingLocalSkins.remove("default");
        this.localSkinStatus = ClientTranslations.get("hub.skins.apply_error");
      });
      return null;
    });
  }

  private String localSkinKey(TreeSkinLibrary.TreeSkin skin)
  {
    return skin == null ? "" : skin.file().toAbsolutePath().normalize().toString();
  }

  private void syncTreeSkinFast(byte[] bytes, boolean slim)
  {
    final Minecraft client = Minecraft.getInstance();
    // Skins larger than 2 MiB are not sent over the fast-sync channel
    if (client.player == null || bytes == null || bytes.length == 0 || bytes.length > 2_097_152)
    {
      return;
    }
    if (!ClientPlayNetworking.canSend(TreeSkinSyncPayload.TYPE))
    {
      System.out.println("[TREE_SKIN] Fast sync unavailable on this server; account skin remains source of truth");
      return;
    }
    ClientPlayNetworking.send(new TreeSkinSyncPayload(client.player.getGameProfile().id(), bytes, slim));
    System.out.println("[TREE_SKIN] Fast sync sent for local player");
  }

  private String skinErrorMessage(TreeSkinError error)
  {
    return switch (error)
    {
      case AUTHENTICATION_FAILED, SESSION_EXPIRED -> ClientTranslations.get("hub.skins.auth_error");
      case INVALID_SKIN -> ClientTranslations.get("hub.skins.invalid_skin");
      case NETWORK_ERROR -> ClientTranslations.get("hub.skins.network_error");
      case RATE_LIMITED -> ClientTranslations.get("hub.skins.rate_limited");
      case SERVICE_UNAVAILABLE -> ClientTranslations.get("hub.skins.service_unavailable");
      default -> ClientTranslations.get("hub.skins.apply_error");
    };
  }

  private record RemoteApplyResult(TreeSkinAccountManager.SkinChangeResult change,
    byte[] bytes)
  {
  }

  private SkinCardLayout skinCardLayout(Content content, int topOffset, boolean outsideActions, boolean counter)
  {
    final int areaX = content.x() + 16;
    final int areaY = content.y() + topOffset;
    final int areaW = Math.max(120, content.width() - 32);
    final int areaH = Math.max(112, content.height() - topOffset - 12);
    final int reserveAfterCard = outsideActions ? 68 : (counter ? 24 : 4);
    final int cardW = Math.max(96, Math.min(230, areaW - 72));
    final int cardH = Math.max(92, Math.min(128, areaH - reserveAfterCard));
    final int cardX = areaX + (areaW - cardW) / 2;
    final int cardY = areaY + Math.max(4, (areaH - cardH - reserveAfterCard) / 2);
    final int arrowY = cardY + Math.max(8, (cardH - 18) / 2);
    return new SkinCardLayout(areaX, areaY, areaW, areaH, cardX, cardY, cardW, cardH, arrowY, outsideActions);
  }
  private int currentLocalCarouselIndex(int size)
  {
    if (this.skinTab == SkinTab.FAVORITES)
    {
      this.favoriteSkinIndex = this.wrapIndex(this.favoriteSkinIndex, size);
      return this.favoriteSkinIndex;
    }

    this.localSkinIndex = this.wrapIndex(this.localSkinIndex, size);
    return this.localSkinIndex;
  }

  private void setLocalCarouselIndex(int index, int size)
  {
    if (this.skinTab == SkinTab.FAVORITES)
    {
      this.favoriteSkinIndex = this.wrapIndex(index, size);
    }
    else
    {
      this.localSkinIndex = this.wrapIndex(index, size);
    }
    this.localSkinStatus = "";
  }

  private int wrapIndex(int index, int size)
  {
    if (size <= 0)
    {
      return 0;
    }

    final int wrapped = index % size;
    return wrapped < 0 ? wrapped + size : wrapped;
  }

  private void prefetchBrowseIfNeeded()
  {
    if (this.skinBrowseHasMore && this.skinBrowseIndex >= Math.max(0, this.skinResults.size() - 3))
    {
      this.requestNextSkinPage();
    }
  }

  private void updateSkinSearch()
  {
    if (this.currentPage != Page.SKINS)
    {
      return;
    }

    if (this.skinTab == SkinTab.BROWSE && !this.skinSearch.equals(this.lastSkinSearch))
    {
      this.lastSkinSearch = this.skinSearch;
      this.skinBrowseIndex = 0;
      this.skinBrowsePage = 0;
      this.skinBrowseHasMore = false;
      this.skinResults = List.of();
      this.skinSearchStatus = ClientTranslations.get("hub.skins.loading");
      this.skinSearchFuture = SkinBrowseService.search(this.skinSearch, this.skinBrowsePage, 12);
    }

    if (this.skinSearchFuture != null && this.skinSearchFuture.isDone())
    {
      try
      {
        final SkinBrowseService.SearchPage page = this.skinSearchFuture.join();
        final List<SkinBrowseService.SkinResult> combined = new ArrayList<>(this.skinResults);
        combined.addAll(page.results());
        this.skinResults = combined;
        this.skinBrowseHasMore = page.hasMore();
        this.skinSearchStatus = this.skinResults.isEmpty()
          ? ClientTranslations.get("hub.skins.no_results") : "";
      }
      catch (Exception ignored)
      {
        this.skinResults = List.of();
        this.skinBrowseHasMore = false;
        this.skinSearchStatus = ClientTranslations.get("hub.skins.error");
      }
      this.skinSearchFuture = null;
    }

    if (this.skinTab == SkinTab.BROWSE)
    {
      this.prefetchBrowseIfNeeded();
    }

    if (this.playerSearchFuture != null && this.playerSearchFuture.isDone())
    {
      try
      {
        this.playerResult = this.playerSearchFuture.join();
        this.playerSearchStatus = this.playerResult == null
          ? ClientTranslations.get("hub.skins.no_results") : ClientTranslations.get("hub.skins.downloading");
      }
      catch (Exception ignored)
      {
        this.playerResult = null;
        this.playerSearchStatus = ClientTranslations.get("hub.skins.error");
      }
      this.playerSearchFuture = null;
    }
  }

  private void startPlayerLookup()
  {
    if (this.playerSearch.isBlank())
    {
      this.playerSearchStatus = ClientTranslations.get("hub.skins.idle");
      this.playerResult = null;
      return;
    }
    this.playerSearchStatus = ClientTranslations.get("hub.skins.resolving");
    this.playerResult = null;
    this.playerSearchFuture = SkinBrowseService.lookup(this.playerSearch);
  }

  private void requestNextSkinPage()
  {
    if (this.skinSearchFuture == null && this.skinBrowseHasMore)
    {
      this.skinBrowsePage++;
      this.skinSearchFuture = SkinBrowseService.search(this.skinSearch, this.skinBrowsePage, 12);
    }
  }

  private boolean handleGalleryClick(double mouseX, double mouseY, Content content)
  {
    final List<Path> screenshots = this.screenshotFiles();
    if (screenshots.isEmpty())
    {
      if (inside(mouseX, mouseY, content.x() + content.width() / 2 - 45, content.y() + content.height() / 2 + 14, 90, 18))
      {
        Util.getPlatform().openPath(Minecraft.getInstance().gameDirectory.toPath().resolve("screenshots"));
        return true;
      }
      return false;
    }

    final int columns = content.width() >= 330 ? 3 : 2;
    final int gap = 8;
    final int cardW = Math.max(82, (content.width() - 28 - gap * (columns - 1)) / columns);
    final int imageH = Math.max(44, Math.round(cardW * 0.56F));
    final int cardH = imageH + 32;
    final int startX = content.x() + 14;
    final int startY = content.y() + 30;
    final int visibleRows = Math.max(1, (content.height() - 42) / (cardH + gap));
    final int max = Math.min(screenshots.size(), visibleRows * columns);
    for (int i = 0; i < max; i++)
    {
      final int x = startX + (i % columns) * (cardW + gap);
      final int y = startY + (i / columns) * (cardH + gap);
      if (inside(mouseX, mouseY, x, y, cardW, cardH))
      {
        Minecraft.getInstance().gui.setScreen(new ScreenshotViewerScreen(this, screenshots, i));
        return true;
      }
    }
    return false;
  }

  private boolean handleCrosshairClick(double mouseX, double mouseY, Content content)
  {
    final int previewW = Math.min(content.width() - 42, 210);
    final int previewH = Math.min(content.height() - 88, 110);
    final int previewY = content.y() + 34;
    final int buttonW = Math.min(136, content.width() - 70);
    final int buttonX = content.x() + (content.width() - buttonW) / 2;
    final int buttonY = previewY + previewH + 14;
    if (inside(mouseX, mouseY, buttonX, buttonY, buttonW, 18))
    {
      Minecraft.getInstance().gui.setScreen(new CrosshairDrawingScreen(this));
      return true;
    }
    if (inside(mouseX, mouseY, buttonX, buttonY + 24, buttonW, 18))
    {
      Minecraft.getInstance().gui.setScreen(new CrosshairSettingsScreen(this));
      return true;
    }
    return false;
  }

  private boolean handleContentManagerClick(double mouseX, double mouseY, Content content, Page page)
  {
    if (inside(mouseX, mouseY, content.x() + 14, content.y() + 30, 64, 18))
    {
      this.contentTab = ContentTab.BROWSE;
      this.contentSearchFocused = false;
      this.requestContentSearch(false);
      return true;
    }
    if (inside(mouseX, mouseY, content.x() + 84, content.y() + 30, 64, 18))
    {
      this.contentTab = ContentTab.MY;
      this.contentSearchFocused = false;
      return true;
    }

    final int folderButtonW = Math.min(112, content.width() - 176);
    if (inside(mouseX, mouseY, content.x() + content.width() - folderButtonW - 14, content.y() + 30, folderButtonW, 18))
    {
      Util.getPlatform().openPath(this.contentDirectory(page));
      return true;
    }

    if (this.contentTab == ContentTab.BROWSE)
    {
      final BrowseLayout browse = this.browseLayout(content);
      if (inside(mouseX, mouseY, browse.providerX(), browse.providerY(), browse.providerW(), 18))
      {
        this.switchContentProvider(ContentProvider.MODRINTH);
        return true;
      }
      if (inside(mouseX, mouseY, browse.providerX() + browse.providerW() + 8, browse.providerY(), browse.providerW(), 18))
      {
        this.switchContentProvider(ContentProvider.CURSEFORGE);
        return true;
      }
      if (inside(mouseX, mouseY, browse.searchX(), browse.searchY(), browse.searchW(), 18))
      {
        this.contentSearchFocused = true;
        return true;
      }
      if (inside(mouseX, mouseY, browse.arrowX(), browse.arrowUpY(), 20, 20))
      {
        this.scrollContentBrowse(-1, browse.visibleCards());
        return true;
      }
      if (inside(mouseX, mouseY, browse.arrowX(), browse.arrowDownY(), 20, 20))
      {
        this.scrollContentBrowse(1, browse.visibleCards());
        return true;
      }
      this.contentSearchFocused = false;
      final float scrollOffset = this.contentScrollOffset();
      final int first = Math.max(0, (int) Math.floor(scrollOffset));
      final float fraction = scrollOffset - first;
      for (int i = first; i < Math.min(this.contentSearchResults.size(), first + browse.visibleCards() + 2); i++)
      {
        final TreeContentService.Entry entry = this.contentSearchResults.get(i);
        final int y = Math.round(browse.listY() + ((i - first) - fraction) * browse.cardStep());
        if (inside(mouseX, mouseY, browse.listX() + browse.listW() - 82, y + 13, 68, 18))
        {
          this.downloadContent(entry, page);
          return true;
        }
      }
      return false;
    }

    final List<Path> files = this.localContentFiles(page);
    final int max = Math.min(files.size(), Math.max(1, (content.height() - 92) / 34));
    for (int i = 0; i < max; i++)
    {
      final int y = content.y() + 82 + i * 34;
      if (inside(mouseX, mouseY, content.x() + content.width() - 86, y + 5, 58, 18))
      {
        this.deleteManagedContentFile(files.get(i), page);
        return true;
      }
    }
    return false;
  }

  private void updateContentSearch(Page page)
  {
    if (this.contentTab != ContentTab.BROWSE)
    {
      return;
    }

    if (this.contentSearchPage != page || this.contentSearchProvider != this.contentProvider)
    {
      this.contentSearchPage = page;
      this.contentSearchProvider = this.contentProvider;
      this.contentSearchResults = List.of();
      this.requestContentSearch(true);
    }

    if (this.contentSearchFuture != null && this.contentSearchFuture.isDone())
    {
      try
      {
        this.contentSearchResults = this.contentSearchFuture.join();
        this.contentScrollTarget = Math.min(this.contentScrollTarget,
          Math.max(0, this.contentSearchResults.size() - 1));
        this.contentScrollFrom = Math.min(this.contentScrollFrom, this.contentScrollTarget);
        this.contentStatus = this.contentSearchResults.isEmpty()
          ? ClientTranslations.get("tree_content.no_results") : "";
        System.out.println("[TREE_CONTENT] Loaded " + this.contentSearchResults.size() + " results");
      }
      catch (Exception ignored)
      {
        this.contentSearchResults = List.of();
        this.contentStatus = ClientTranslations.get("tree_content.error");
      }
      this.contentSearchFuture = null;
    }
  }

  private void requestContentSearch(boolean force)
  {
    if (this.currentPage != Page.RESOURCE_PACK && this.currentPage != Page.DATA_PACKS && this.currentPage != Page.SHADER)
    {
      return;
    }
    if (!force && this.contentSearchFuture != null)
    {
      return;
    }

    this.resetContentScroll();
    this.contentSearchPage = this.currentPage;
    this.contentSearchProvider = this.contentProvider;
    if (this.contentProvider == ContentProvider.CURSEFORGE)
    {
      this.contentSearchFuture = null;
      this.contentSearchResults = List.of();
      this.contentStatus = ClientTranslations.get("tree_content.curseforge_unconfigured");
      return;
    }

    System.out.println("[TREE_CONTENT] Modrinth search started");
    this.contentSearchFuture = TreeContentService.search(this.contentType(this.currentPage), this.contentSearch, 0, 10);
    this.contentStatus = ClientTranslations.get("tree_content.loading");
  }

  private void switchContentProvider(ContentProvider provider)
  {
    if (this.contentProvider == provider)
    {
      return;
    }
    this.contentProvider = provider;
    this.contentSearchFuture = null;
    this.contentSearchResults = List.of();
    this.resetContentScroll();
    this.requestContentSearch(true);
  }

  private void resetContentScroll()
  {
    this.contentScrollTarget = 0;
    this.contentScrollFrom = 0;
    this.contentScrollStartMillis = Util.getMillis();
  }

  private void scrollContentBrowse(int direction, int visibleCards)
  {
    final int max = Math.max(0, this.contentSearchResults.size() - Math.max(1, visibleCards));
    final int next = Math.max(0, Math.min(max, this.contentScrollTarget + direction));
    if (next == this.contentScrollTarget)
    {
      return;
    }
    this.contentScrollFrom = Math.round(this.contentScrollOffset());
    this.contentScrollTarget = next;
    this.contentScrollStartMillis = Util.getMillis();
    System.out.println("[TREE_CONTENT] Scroll page changed");
  }

  private boolean canScrollContentDown(int visibleCards)
  {
    return this.contentScrollTarget < Math.max(0, this.contentSearchResults.size() - Math.max(1, visibleCards));
  }

  private float contentScrollOffset()
  {
    final long elapsed = Util.getMillis() - this.contentScrollStartMillis;
    if (elapsed >= 180L)
    {
      this.contentScrollFrom = this.contentScrollTarget;
      return this.contentScrollTarget;
    }
    final float t = Math.max(0.0F, Math.min(1.0F, elapsed / 180.0F));
    final float eased = 1.0F - (1.0F - t) * (1.0F - t) * (1.0F - t);
    return this.contentScrollFrom + (this.contentScrollTarget - this.contentScrollFrom) * eased;
  }

  private void downloadContent(TreeContentService.Entry entry, Page page)
  {
    if (entry == null || this.downloadingContent.contains(entry.projectId()))
    {
      return;
    }
    this.downloadingContent.add(entry.projectId());
    this.contentStatus = ClientTranslations.get("tree_content.downloading");
    TreeContentService.download(entry, this.contentDirectory(page)).thenAccept(result ->
      Minecraft.getInstance().execute(() ->
      {
        this.downloadingContent.remove(entry.projectId());
        this.contentStatus = result.success()
          ? ClientTranslations.get("tree_content.installed", result.fileName())
          : ClientTranslations.get("tree_content.download_error");
        if (result.success())
        {
          this.contentTab = ContentTab.MY;
        }
      }));
  }

  private TreeContentService.Type contentType(Page page)
  {
    return switch (page)
    {
      case DATA_PACKS -> TreeContentService.Type.DATA_PACK;
      case SHADER -> TreeContentService.Type.SHADER;
      default -> TreeContentService.Type.RESOURCE_PACK;
    };
  }

  private boolean handleFpsClick(double mouseX, double mouseY, Content content)
  {
    if (inside(mouseX, mouseY, content.x() + 16, content.y() + 38, content.width() - 32, 54))
    {
      this.openGraphicsOptions();
      return true;
    }
    if (inside(mouseX, mouseY, content.x() + 16, content.y() + 104, content.width() - 32, 54))
    {
      Minecraft.getInstance().gui.setScreen(new TntOptimizerSettingsScreen());
      return true;
    }
    return false;
  }

  private boolean handleSuggestionsClick(double mouseX, double mouseY, Content content)
  {
    if (inside(mouseX, mouseY, content.x() + 14, content.y() + 32, 54, 18))
    {
      this.suggestionFilter = SuggestionFilter.NEW;
      return true;
    }
    if (inside(mouseX, mouseY, content.x() + 74, content.y() + 32, 66, 18))
    {
      this.suggestionFilter = SuggestionFilter.POPULAR;
      return true;
    }
    if (inside(mouseX, mouseY, content.x() + 146, content.y() + 32, 72, 18))
    {
      this.suggestionFilter = SuggestionFilter.IN_REVIEW;
      return true;
    }
    if (inside(mouseX, mouseY, content.x() + content.width() - 110, content.y() + 8, 96, 18))
    {
      this.suggestionStatus = TreeNetworkManager.instance().status() == TreeNetworkStatus.READY
        ? ClientTranslations.get("suggestions.backend_connected")
        : ClientTranslations.get("suggestions.backend_not_connected");
      return true;
    }
    return false;
  }

  private List<TreeSuggestion> filteredSuggestions()
  {
    return this.suggestionService.suggestions().stream()
      .filter(suggestion -> this.suggestionFilter != SuggestionFilter.IN_REVIEW
        || suggestion.status() == TreeSuggestion.Status.IN_REVIEW)
      .sorted(this.suggestionFilter.comparator())
      .toList();
  }

  private boolean handleGamesClick(double mouseX, double mouseY, Content content)
  {
    final int cardW = Math.max(120, (content.width() - 42) / 2);
    if (inside(mouseX, mouseY, content.x() + 16, content.y() + 44, cardW, 54))
    {
      System.out.println("[TREE_GAMES] Opening Solo games");
      Minecraft.getInstance().gui.setScreen(new SoloGamesScreen(this));
      return true;
    }
    if (inside(mouseX, mouseY, content.x() + 26 + cardW, content.y() + 44, cardW, 54))
    {
      Minecraft.getInstance().gui.setScreen(new GameSelectScreen(this));
      return true;
    }
    return false;
  }

  private List<Path> localContentFiles(Page page)
  {
    final Path directory = this.contentDirectory(page);
    try
    {
      Files.createDirectories(directory);
      try (Stream<Path> stream = Files.list(directory))
      {
        return stream.filter(Files::isRegularFile)
          .filter(file -> this.isManagedContentFile(file, page))
          .sorted(Comparator.comparing(file -> file.getFileName().toString().toLowerCase()))
          .toList();
      }
    }
    catch (IOException ignored)
    {
      return List.of();
    }
  }

  private Path contentDirectory(Page page)
  {
    final Minecraft client = Minecraft.getInstance();
    return switch (page)
    {
      case RESOURCE_PACK -> client.gameDirectory.toPath().resolve("resourcepacks");
      case DATA_PACKS -> TreeUserStorage.other("datapacks");
      case SHADER -> client.gameDirectory.toPath().resolve("shaderpacks");
      default -> TreeUserStorage.other("content");
    };
  }

  private boolean isManagedContentFile(Path path, Page page)
  {
    final String name = path.getFileName().toString().toLowerCase();
    return switch (page)
    {
      case RESOURCE_PACK, DATA_PACKS -> name.endsWith(".zip");
      case SHADER -> name.endsWith(".zip") || name.endsWith(".txt");
      default -> false;
    };
  }

  private void deleteManagedContentFile(Path file, Page page)
  {
    try
    {
      final Path root = this.contentDirectory(page).toAbsolutePath().normalize();
      final Path target = file.toAbsolutePath().normalize();
      if (target.startsWith(root) && Files.isRegularFile(target) && this.isManagedContentFile(target, page))
      {
        Files.deleteIfExists(target);
      }
    }
    catch (IOException exception)
    {
      System.err.println("[TreeClient] Failed to delete content file: " + exception);
    }
  }

  private boolean shaderEngineAvailable()
  {
    return this.classExists("net.irisshaders.iris.Iris")
      || this.classExists("net.coderbot.iris.Iris");
  }

  private boolean classExists(String className)
  {
    try
    {
      Class.forName(className, false, EmoteSelectHubScreen.class.getClassLoader());
      return true;
    }
    catch (Throwable ignored)
    {
      return false;
    }
  }

  private boolean sodiumAvailable()
  {
    return this.classExists("net.caffeinemc.mods.sodium.client.SodiumClientMod")
      || this.classExists("me.jellysquid.mods.sodium.client.SodiumClientMod");
  }

  private void openGraphicsOptions()
  {
    final Minecraft client = Minecraft.getInstance();
    System.out.println("[TREE_FPS] Opening graphics settings");
    if (this.sodiumAvailable())
    {
      client.execute(this::openSodiumOptions);
      return;
    }
    client.execute(() -> client.gui.setScreen(new VideoSettingsScreen(this, client, client.options)));
  }

  private void openSodiumOptions()
  {
    final Minecraft client = Minecraft.getInstance();
    try
    {
      // The newer class name is tried first, then the older one. Each needs a constructor
      // taking the parent screen, so closing it returns here.
      final Class<?> clazz = Class.forName("net.caffeinemc.mods.sodium.client.gui.SodiumOptionsGUI");
      final Object screen = clazz.getConstructor(Screen.class).newInstance(this);
      if (screen instanceof Screen sodiumScreen)
      {
        client.gui.setScreen(sodiumScreen);
      }
    }
    catch (Throwable ignored)
    {
      try
      {
        final Class<?> clazz = Class.forName("me.jellysquid.mods.sodium.client.gui.SodiumOptionsGUI");
        final Object screen = clazz.getConstructor(Screen.class).newInstance(this);
        if (screen instanceof Screen sodiumScreen)
        {
          client.gui.setScreen(sodiumScreen);
        }
      }
      catch (Throwable ignoredAgain)
      {
      }
    }
  }

  private void adjustCrosshair(int row, int direction)
  {
    switch (row)
    {
      case 0 -> EmoteSelectPreferences.adjustTreeCrosshairWidth(direction);
      case 1 -> EmoteSelectPreferences.adjustTreeCrosshairHeight(direction);
      case 2 -> EmoteSelectPreferences.adjustTreeCrosshairThickness(direction);
      case 3 -> EmoteSelectPreferences.adjustTreeCrosshairGap(direction);
      case 4 -> EmoteSelectPreferences.adjustTreeCrosshairScale(direction * 0.1F);
      default -> {}
    }
  }

  private void drawValueRow(GuiGraphicsExtractor graphics, int x, int y, int w, String label,
    int value, int mouseX, int mouseY, MenuTheme theme)
  {
    this.drawText(graphics, label + ": " + value, x, y + 5, 0xFFB8C7E6);
    this.drawSmallButton(graphics, x + w - 64, y, 18, "-", false, mouseX, mouseY, theme);
    this.drawSmallButton(graphics, x + w - 22, y, 18, "+", false, mouseX, mouseY, theme);
  }

  private void drawFloatRow(GuiGraphicsExtractor graphics, int x, int y, int w, String label,
    float value, int mouseX, int mouseY, MenuTheme theme)
  {
    this.drawText(graphics, label + ": " + Math.round(value * 100.0F) + "%", x, y + 5, 0xFFB8C7E6);
    this.drawSmallButton(graphics, x + w - 64, y, 18, "-", false, mouseX, mouseY, theme);
    this.drawSmallButton(graphics, x + w - 22, y, 18, "+", false, mouseX, mouseY, theme);
  }

  private void drawSmallButton(GuiGraphicsExtractor graphics, int x, int y, int w, String label,
    boolean active, int mouseX, int mouseY, MenuTheme theme)
  {
    final boolean hovered = inside(mouseX, mouseY, x, y, w, 18);
    graphics.fill(x + 1, y + 2, x + w + 1, y + 20, 0x55000000);
    graphics.fill(x, y, x + w, y + 18, active ? 0xEE2B6BFF : hovered ? 0xEE263246 : 0xCC171C29);
    graphics.outline(x, y, w, 18, active ? -1 : hovered ? theme.text() : theme.accent());
    this.drawCenteredText(graphics, this.trim(label, w - 8), x + w / 2, y + 5, -1);
  }

  private List<Path> screenshotFiles()
  {
    final Path dir = Minecraft.getInstance().gameDirectory.toPath().resolve("screenshots");
    try
    {
      Files.createDirectories(dir);
      try (Stream<Path> stream = Files.list(dir))
      {
        return stream.filter(Files::isRegularFile)
          .filter(file -> file.getFileName().toString().toLowerCase().endsWith(".png"))
          .sorted(Comparator.comparingLong(this::lastModified).reversed())
          .toList();
      }
    }
    catch (IOException ignored)
    {
      return List.of();
    }
  }

  private long lastModified(Path path)
  {
    try
    {
      return Files.getLastModifiedTime(path).toMillis();
    }
    catch (IOException ignored)
    {
      return 0L;
    }
  }

  private String screenshotDate(Path path)
  {
    final long millis = this.lastModified(path);
    if (millis <= 0L)
    {
      return "";
    }
    return SCREENSHOT_DATE.format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()));
  }

  private String fileName(Path path)
  {
    final String name = path.getFileName().toString();
    final int dot = name.lastIndexOf('.');
    return dot <= 0 ? name : name.substring(0, dot);
  }

  private String onOff(boolean enabled)
  {
    return ClientTranslations.get(enabled ? "common.on" : "common.off");
  }

  private String presetLabel(String preset)
  {
    return ClientTranslations.getOrDefault("hub.crosshair.preset." + preset.toLowerCase(), preset);
  }

  private boolean handleToolbarClick(double mouseX, double mouseY, Layout layout)
  {
    final int toolbarY = layout.tabY();
    final boolean inToolbar = inside(mouseX, mouseY, layout.toolbarX(), toolbarY, layout.toolbarWidth(), TAB_HEIGHT);
    if (!inToolbar)
    {
      return false;
    }

    if (this.toolbarAnimating())
    {
      return true;
    }

    if (inside(mouseX, mouseY, layout.toolbarLeftArrowX(), toolbarY, TOOLBAR_ARROW_WIDTH, TAB_HEIGHT))
    {
      if (this.toolbarPageIndex > 0)
      {
        this.startToolbarAnimation(this.toolbarPageIndex - 1);
      }
      return true;
    }

    if (inside(mouseX, mouseY, layout.toolbarRightArrowX(), toolbarY, TOOLBAR_ARROW_WIDTH, TAB_HEIGHT))
    {
      if (this.toolbarPageIndex < ToolbarPage.values().length - 1)
      {
        this.startToolbarAnimation(this.toolbarPageIndex + 1);
      }
      return true;
    }

    final ToolbarEntry[] entries = ToolbarPage.values()[this.toolbarPageIndex].entries();
    final int[] widths = this.toolbarButtonWidths(layout, entries);
    int x = this.toolbarButtonsStartX(layout, widths);
    for (int i = 0; i < entries.length; i++)
    {
      final int w = widths[i];
      if (inside(mouseX, mouseY, x, toolbarY, w, TAB_HEIGHT))
      {
        if (entries[i].page() != null)
        {
          this.currentPage = entries[i].page();
          if (this.currentPage == Page.RESOURCE_PACK || this.currentPage == Page.DATA_PACKS || this.currentPage == Page.SHADER)
          {
            System.out.println("[TREE_CONTENT] Opening " + this.currentPage.name() + " screen");
          }
        }
        return true;
      }
      x += w + TOOLBAR_GAP;
    }
    return true;
  }

  private void startToolbarAnimation(int targetPageIndex)
  {
    if (targetPageIndex == this.toolbarPageIndex
      || targetPageIndex < 0
      || targetPageIndex >= ToolbarPage.values().length
      || this.toolbarAnimating())
    {
      return;
    }

    this.toolbarAnimationFrom = this.toolbarPageIndex;
    this.toolbarAnimationTo = targetPageIndex;
    this.toolbarAnimationStartMillis = Util.getMillis();
  }

  private boolean toolbarAnimating()
  {
    return this.toolbarAnimationFrom >= 0 && this.toolbarAnimationTo >= 0;
  }

  private float toolbarAnimationProgress()
  {
    if (!this.toolbarAnimating())
    {
      return 1.0F;
    }

    final long elapsed = Util.getMillis() - this.toolbarAnimationStartMillis;
    if (elapsed >= TOOLBAR_ANIMATION_MS)
    {
      this.toolbarPageIndex = this.toolbarAnimationTo;
      this.toolbarAnimationFrom = -1;
      this.toolbarAnimationTo = -1;
      return 1.0F;
    }

    final float t = Math.max(0.0F, Math.min(1.0F, elapsed / (float) TOOLBAR_ANIMATION_MS));
    final float inverse = 1.0F - t;
    return 1.0F - inverse * inverse * inverse;
  }

  private void drawTopNavigation(GuiGraphicsExtractor graphics, Layout layout, int mouseX, int mouseY, MenuTheme theme)
  {
    final int clipX = layout.toolbarContentX();
    final int clipY = layout.tabY() - 4;
    final int clipW = layout.toolbarContentWidth();
    final int clipH = TAB_HEIGHT + 8;
    final float progress = this.toolbarAnimationProgress();

    graphics.enableScissor(clipX, clipY, clipX + clipW, clipY + clipH);
    if (this.toolbarAnimating())
    {
      final int direction = this.toolbarAnimationTo > this.toolbarAnimationFrom ? 1 : -1;
      final int fromOffset = Math.round(-direction * clipW * progress);
      final int toOffset = fromOffset + direction * clipW;
      this.drawToolbarPage(graphics, layout, ToolbarPage.values()[this.toolbarAnimationFrom], fromOffset, mouseX, mouseY, theme, false);
      this.drawToolbarPage(graphics, layout, ToolbarPage.values()[this.toolbarAnimationTo], toOffset, mouseX, mouseY, theme, false);
    }
    else
    {
      this.drawToolbarPage(graphics, layout, ToolbarPage.values()[this.toolbarPageIndex], 0, mouseX, mouseY, theme, true);
    }
    graphics.disableScissor();

    this.drawToolbarArrow(graphics, layout.toolbarLeftArrowX(), layout.tabY(), "\u2039",
      this.toolbarPageIndex > 0 && !this.toolbarAnimating(), mouseX, mouseY, theme);
    this.drawToolbarArrow(graphics, layout.toolbarRightArrowX(), layout.tabY(), "\u203A",
      this.toolbarPageIndex < ToolbarPage.values().length - 1 && !this.toolbarAnimating(), mouseX, mouseY, theme);
  }

  private void drawToolbarPage(GuiGraphicsExtractor graphics, Layout layout, ToolbarPage page,
    int offsetX, int mouseX, int mouseY, MenuTheme theme, boolean interactive)
  {
    final ToolbarEntry[] entries = page.entries();
    final int[] widths = this.toolbarButtonWidths(layout, entries);
    int x = this.toolbarButtonsStartX(layout, widths) + offsetX;

    for (int i = 0; i < entries.length; i++)
    {
      final int w = widths[i];
      final ToolbarEntry entry = entries[i];
      final boolean active = entry.page() != null && entry.page() == this.currentPage;
      final boolean hovered = interactive && inside(mouseX, mouseY, x, layout.tabY(), w, TAB_HEIGHT);
      this.drawToolbarButton(graphics, x, layout.tabY(), w, entry.label(), active, hovered, theme);
      x += w + TOOLBAR_GAP;
    }
  }

  private void drawToolbarButton(GuiGraphicsExtractor graphics, int x, int y, int w, String label,
    boolean active, boolean hovered, MenuTheme theme)
  {
    final int fill = active ? 0xEE263246 : hovered ? 0xCC202A3C : 0xAA111722;
    final int border = active ? theme.warmAccent() : hovered ? theme.text() : theme.accent();
    graphics.fill(x + 2, y + 3, x + w + 2, y + TAB_HEIGHT + 3, 0x55000000);
    graphics.fill(x, y, x + w, y + TAB_HEIGHT, fill);
    graphics.outline(x, y, w, TAB_HEIGHT, border);
    if (active)
    {
      graphics.fill(x + 8, y + TAB_HEIGHT - 3, x + w - 8, y + TAB_HEIGHT - 1, theme.warmAccent());
    }
    this.drawCenteredText(graphics, this.trim(label, w - 12), x + w / 2, y + 8,
      active ? -1 : theme.text());
  }

  private void drawToolbarArrow(GuiGraphicsExtractor graphics, int x, int y, String label,
    boolean enabled, int mouseX, int mouseY, MenuTheme theme)
  {
    final boolean hovered = enabled && inside(mouseX, mouseY, x, y, TOOLBAR_ARROW_WIDTH, TAB_HEIGHT);
    final int fill = enabled ? hovered ? 0xCC202A3C : 0xAA111722 : 0x55111722;
    final int border = enabled ? hovered ? theme.text() : theme.accent() : 0x554B5875;
    final int textColor = enabled ? -1 : 0xFF566176;
    graphics.fill(x + 2, y + 3, x + TOOLBAR_ARROW_WIDTH + 2, y + TAB_HEIGHT + 3, 0x44000000);
    graphics.fill(x, y, x + TOOLBAR_ARROW_WIDTH, y + TAB_HEIGHT, fill);
    graphics.outline(x, y, TOOLBAR_ARROW_WIDTH, TAB_HEIGHT, border);
    this.drawCenteredText(graphics, label, x + TOOLBAR_ARROW_WIDTH / 2, y + 8, textColor);
  }

  private int[] toolbarButtonWidths(Layout layout, ToolbarEntry[] entries)
  {
    final int[] widths = new int[entries.length];
    int total = 0;
    for (int i = 0; i < entries.length; i++)
    {
      widths[i] = Math.max(58, this.font.width(entries[i].label()) + 18);
      total += widths[i];
    }

    final int spacing = TOOLBAR_GAP * Math.max(0, entries.length - 1);
    final int overflow = total + spacing - layout.toolbarContentWidth();
    if (overflow > 0)
    {
      final int reduce = (int) Math.ceil(overflow / (double) entries.length);
      for (int i = 0; i < widths.length; i++)
      {
        widths[i] = Math.max(50, widths[i] - reduce);
      }
    }
    return widths;
  }

  private int toolbarButtonsStartX(Layout layout, int[] widths)
  {
    int total = TOOLBAR_GAP * Math.max(0, widths.length - 1);
    for (final int width : widths)
    {
      total += width;
    }
    return layout.toolbarContentX() + Math.max(0, (layout.toolbarContentWidth() - total) / 2);
  }

  private void drawSidebarButton(GuiGraphicsExtractor graphics, int x, int y, int buttonWidth,
    String label, int mouseX, int mouseY, MenuTheme theme)
  {
    final boolean hovered = inside(mouseX, mouseY, x, y, buttonWidth, SIDEBAR_BUTTON_HEIGHT);
    graphics.fill(x + 2, y + 3, x + buttonWidth + 2, y + SIDEBAR_BUTTON_HEIGHT + 3, 0x66000000);
    graphics.fill(x, y, x + buttonWidth, y + SIDEBAR_BUTTON_HEIGHT, hovered ? 0xEE263246 : 0xCC171C29);
    graphics.outline(x, y, buttonWidth, SIDEBAR_BUTTON_HEIGHT, hovered ? theme.text() : 0x884B5875);
    this.drawCenteredText(graphics, this.trim(label, buttonWidth - 14), x + buttonWidth / 2, y + 8,
      hovered ? -1 : theme.text());
  }

  private void drawText(GuiGraphicsExtractor graphics, String text, int x, int y, int color)
  {
    switch (EmoteSelectPreferences.menuFont())
    {
      case SHADOW ->
        graphics.text(this.font, text, x, y, color, true);
      case BOLD ->
      {
        graphics.text(this.font, text, x, y, color);
        graphics.text(this.font, text, x + 1, y, color);
      }
      default -> graphics.text(this.font, text, x, y, color);
    }
  }

  private void drawCenteredText(GuiGraphicsExtractor graphics, String text, int x, int y, int color)
  {
    this.drawText(graphics, text, x - this.font.width(text) / 2, y, color);
  }

  private String trim(String text, int maxWidth)
  {
    if (this.font.width(text) <= maxWidth)
    {
      return text;
    }
    return this.font.plainSubstrByWidth(text, maxWidth - this.font.width("...")) + "...";
  }

  private Layout layout()
  {
    final int panelWidth = Math.min(Math.max(MIN_WIDTH, this.width - 34), 520);
    final int panelHeight = Math.min(Math.max(MIN_HEIGHT, this.height - 28), 302);
    final int x = (this.width - panelWidth) / 2;
    final int y = Math.max(8, (this.height - panelHeight) / 2);
    return new Layout(x, y, panelWidth, panelHeight);
  }

  private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height)
  {
    return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
  }

  private enum Page
  {
    COSMETICS("hub.cosmetics", ""),
    FRIENDS("hub.friends", ""),
    MODS("hub.mods", ""),
    VISUAL("hub.visual_graphics", ""),
    WAYPOINTS("hub.waypoints", ""),
    DISCORD("hub.tree_discord", ""),
    SKINS("hub.skins", "hub.skins.placeholder"),
    CROSSHAIR("hub.crosshair", "hub.crosshair.placeholder"),
    GALLERY("hub.gallery", "hub.gallery.placeholder"),
    RESOURCE_PACK("hub.resource_pack", ""),
    DATA_PACKS("hub.data_packs", ""),
    SHADER("hub.shader", ""),
    SUGGESTIONS("hub.suggestions", ""),
    FPS("hub.fps", ""),
    GAMES("hub.games", "");

    private final String labelKey;
    private final String placeholderKey;

    Page(String labelKey, String placeholderKey)
    {
      this.labelKey = labelKey;
      this.placeholderKey = placeholderKey;
    }

    String label()
    {
      return ClientTranslations.get(this.labelKey);
    }

    String placeholder()
    {
      return this.placeholderKey.isEmpty() ? "" : ClientTranslations.get(this.placeholderKey);
    }

    static Page[] sidebarPages()
    {
      return new Page[] {COSMETICS, FRIENDS, MODS, VISUAL, WAYPOINTS, DISCORD};
    }

    static Page[] topPages()
    {
      return new Page[] {SKINS, CROSSHAIR, GALLERY};
    }
  }

  private enum ToolbarPage
  {
    MAIN(new ToolbarEntry("hub.skins", Page.SKINS), new ToolbarEntry("hub.crosshair", Page.CROSSHAIR), new ToolbarEntry("hub.gallery", Page.GALLERY)),
    PACKS(new ToolbarEntry("hub.resource_pack", Page.RESOURCE_PACK), new ToolbarEntry("hub.data_packs", Page.DATA_PACKS), new ToolbarEntry("hub.shader", Page.SHADER)),
    EXTRA(new ToolbarEntry("hub.suggestions", Page.SUGGESTIONS), new ToolbarEntry("hub.fps", Page.FPS), new ToolbarEntry("hub.games", Page.GAMES));

    private final ToolbarEntry[] entries;

    ToolbarPage(ToolbarEntry... entries)
    {
      this.entries = entries;
    }

    ToolbarEntry[] entries()
    {
      return this.entries;
    }
  }

  private record ToolbarEntry(String labelKey, Page page)
  {
    String label()
    {
      return ClientTranslations.get(this.labelKey);
    }
  }

  private enum SkinTab
  {
    MY_SKINS("hub.skins.my_skins"),
    BROWSE("hub.skins.browse"),
    PLAYER("hub.skins.player"),
    IMPORT("hub.skins.import"),
    FAVORITES("hub.skins.favorites");

    private final String labelKey;

    SkinTab(String labelKey)
    {
      this.labelKey = labelKey;
    }

    String label()
    {
      return ClientTranslations.get(this.labelKey);
    }
  }

  private enum ContentTab
  {
    BROWSE,
    MY
  }

  private enum ContentProvider
  {
    MODRINTH,
    CURSEFORGE
  }

  private enum SuggestionFilter
  {
    NEW("suggestions.empty.new")
    {
      @Override
      Comparator<TreeSuggestion> comparator()
      {
        return Comparator.comparing(TreeSuggestion::createdAt).reversed();
      }
    },
    POPULAR("suggestions.empty.popular")
    {
      @Override
      Comparator<TreeSuggestion> comparator()
      {
        return Comparator.comparingInt(TreeSuggestion::score).reversed()
          .thenComparing(Comparator.comparing(TreeSuggestion::createdAt).reversed());
      }
    },
    IN_REVIEW("suggestions.empty.review")
    {
      @Override
      Comparator<TreeSuggestion> comparator()
      {
        return Comparator.comparing(TreeSuggestion::createdAt).reversed();
      }
    };

    private final String emptyKey;

    SuggestionFilter(String emptyKey)
    {
      this.emptyKey = emptyKey;
    }

    String emptyLabel()
    {
      return ClientTranslations.get(this.emptyKey);
    }

    abstract Comparator<TreeSuggestion> comparator();
  }

  private record Layout(int x, int y, int width, int height)
  {
    int mainX()
    {
      return this.x + SIDEBAR_WIDTH + 2;
    }

    int sidebarButtonX()
    {
      return this.x + 10;
    }

    int sidebarButtonY(int index)
    {
      return this.y + 50 + index * 31;
    }

    int sidebarButtonWidth()
    {
      return 106;
    }

    int tabY()
    {
      return this.y + 12;
    }

    int tabWidth()
    {
      return Math.max(76, (this.width - SIDEBAR_WIDTH - 38) / 3);
    }

    int tabX(int index)
    {
      return this.mainX() + 12 + index * (this.tabWidth() + TOOLBAR_GAP);
    }

    int toolbarX()
    {
      return this.mainX() + 12;
    }

    int toolbarWidth()
    {
      final int right = this.x + this.width - 14;
      return right - this.toolbarX();
    }

    int toolbarLeftArrowX()
    {
      return this.toolbarX();
    }

    int toolbarRightArrowX()
    {
      return this.toolbarX() + this.toolbarWidth() - TOOLBAR_ARROW_WIDTH;
    }

    int toolbarContentX()
    {
      return this.toolbarLeftArrowX() + TOOLBAR_ARROW_WIDTH + TOOLBAR_GAP;
    }

    int toolbarContentWidth()
    {
      final int right = this.toolbarRightArrowX() - TOOLBAR_GAP;
      return Math.max(80, right - this.toolbarContentX());
    }

    Content content()
    {
      final int contentX = this.mainX() + 14;
      final int contentY = this.y + 60;
      return new Content(contentX, contentY, this.x + this.width - contentX - 14, this.y + this.height - contentY - 14);
    }
  }

  private record Content(int x, int y, int width, int height)
  {
  }

  private record BrowseLayout(int listX, int providerY, int providerW, int searchX, int searchY, int searchW,
    int listY, int listW, int listH, int arrowX, int arrowUpY, int arrowDownY, int visibleCards, int cardStep)
  {
    int providerX()
    {
      return this.listX;
    }

    int statusY()
    {
      return this.listY - 12;
    }
  }
  private record SkinCardLayout(int areaX, int areaY, int areaW, int areaH,
    int cardX, int cardY, int cardW, int cardH, int arrowY, boolean outsideActions)
  {
    int leftArrowX()
    {
      return this.areaX + 12;
    }

    int rightArrowX()
    {
      return this.areaX + this.areaW - 30;
    }

    int actionY()
    {
      return this.cardY + this.cardH + 6;
    }

    int counterY()
    {
      return this.outsideActions ? this.actionY() + 47 : this.cardY + this.cardH + 8;
    }
  }
}
