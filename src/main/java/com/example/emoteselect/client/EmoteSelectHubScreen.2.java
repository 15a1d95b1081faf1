/*
 * Draws and drives a full-screen hub menu: a size-clamped panel with a sidebar of buttons that
 * open other screens, a sliding three-page toolbar that picks the page shown in the content area,
 * and per-page views for skins, crosshair, screenshots, content folders and utility cards. Each
 * frame, extractRenderState first polls pending skin searches, then paints the panel, sidebar,
 * toolbar, current page and any open dialog. mouseClicked, keyPressed and charTyped recompute the
 * same geometry from layout() to hit-test the rectangles the draw code used. The skin views share
 * mutable state across these paths: carousel indexes, search text and futures, per-skin status
 * labels, and the pending save, rename or delete target that opens a dialog and makes it capture
 * all input. Network and file work runs through futures, and their results are written back on the
 * client thread via Minecraft.execute or picked up by polling in updateSkinSearch.
 */
package com.example.emoteselect.client;

import com.example.emoteselect.client.SkinBrowseService.DeleteResult;
import com.example.emoteselect.client.SkinBrowseService.SearchPage;
import com.example.emoteselect.client.SkinBrowseService.SkinResult;
import com.example.emoteselect.client.TreeSkinAccountManager.SkinChangeResult;
import com.example.emoteselect.client.TreeSkinLibrary.TreeSkin;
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
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;
import org.lwjgl.glfw.GLFW;

public class EmoteSelectHubScreen extends Screen {
	/**
	 * Lower panel bounds used by layout(), which clamps the width to 430..520 and the height to
	 * 244..302 after leaving a margin of 34 and 28 pixels around the screen.
	 */
	private static final int MIN_WIDTH = 430;
	private static final int MIN_HEIGHT = 244;
	/**
	 * The sidebar occupies this many pixels from the panel's left edge; Layout.mainX adds 2 more
	 * for the divider line drawn in drawSidebar.
	 */
	private static final int SIDEBAR_WIDTH = 126;
	private static final int SIDEBAR_BUTTON_HEIGHT = 25;
	private static final int TAB_HEIGHT = 24;
	private static final int TOOLBAR_ARROW_WIDTH = 24;
	private static final int TOOLBAR_GAP = 6;
	/**
	 * Length of the toolbar slide; toolbarAnimationProgress commits the new toolbar page once this
	 * many milliseconds have passed since toolbarAnimationStartMillis.
	 */
	private static final long TOOLBAR_ANIMATION_MS = 260L;
	private static final String DISCORD_URL = "https://discord.example/invite";
	/**
	 * Formats the file modification time shown under each screenshot card, in the system default
	 * time zone (see screenshotDate).
	 */
	private static final DateTimeFormatter SCREENSHOT_DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");

	private Page currentPage = Page.SKINS;
	/**
	 * Index into ToolbarPage.values() for the toolbar page shown when no slide is running; only
	 * toolbarAnimationProgress changes it, when a slide completes.
	 */
	private int toolbarPageIndex;
	/**
	 * Both animation fields hold -1 while idle; toolbarAnimating treats a slide as running only
	 * when both are non-negative, and they are reset to -1 together when it ends.
	 */
	private int toolbarAnimationFrom = -1;
	private int toolbarAnimationTo = -1;
	private long toolbarAnimationStartMillis;
	private SkinTab skinTab = SkinTab.MY_SKINS;
	private String skinSearch = "";
	private boolean skinSearchFocused;
	/**
	 * Non-null while a search page request is in flight; updateSkinSearch polls it each frame, and
	 * requestNextSkinPage refuses to start another while it is set.
	 */
	private CompletableFuture<SearchPage> skinSearchFuture;
	/**
	 * Accumulated browse results across every page fetched for the current query; each finished
	 * page is appended, and a new query replaces the list with an empty one.
	 */
	private List<SkinResult> skinResults = List.of();
	private String skinSearchStatus = "";
	/**
	 * Query that the current results belong to. Assigning the value holding a single NUL character
	 * after each edit makes it differ from the edited text, so the next updateSkinSearch sees a
	 * mismatch and restarts the search.
	 */
	private String lastSkinSearch = "\0";
	/**
	 * skinBrowseIndex is the card shown in the browse carousel, skinBrowsePage the zero-based page
	 * last requested, and skinBrowseHasMore whether the last finished page reported more results.
	 */
	private int skinBrowseIndex;
	private int skinBrowsePage;
	private boolean skinBrowseHasMore;
	/**
	 * Separate carousel positions for the My Skins and Favorites tabs, so switching between them
	 * keeps each position; currentLocalCarouselIndex picks one by skinTab and wraps it to the list
	 * size.
	 */
	private int localSkinIndex;
	private int favoriteSkinIndex;
	private String playerSearch = "";
	private boolean playerSearchFocused;
	private CompletableFuture<SkinResult> playerSearchFuture;
	private SkinResult playerResult;
	private String playerSearchStatus = "";
	/**
	 * Per-skin button labels keyed by SkinResult.uuid: skinSaveStates holds the save button text
	 * and skinApplyStates the apply button text; a missing key falls back to the default label
	 * when drawn.
	 */
	private final Map<String, String> skinSaveStates = new HashMap<>();
	/**
	 * uuids with a save (savingSkins) or apply (applyingSkins) request in flight; membership
	 * blocks a second request for the same skin and draws its button as active.
	 */
	private final Set<String> savingSkins = new HashSet<>();
	private final Map<String, String> skinApplyStates = new HashMap<>();
	private final Set<String> applyingSkins = new HashSet<>();
	/**
	 * Local apply requests in flight, keyed by localSkinKey (the normalized absolute file path),
	 * plus the key "default" while resetAccountSkin runs.
	 */
	private final Set<String> applyingLocalSkins = new HashSet<>();
	/**
	 * Non-null while the delete confirmation dialog is open; mouseClicked routes every left click
	 * to that dialog until it is cleared.
	 */
	private Path pendingSkinDelete;
	private String localSkinStatus = "";
	/**
	 * File of the skin the local carousel last drew; drawLocalSkinCarousel sets it every frame,
	 * and the delete handler clears it when that file is removed.
	 */
	private Path selectedLocalSkin;
	/**
	 * Non-null while the name dialog is in save mode; a non-null pendingRenameSkin means rename
	 * mode. openSaveSkinDialog clears the rename target, and closeSkinNameDialog resets both along
	 * with their text and focus.
	 */
	private SkinResult pendingSaveSkin;
	private String saveSkinName = "";
	private boolean saveSkinNameFocused;
	private Path pendingRenameSkin;
	private String renameSkinName = "";
	private boolean renameSkinNameFocused;

	/**
	 * Uses the translated hub menu label as the screen title, the same text drawSidebar paints at
	 * the top of the sidebar.
	 */
	public EmoteSelectHubScreen() {
		super(Component.literal(ClientTranslations.get("hub.menu")));
	}

	/**
	 * Builds each frame in paint order: it polls finished searches first so the page draws current
	 * results, then draws the dim backdrop, a drop shadow offset by 5 and 6 pixels, the gradient
	 * panel, the sidebar and the main area. The two dialogs come last so they cover everything
	 * beneath them.
	 */
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		updateSkinSearch();
		graphics.fill(0, 0, this.width, this.height, 0xD9080B12);

		MenuTheme theme = EmoteSelectPreferences.menuTheme();
		Layout layout = layout();
		graphics.fill(layout.x() + 5, layout.y() + 6, layout.x() + layout.width() + 5, layout.y() + layout.height() + 6, 0x99000000);
		graphics.fillGradient(layout.x(), layout.y(), layout.x() + layout.width(), layout.y() + layout.height(), theme.panelTop(), theme.panelBottom());
		graphics.outline(layout.x(), layout.y(), layout.width(), layout.height(), theme.accent());

		drawSidebar(graphics, layout, mouseX, mouseY, theme);
		drawMainArea(graphics, layout, mouseX, mouseY, theme);
		drawSkinDeleteDialog(graphics, layout, mouseX, mouseY, theme);
		drawSkinNameDialog(graphics, layout, mouseX, mouseY, theme);
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		// Only the primary button (0) is handled here; other buttons go straight to the default
		// Screen handling.
		if (event.button() != 0) {
			return super.mouseClicked(event, doubleClick);
		}

		Layout layout = layout();
		Minecraft client = Minecraft.getInstance();
		// Open dialogs are modal: their handlers return true for every click, so nothing behind
		// them reacts. The name dialog is checked before the delete dialog.
		if (pendingSaveSkin != null || pendingRenameSkin != null) {
			return handleSkinNameDialogClick(event.x(), event.y(), layout);
		}

		if (pendingSkinDelete != null) {
			return handleSkinDeleteDialogClick(event.x(), event.y(), layout);
		}

		// Sidebar buttons are hit-tested with the same Layout geometry drawSidebar used: a
		// 25-pixel-tall button every 31 pixels, starting 50 below the panel top.
		Page[] sidebarPages = Page.sidebarPages();
		for (int i = 0; i < sidebarPages.length; i++) {
			if (inside(event.x(), event.y(), layout.sidebarButtonX(), layout.sidebarButtonY(i), layout.sidebarButtonWidth(), SIDEBAR_BUTTON_HEIGHT)) {
				openSidebarPage(client, sidebarPages[i]);
				return true;
			}
		}

		// The toolbar claims every click inside its strip, including gaps and clicks during a
		// slide, so later page handlers only see clicks outside it.
		if (handleToolbarClick(event.x(), event.y(), layout)) {
			return true;
		}

		// Each page handler runs only for its own page and returns false when the click hit
		// nothing, letting the click fall through to the default handling at the end.
		Content content = layout.content();
		if (currentPage == Page.CROSSHAIR && handleCrosshairClick(event.x(), event.y(), content)) {
			return true;
		}
		if (currentPage == Page.SKINS && handleSkinsClick(event.x(), event.y(), content)) {
			return true;
		}
		if (currentPage == Page.GALLERY && handleGalleryClick(event.x(), event.y(), content)) {
			return true;
		}
		if ((currentPage == Page.RESOURCE_PACK || currentPage == Page.DATA_PACKS || currentPage == Page.SHADER)
				&& handleContentManagerClick(event.x(), event.y(), content, currentPage)) {
			return true;
		}
		if (currentPage == Page.FPS && handleFpsClick(event.x(), event.y(), content)) {
			return true;
		}
		if (currentPage == Page.GAMES && handleGamesClick(event.x(), event.y(), content)) {
			return true;
		}

		return super.mouseClicked(event, doubleClick);
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		// While the name dialog is open it takes all keys: backspace edits the focused name, Enter
		// confirms, Escape closes only the dialog, and every other key is consumed so none reaches
		// the search fields or the Screen default.
		if (pendingSaveSkin != null || pendingRenameSkin != null) {
			if (event.key() == GLFW.GLFW_KEY_BACKSPACE) {
				if (saveSkinNameFocused && !saveSkinName.isEmpty()) {
					saveSkinName = saveSkinName.substring(0, saveSkinName.length() - 1);
					return true;
				}
				if (renameSkinNameFocused && !renameSkinName.isEmpty()) {
					renameSkinName = renameSkinName.substring(0, renameSkinName.length() - 1);
					return true;
				}
			}

			if (event.key() == GLFW.GLFW_KEY_ENTER) {
				confirmSkinNameDialog();
				return true;
			}

			if (event.key() == GLFW.GLFW_KEY_ESCAPE) {
				closeSkinNameDialog();
				return true;
			}

			return true;
		}

		// Backspace in the browse query also resets lastSkinSearch, so the shortened query is
		// searched again on the next frame.
		if (skinSearchFocused || playerSearchFocused) {
			if (event.key() == GLFW.GLFW_KEY_BACKSPACE) {
				if (skinSearchFocused && !skinSearch.isEmpty()) {
					skinSearch = skinSearch.substring(0, skinSearch.length() - 1);
					lastSkinSearch = "\0";
					return true;
				}
				if (playerSearchFocused && !playerSearch.isEmpty()) {
					playerSearch = playerSearch.substring(0, playerSearch.length() - 1);
					return true;
				}
			}

			// Enter starts a request only for the player field; the browse field is already
			// searched after each edit, so for it Enter just drops focus.
			if (event.key() == GLFW.GLFW_KEY_ENTER) {
				if (playerSearchFocused) {
					startPlayerLookup();
				}
				skinSearchFocused = false;
				playerSearchFocused = false;
				return true;
			}

			if (event.key() == GLFW.GLFW_KEY_ESCAPE) {
				skinSearchFocused = false;
				playerSearchFocused = false;
				return true;
			}
		}

		return super.keyPressed(event);
	}

	@Override
	public boolean charTyped(CharacterEvent event) {
		// Typed characters go only to the focused name field, capped at 32 characters; while the
		// dialog is open, characters that fit nowhere are still consumed.
		if ((pendingSaveSkin != null || pendingRenameSkin != null) && event.isAllowedChatCharacter()) {
			String character = event.codepointAsString();
			if (saveSkinNameFocused && saveSkinName.length() < 32) {
				saveSkinName += character;
				return true;
			}
			if (renameSkinNameFocused && renameSkinName.length() < 32) {
				renameSkinName += character;
				return true;
			}

			return true;
		}

		// Text passes to the default handling when neither search field has focus or the character
		// is not an allowed chat character; && binds tighter than || here.
		if (!skinSearchFocused && !playerSearchFocused || !event.isAllowedChatCharacter()) {
			return super.charTyped(event);
		}

		String character = event.codepointAsString();
		// The browse query is capped at 32 characters and the player name at 16; an edited query
		// invalidates lastSkinSearch to trigger a new search.
		if (skinSearchFocused && skinSearch.length() < 32) {
			skinSearch += character;
			lastSkinSearch = "\0";
			return true;
		}

		if (playerSearchFocused && playerSearch.length() < 16) {
			playerSearch += character;
			return true;
		}

		return super.charTyped(event);
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
		return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	/**
	 * Each sidebar page except DISCORD replaces this screen with another one; DISCORD hands
	 * DISCORD_URL to the platform's URI handler. Any page not listed falls to the default branch,
	 * which switches the content area instead.
	 */
	private void openSidebarPage(Minecraft client, Page page) {
		switch (page) {
			case COSMETICS -> client.gui.setScreen(new EmoteSelectScreen(EmoteSelectScreen.Category.EMOTES));
			case FRIENDS -> client.gui.setScreen(new EmoteSelectScreen(EmoteSelectScreen.Category.FRIENDS));
			case MODS -> client.gui.setScreen(new UiSettingsScreen());
			case VISUAL -> client.gui.setScreen(new VisualEffectsScreen());
			case WAYPOINTS -> client.gui.setScreen(new WaypointsScreen());
			case DISCORD -> Util.getPlatform().openUri(DISCORD_URL);
			default -> currentPage = page;
		}
	}

	/**
	 * Paints the darker sidebar strip, the 2-pixel accent divider at SIDEBAR_WIDTH that
	 * Layout.mainX skips over, a small warm accent bar beside the title, and one button per
	 * sidebar page at the positions mouseClicked tests.
	 */
	private void drawSidebar(GuiGraphicsExtractor graphics, Layout layout, int mouseX, int mouseY, MenuTheme theme) {
		graphics.fill(layout.x(), layout.y(), layout.x() + SIDEBAR_WIDTH, layout.y() + layout.height(), 0xAA080C14);
		graphics.fill(layout.x() + SIDEBAR_WIDTH, layout.y(), layout.x() + SIDEBAR_WIDTH + 2, layout.y() + layout.height(), theme.accent());
		graphics.fill(layout.x() + 12, layout.y() + 12, layout.x() + 17, layout.y() + 35, theme.warmAccent());
		drawText(graphics, ClientTranslations.get("hub.menu"), layout.x() + 25, layout.y() + 12, theme.text());

		Page[] pages = Page.sidebarPages();
		for (int i = 0; i < pages.length; i++) {
			drawSidebarButton(graphics, layout.sidebarButtonX(), layout.sidebarButtonY(i), layout.sidebarButtonWidth(), pages[i].label(), mouseX, mouseY, theme);
		}
	}

	/**
	 * Draws the 46-pixel header band behind the toolbar, then the content frame, then the page
	 * body. SKINS and any page without its own case fall to the skins view.
	 */
	private void drawMainArea(GuiGraphicsExtractor graphics, Layout layout, int mouseX, int mouseY, MenuTheme theme) {
		graphics.fill(layout.mainX(), layout.y(), layout.x() + layout.width(), layout.y() + 46, 0x991A2438);
		drawTopNavigation(graphics, layout, mouseX, mouseY, theme);

		Content content = layout.content();
		graphics.fill(content.x(), content.y(), content.x() + content.width(), content.y() + content.height(), 0x66070A12);
		graphics.outline(content.x(), content.y(), content.width(), content.height(), 0x664B5875);

		switch (currentPage) {
			case CROSSHAIR -> drawCrosshairPage(graphics, content, mouseX, mouseY, theme);
			case GALLERY -> drawGalleryPage(graphics, content, mouseX, mouseY, theme);
			case RESOURCE_PACK, DATA_PACKS, SHADER -> drawContentManagerPage(graphics, content, currentPage, mouseX, mouseY, theme);
			case SUGGESTIONS -> drawSuggestionsPage(graphics, content, mouseX, mouseY, theme);
			case FPS -> drawFpsPage(graphics, content, mouseX, mouseY, theme);
			case GAMES -> drawGamesPage(graphics, content, mouseX, mouseY, theme);
			default -> drawSkinsPage(graphics, content, mouseX, mouseY, theme);
		}
	}

	/**
	 * Lists managed files from the page's directory below a title, three buttons and a hint;
	 * handleContentManagerClick hit-tests the open-folder button and each card's delete button.
	 * For DATA_PACKS the hint depends on whether a world is loaded, and for SHADER on whether the
	 * checked shader classes can be loaded.
	 */
	private void drawContentManagerPage(GuiGraphicsExtractor graphics, Content content, Page page, int mouseX, int mouseY, MenuTheme theme) {
		drawText(graphics, page.label(), content.x() + 14, content.y() + 10, theme.warmAccent());
		drawSmallButton(graphics, content.x() + 14, content.y() + 30, 64, ClientTranslations.get("tree_content.browse"), false, mouseX, mouseY, theme);
		drawSmallButton(graphics, content.x() + 84, content.y() + 30, 64, ClientTranslations.get("tree_content.mine"), true, mouseX, mouseY, theme);
		// The folder button shrinks with narrow content: at a content width of 364 it is min(112,
		// 188) = 112 pixels, placed 14 pixels from the right edge.
		int folderButtonW = Math.min(112, content.width() - 176);
		drawSmallButton(graphics, content.x() + content.width() - folderButtonW - 14, content.y() + 30, folderButtonW, ClientTranslations.get("tree_content.open_folder"), false, mouseX, mouseY, theme);

		String hint = switch (page) {
			case RESOURCE_PACK -> ClientTranslations.get("tree_content.resource_hint");
			case DATA_PACKS -> Minecraft.getInstance().level == null
					? ClientTranslations.get("tree_content.datapack_no_world")
					: ClientTranslations.get("tree_content.datapack_world");
			case SHADER -> shaderEngineAvailable() ? ClientTranslations.get("tree_content.shader_hint") : ClientTranslations.get("tree_content.shader_missing");
			default -> "";
		};
		drawText(graphics, trim(hint, content.width() - 32), content.x() + 16, content.y() + 56, 0xFF9AA8C7);

		List<Path> files = localContentFiles(page);
		if (files.isEmpty()) {
			drawEmptyCard(graphics, content.x() + 16, content.y() + 82, content.width() - 32, 46, ClientTranslations.get("tree_content.empty"), theme);
			drawText(graphics, trim(ClientTranslations.get("tree_content.browse_note"), content.width() - 36), content.x() + 18, content.y() + 142, 0xFF96A5C2);
			return;
		}

		int rowY = content.y() + 82;
		// Cards are 34 pixels apart, starting 82 below the content top, and the row count keeps
		// them above the bottom edge: a content height of 228 gives (228 - 92) / 34 = 4 cards, and
		// at least one is drawn whenever files exist. handleContentManagerClick repeats the same
		// formula.
		int max = Math.min(files.size(), Math.max(1, (content.height() - 92) / 34));
		for (int i = 0; i < max; i++) {
			Path file = files.get(i);
			drawContentFileCard(graphics, content.x() + 16, rowY + i * 34, content.width() - 32, file, mouseX, mouseY, theme);
		}
	}

	/**
	 * Each card is 28 pixels tall. Its delete button at x + w - 70, y + 5 is the rectangle
	 * handleContentManagerClick tests as content.x() + content.width() - 86, because the card
	 * starts 16 pixels in and is 32 narrower than the content.
	 */
	private void drawContentFileCard(GuiGraphicsExtractor graphics, int x, int y, int w, Path file, int mouseX, int mouseY, MenuTheme theme) {
		boolean hovered = inside(mouseX, mouseY, x, y, w, 28);
		graphics.fill(x + 2, y + 3, x + w + 2, y + 31, 0x55000000);
		graphics.fill(x, y, x + w, y + 28, hovered ? 0xEE263246 : 0xCC121A2A);
		graphics.outline(x, y, w, 28, hovered ? theme.text() : 0x884B5875);
		graphics.fill(x, y, x + 5, y + 28, theme.accent());
		// getFileName returns null for a root path, so the full path text is shown instead.
		String name = file.getFileName() == null ? file.toString() : file.getFileName().toString();
		drawText(graphics, trim(name, w - 104), x + 14, y + 6, 0xFFFFFFFF);
		drawText(graphics, trim(ClientTranslations.get("tree_content.local_file"), w - 104), x + 14, y + 18, 0xFF9AA8C7);
		drawSmallButton(graphics, x + w - 70, y + 5, 58, ClientTranslations.get("tree_content.delete"), false, mouseX, mouseY, theme);
	}

	private void drawSuggestionsPage(GuiGraphicsExtractor graphics, Content content, int mouseX, int mouseY, MenuTheme theme) {
		drawText(graphics, ClientTranslations.get("suggestions.title"), content.x() + 14, content.y() + 10, theme.warmAccent());
		drawSmallButton(graphics, content.x() + content.width() - 110, content.y() + 8, 96, ClientTranslations.get("suggestions.create"), false, mouseX, mouseY, theme);
		drawSmallButton(graphics, content.x() + 14, content.y() + 32, 54, ClientTranslations.get("suggestions.filter.new"), true, mouseX, mouseY, theme);
		drawSmallButton(graphics, content.x() + 74, content.y() + 32, 66, ClientTranslations.get("suggestions.filter.popular"), false, mouseX, mouseY, theme);
		drawSmallButton(graphics, content.x() + 146, content.y() + 32, 72, ClientTranslations.get("suggestions.filter.review"), false, mouseX, mouseY, theme);

		drawSuggestionCard(graphics, content.x() + 14, content.y() + 64, content.width() - 28, 0xFF75F0A6, "FEATURE",
				"Pending", ClientTranslations.get("suggestions.sample.title"), Minecraft.getInstance().getUser().getName(), "263", mouseX, mouseY, theme);
		drawSuggestionCard(graphics, content.x() + 14, content.y() + 124, content.width() - 28, 0xFFFFD166, "IDEA",
				"In Review", ClientTranslations.get("suggestions.sample.title2"), "TreeClient", "42", mouseX, mouseY, theme);
		drawText(graphics, trim(ClientTranslations.get("suggestions.backend_note"), content.width() - 28), content.x() + 14, content.y() + content.height() - 16, 0xFF96A5C2);
	}

	/**
	 * A 50-pixel card with a 34-pixel vote column on the left (up arrow, score, down arrow), two
	 * tags starting at x + 44 and x + 94, and title and author lines trimmed to w - 150 to leave
	 * room on the right.
	 */
	private void drawSuggestionCard(GuiGraphicsExtractor graphics, int x, int y, int w, int accent, String type, String status,
			String title, String author, String score, int mouseX, int mouseY, MenuTheme theme) {
		boolean hovered = inside(mouseX, mouseY, x, y, w, 50);
		graphics.fill(x + 2, y + 3, x + w + 2, y + 53, 0x55000000);
		graphics.fill(x, y, x + w, y + 50, hovered ? 0xEE263246 : 0xCC121A2A);
		graphics.outline(x, y, w, 50, hovered ? theme.text() : 0x884B5875);
		graphics.fill(x, y, x + 34, y + 50, 0x661A2438);
		drawCenteredText(graphics, "▲", x + 17, y + 5, accent);
		drawCenteredText(graphics, score, x + 17, y + 20, 0xFFFFFFFF);
		drawCenteredText(graphics, "▼", x + 17, y + 35, 0xFF6F7B93);
		drawTag(graphics, x + 44, y + 6, type, accent);
		drawTag(graphics, x + 94, y + 6, status, 0xFF65C7FF);
		drawText(graphics, trim(title, w - 150), x + 44, y + 23, 0xFFFFFFFF);
		drawText(graphics, trim(author + "  ·  " + ClientTranslations.get("suggestions.comments", 5), w - 150), x + 44, y + 38, 0xFF9AA8C7);
		drawText(graphics, "Sep 15", x + w - 48, y + 38, 0xFF9AA8C7);
	}

	/**
	 * Tags are the label width plus 4 pixels of padding on each side, at least 34 pixels wide, in
	 * a 12-pixel outlined box.
	 */
	private void drawTag(GuiGraphicsExtractor graphics, int x, int y, String label, int accent) {
		int w = Math.max(34, font.width(label) + 8);
		graphics.fill(x, y, x + w, y + 12, 0xAA0A0D14);
		graphics.outline(x, y, w, 12, accent);
		graphics.text(font, label, x + 4, y + 3, accent);
	}

	/**
	 * The first card is enabled only when one of the classes checked by sodiumAvailable can be
	 * loaded, and otherwise shows the missing-text description; handleFpsClick uses the same
	 * check, so a disabled card ignores clicks.
	 */
	private void drawFpsPage(GuiGraphicsExtractor graphics, Content content, int mouseX, int mouseY, MenuTheme theme) {
		drawText(graphics, ClientTranslations.get("fps.title"), content.x() + 14, content.y() + 10, theme.warmAccent());
		drawUtilityCard(graphics, content.x() + 16, content.y() + 38, content.width() - 32,
				ClientTranslations.get("fps.sodium"), sodiumAvailable() ? ClientTranslations.get("fps.sodium_desc") : ClientTranslations.get("fps.sodium_missing"),
				ClientTranslations.get("common.open"), sodiumAvailable(), mouseX, mouseY, theme);
		drawUtilityCard(graphics, content.x() + 16, content.y() + 104, content.width() - 32,
				ClientTranslations.get("fps.tnt_optimizer"), ClientTranslations.get("fps.tnt_desc"),
				ClientTranslations.get("common.open"), true, mouseX, mouseY, theme);
	}

	/**
	 * Two cards sit side by side, each max(120, (width - 42) / 2) wide: at a content width of 364
	 * that is 161, with the second card starting 10 pixels after the first ends.
	 */
	private void drawGamesPage(GuiGraphicsExtractor graphics, Content content, int mouseX, int mouseY, MenuTheme theme) {
		drawText(graphics, ClientTranslations.get("games.tree_games"), content.x() + 14, content.y() + 10, theme.warmAccent());

		int cardW = Math.max(120, (content.width() - 42) / 2);
		drawUtilityCard(graphics, content.x() + 16, content.y() + 44, cardW, ClientTranslations.get("games.solo"),
				ClientTranslations.get("games.solo_desc"), ClientTranslations.get("common.open"), true, mouseX, mouseY, theme);
		drawUtilityCard(graphics, content.x() + 26 + cardW, content.y() + 44, cardW, ClientTranslations.get("games.duo"),
				ClientTranslations.get("games.duo_desc"), ClientTranslations.get("common.open"), true, mouseX, mouseY, theme);

		drawText(graphics, ClientTranslations.get("games.solo_games"), content.x() + 16, content.y() + 122, theme.warmAccent());
		drawSmallButton(graphics, content.x() + 16, content.y() + 142, 78, ClientTranslations.get("games.tetris"), false, mouseX, mouseY, theme);
		drawSmallButton(graphics, content.x() + 100, content.y() + 142, 78, ClientTranslations.get("games.labyrinth"), false, mouseX, mouseY, theme);
		drawSmallButton(graphics, content.x() + 184, content.y() + 142, 58, "AAA", false, mouseX, mouseY, theme);
		drawSmallButton(graphics, content.x() + 248, content.y() + 142, 96, ClientTranslations.get("games.tree_clicker"), false, mouseX, mouseY, theme);
	}

	/**
	 * A disabled card never highlights on hover, greys its title and uses a flat grey stripe
	 * instead of the accent color. The button is drawn either way at x + w - 76, y + 28.
	 */
	private void drawUtilityCard(GuiGraphicsExtractor graphics, int x, int y, int w, String title, String desc,
			String button, boolean enabled, int mouseX, int mouseY, MenuTheme theme) {
		boolean hovered = enabled && inside(mouseX, mouseY, x, y, w, 54);
		graphics.fill(x + 2, y + 3, x + w + 2, y + 57, 0x55000000);
		graphics.fill(x, y, x + w, y + 54, hovered ? 0xEE263246 : 0xCC121A2A);
		graphics.outline(x, y, w, 54, enabled ? (hovered ? theme.text() : theme.accent()) : 0x554B5875);
		graphics.fill(x, y, x + 5, y + 54, enabled ? theme.accent() : 0xFF566176);
		drawText(graphics, trim(title, w - 22), x + 14, y + 9, enabled ? 0xFFFFFFFF : 0xFF8E99B2);
		drawText(graphics, trim(desc, w - 92), x + 14, y + 26, 0xFF9AA8C7);
		drawSmallButton(graphics, x + w - 76, y + 28, 62, button, false, mouseX, mouseY, theme);
	}

	/**
	 * Draws a shadowed box and centers the label in it, placed 4 pixels above the vertical middle.
	 */
	private void drawEmptyCard(GuiGraphicsExtractor graphics, int x, int y, int w, int h, String label, MenuTheme theme) {
		graphics.fill(x + 2, y + 3, x + w + 2, y + h + 3, 0x55000000);
		graphics.fill(x, y, x + w, y + h, 0xAA111722);
		graphics.outline(x, y, w, h, 0x884B5875);
		drawCenteredText(graphics, label, x + w / 2, y + h / 2 - 4, 0xFF9AA8C7);
	}

	/**
	 * Tab buttons share the width equally with a 54-pixel minimum: at a content width of 364 each
	 * slot is (364 - 20) / 5 = 68 pixels holding a 64-pixel button, matching handleSkinsClick.
	 * IMPORT shows a hint and folder button, PLAYER and BROWSE go to drawOnlineSkins, and MY_SKINS
	 * and FAVORITES read the library folder.
	 */
	private void drawSkinsPage(GuiGraphicsExtractor graphics, Content content, int mouseX, int mouseY, MenuTheme theme) {
		int tabW = Math.max(54, (content.width() - 20) / SkinTab.values().length);
		for (int i = 0; i < SkinTab.values().length; i++) {
			SkinTab tab = SkinTab.values()[i];
			drawSmallButton(graphics, content.x() + 8 + i * tabW, content.y() + 8, tabW - 4, tab.label(), tab == skinTab, mouseX, mouseY, theme);
		}

		if (skinTab == SkinTab.IMPORT) {
			drawText(graphics, ClientTranslations.get("hub.skins.import_hint"), content.x() + 16, content.y() + 48, theme.text());
			drawSmallButton(graphics, content.x() + 16, content.y() + 70, 96, ClientTranslations.get("hub.open_folder"), false, mouseX, mouseY, theme);
			return;
		}

		if (skinTab == SkinTab.PLAYER || skinTab == SkinTab.BROWSE) {
			drawOnlineSkins(graphics, content, mouseX, mouseY, theme);
			return;
		}

		boolean favoritesOnly = skinTab == SkinTab.FAVORITES;
		// The library listing is read again on every frame; FAVORITES passes true to keep only
		// favorites.
		List<TreeSkin> skins = TreeSkinLibrary.list(TreeUserStorage.skins("library"), favoritesOnly);
		if (skins.isEmpty()) {
			drawCenteredText(graphics, ClientTranslations.get("hub.skins.empty"), content.x() + content.width() / 2, content.y() + content.height() / 2 - 4, 0xFF9AA8C7);
			drawSmallButton(graphics, content.x() + content.width() / 2 - 48, content.y() + content.height() / 2 + 14, 96, ClientTranslations.get("hub.open_folder"), false, mouseX, mouseY, theme);
			return;
		}

		// The status line sits at the bottom of the content area and shows apply, delete and error
		// messages for local skins until the carousel moves or another action replaces it.
		if (!localSkinStatus.isBlank()) {
			drawText(graphics, localSkinStatus, content.x() + 16, content.y() + content.height() - 16, 0xFF9AA8C7);
		}

		drawLocalSkinCarousel(graphics, content, skins, mouseX, mouseY, theme);
	}

	/**
	 * BROWSE and PLAYER share the input position, so handleSkinsClick tests the same rectangle for
	 * either field; only PLAYER gets a load button beside it. Browse results go through a carousel
	 * starting 78 below the content top, while a player lookup shows a single card.
	 */
	private void drawOnlineSkins(GuiGraphicsExtractor graphics, Content content, int mouseX, int mouseY, MenuTheme theme) {
		boolean browse = skinTab == SkinTab.BROWSE;
		String value = browse ? skinSearch : playerSearch;
		boolean focused = browse ? skinSearchFocused : playerSearchFocused;
		int inputX = content.x() + 16;
		int inputY = content.y() + 42;
		int inputW = Math.min(content.width() - 126, 170);
		drawInput(graphics, inputX, inputY, inputW, value, focused, browse ? ClientTranslations.get("hub.skins.search") : ClientTranslations.get("hub.skins.player_name"), theme);
		if (!browse) {
			drawSmallButton(graphics, inputX + inputW + 8, inputY, 72, ClientTranslations.get("hub.skins.load"), false, mouseX, mouseY, theme);
		}

		if (browse) {
			if (!skinSearchStatus.isBlank()) {
				drawText(graphics, skinSearchStatus, content.x() + 16, content.y() + 66, 0xFF9AA8C7);
			}
			SkinCardLayout card = skinCardLayout(content, 78, true, true);
			drawBrowseCarousel(graphics, skinResults, card, mouseX, mouseY, theme);
			return;
		}

		if (!playerSearchStatus.isBlank()) {
			drawText(graphics, playerSearchStatus, content.x() + 16, content.y() + 70, 0xFF9AA8C7);
		}
		// Drawing rewrites the player status: it shows the preparing message until the preview
		// texture is available, then clears the preparing or downloading message set by
		// updateSkinSearch. Other messages are left unchanged.
		if (playerResult != null) {
			Identifier preview = RemoteImageTextureCache.texture(playerResult.skinUrl());
			if (preview == null) {
				playerSearchStatus = ClientTranslations.get("hub.skins.preparing_preview");
			} else if (ClientTranslations.get("hub.skins.preparing_preview").equals(playerSearchStatus)
					|| ClientTranslations.get("hub.skins.downloading").equals(playerSearchStatus)) {
				playerSearchStatus = "";
			}
			drawPlayerSkinPreview(graphics, playerResult, preview, content, mouseX, mouseY, theme);
		}
	}

	/**
	 * With no results it shows loading while a request is pending and no-results otherwise. The
	 * index is wrapped to the current size on every draw because results can change between
	 * frames; the arrows are active only with more than one result.
	 */
	private void drawBrowseCarousel(GuiGraphicsExtractor graphics, List<SkinResult> results, SkinCardLayout layout, int mouseX, int mouseY, MenuTheme theme) {
		int x = layout.areaX();
		int y = layout.areaY();
		int width = layout.areaW();
		int height = layout.areaH();
		graphics.fill(x, y, x + width, y + height, 0x66070A12);
		graphics.outline(x, y, width, height, 0x664B5875);

		if (results.isEmpty()) {
			drawCenteredText(graphics, skinSearchFuture == null ? ClientTranslations.get("hub.skins.no_results") : ClientTranslations.get("hub.skins.loading"), x + width / 2, y + height / 2 - 4, 0xFF9AA8C7);
			return;
		}

		skinBrowseIndex = wrapIndex(skinBrowseIndex, results.size());
		drawCarouselArrow(graphics, layout.leftArrowX(), layout.arrowY(), "<", results.size() > 1, mouseX, mouseY, theme);
		drawCarouselArrow(graphics, layout.rightArrowX(), layout.arrowY(), ">", results.size() > 1, mouseX, mouseY, theme);
		drawOnlineSkinCard(graphics, results.get(skinBrowseIndex), layout.cardX(), layout.cardY(), layout.cardW(), layout.cardH(), mouseX, mouseY, theme);
		// The counter shows a one-based position, so index 0 of 12 results reads 1 / 12; a second
		// loading line appears beneath it while another page is being fetched.
		drawCenteredText(graphics, (skinBrowseIndex + 1) + " / " + results.size(), x + width / 2, layout.counterY(), 0xFF9AA8C7);
		if (skinSearchFuture != null) {
			drawCenteredText(graphics, ClientTranslations.get("hub.skins.loading"), x + width / 2, layout.counterY() + 13, 0xFF9AA8C7);
		}
	}

	/**
	 * The apply label comes from skinApplyStates when set, otherwise it reads active or use
	 * depending on TreeSkinOverrideService.isActiveRemote; the save label likewise defaults to the
	 * plain save text. Each button takes half the card minus margins, at least 64 pixels, 52
	 * pixels above the card bottom, the same positions clickBrowseCarousel and clickPlayerSkin
	 * test.
	 */
	private void drawOnlineSkinCard(GuiGraphicsExtractor graphics, SkinResult result, int x, int y, int w, int h, int mouseX, int mouseY, MenuTheme theme) {
		Identifier texture = RemoteImageTextureCache.texture(result.skinUrl());
		// The future returned here is discarded; applyRemoteSkin calls the same method for this
		// URL when the skin is applied.
		RemoteImageTextureCache.bytes(result.skinUrl());
		// A model string equal to SLIM, ignoring case, sets the slim flag; the favorite flag is
		// false for every online skin.
		TreeSkinCardRenderer.render(graphics, new TreeSkinCardRenderer.SkinCard(result.uuid(), result.name(), texture,
				"SLIM".equalsIgnoreCase(result.model()), false, TreeSkinOverrideService.isActiveRemote(result.uuid())), x, y, w, h, 24, mouseX, mouseY, theme);
		String apply = skinApplyStates.getOrDefault(result.uuid(), TreeSkinOverrideService.isActiveRemote(result.uuid()) ? ClientTranslations.get("hub.skins.active") : ClientTranslations.get("hub.skins.use"));
		String state = skinSaveStates.getOrDefault(result.uuid(), ClientTranslations.get("hub.skins.save"));
		int buttonW = Math.max(64, (w - 22) / 2);
		int buttonY = y + h - 52;
		drawSmallButton(graphics, x + 8, buttonY, buttonW, apply, applyingSkins.contains(result.uuid()), mouseX, mouseY, theme);
		drawSmallButton(graphics, x + w - 8 - buttonW, buttonY, buttonW, state, savingSkins.contains(result.uuid()), mouseX, mouseY, theme);
	}

	/**
	 * Uses the layout with no space reserved for actions or a counter, so the card can grow to its
	 * 128-pixel maximum: with a content height of 228 the area is 142 tall and cardH is min(128,
	 * 138) = 128.
	 */
	private void drawPlayerSkinPreview(GuiGraphicsExtractor graphics, SkinResult result, Identifier texture, Content content, int mouseX, int mouseY, MenuTheme theme) {
		SkinCardLayout layout = skinCardLayout(content, 74, false, false);
		int x = layout.cardX();
		int y = layout.cardY();
		int w = layout.cardW();
		int h = layout.cardH();
		TreeSkinCardRenderer.render(graphics, new TreeSkinCardRenderer.SkinCard(result.uuid(), result.name(), texture,
				"SLIM".equalsIgnoreCase(result.model()), false, TreeSkinOverrideService.isActiveRemote(result.uuid())), x, y, w, h, 24, mouseX, mouseY, theme);
		String apply = skinApplyStates.getOrDefault(result.uuid(), TreeSkinOverrideService.isActiveRemote(result.uuid()) ? ClientTranslations.get("hub.skins.active") : ClientTranslations.get("hub.skins.use"));
		String state = skinSaveStates.getOrDefault(result.uuid(), ClientTranslations.get("hub.skins.save"));
		int buttonW = Math.max(64, (w - 22) / 2);
		int buttonY = y + h - 52;
		drawSmallButton(graphics, x + 8, buttonY, buttonW, apply, applyingSkins.contains(result.uuid()), mouseX, mouseY, theme);
		drawSmallButton(graphics, x + w - 8 - buttonW, buttonY, buttonW, state, savingSkins.contains(result.uuid()), mouseX, mouseY, theme);
	}

	/**
	 * Shows the placeholder in a dim color when the value is null or blank, otherwise the value
	 * trimmed to the box width; the border uses the warm accent while focused.
	 */
	private void drawInput(GuiGraphicsExtractor graphics, int x, int y, int w, String value, boolean focused, String placeholder, MenuTheme theme) {
		graphics.fill(x, y, x + w, y + 18, 0xCC070B14);
		graphics.outline(x, y, w, 18, focused ? theme.warmAccent() : theme.accent());
		String text = value == null || value.isBlank() ? placeholder : value;
		drawText(graphics, trim(text, w - 10), x + 6, y + 5, value == null || value.isBlank() ? 0xFF66708D : 0xFFFFFFFF);
	}

	/**
	 * Draws one skin at a time. Setting selectedLocalSkin here ties that field to what was last
	 * rendered. The action buttons go below the card at actionY, inset 6 pixels on each side, and
	 * the counter sits below them.
	 */
	private void drawLocalSkinCarousel(GuiGraphicsExtractor graphics, Content content, List<TreeSkin> skins, int mouseX, int mouseY, MenuTheme theme) {
		SkinCardLayout layout = skinCardLayout(content, 42, true, true);
		int index = currentLocalCarouselIndex(skins.size());
		TreeSkin skin = skins.get(index);
		selectedLocalSkin = skin.file();

		drawCarouselArrow(graphics, layout.leftArrowX(), layout.arrowY(), "<", skins.size() > 1, mouseX, mouseY, theme);
		drawCarouselArrow(graphics, layout.rightArrowX(), layout.arrowY(), ">", skins.size() > 1, mouseX, mouseY, theme);

		Identifier texture = LocalSkinTextureCache.texture(skin.file());
		TreeSkinCardRenderer.render(graphics, new TreeSkinCardRenderer.SkinCard(skin.file().toString(), skin.displayName(),
				texture, skin.slim(), skin.favorite(), TreeSkinOverrideService.isActive(skin)), layout.cardX(), layout.cardY(), layout.cardW(), layout.cardH(), mouseX, mouseY, theme);
		drawLocalSkinActions(graphics, layout.cardX() + 6, layout.actionY(), layout.cardW() - 12, skin, mouseX, mouseY, theme);
		drawCenteredText(graphics, (index + 1) + " / " + skins.size(), layout.areaX() + layout.areaW() / 2, layout.counterY(), 0xFF9AA8C7);
	}

	/**
	 * An inactive arrow (one item or fewer) is drawn dim and never shows hover; its 18 by 18 size
	 * matches the rectangles the click handlers test.
	 */
	private void drawCarouselArrow(GuiGraphicsExtractor graphics, int x, int y, String text, boolean active, int mouseX, int mouseY, MenuTheme theme) {
		boolean hovered = active && inside(mouseX, mouseY, x, y, 18, 18);
		graphics.fill(x, y, x + 18, y + 18, active ? (hovered ? 0xEE2B6BFF : 0xCC171C29) : 0x66171C29);
		graphics.outline(x, y, 18, 18, active ? theme.accent() : 0x554B5875);
		drawCenteredText(graphics, text, x + 9, y + 5, active ? 0xFFFFFFFF : 0xFF5C667A);
	}

	/**
	 * Four buttons share the first row, each max(40, (w - 9) / 4) wide with 3-pixel gaps: with a
	 * card width of 230, w is 218 and each button is 52, at offsets 0, 55, 110 and 165. The
	 * default-skin button spans the full width 22 pixels lower. clickLocalSkinAction tests the
	 * same rectangles.
	 */
	private void drawLocalSkinActions(GuiGraphicsExtractor graphics, int x, int y, int w, TreeSkin skin, int mouseX, int mouseY, MenuTheme theme) {
		int buttonW = Math.max(40, (w - 9) / 4);
		String key = localSkinKey(skin);
		// The use label shows applying while a request for this file is pending, then active if
		// the override service reports this skin, otherwise use.
		String useLabel = applyingLocalSkins.contains(key) ? ClientTranslations.get("hub.skins.applying") : TreeSkinOverrideService.isActive(skin) ? ClientTranslations.get("hub.skins.active") : ClientTranslations.get("hub.skins.use");
		drawSmallButton(graphics, x, y, buttonW, useLabel, applyingLocalSkins.contains(key), mouseX, mouseY, theme);
		drawSmallButton(graphics, x + buttonW + 3, y, buttonW, ClientTranslations.get("hub.skins.rename"), false, mouseX, mouseY, theme);
		drawSmallButton(graphics, x + (buttonW + 3) * 2, y, buttonW, skin.favorite() ? "*" : "+", skin.favorite(), mouseX, mouseY, theme);
		drawSmallButton(graphics, x + (buttonW + 3) * 3, y, buttonW, ClientTranslations.get("hub.skins.delete_short"), false, mouseX, mouseY, theme);
		drawSmallButton(graphics, x, y + 22, w, ClientTranslations.get("hub.skins.default_skin"), false, mouseX, mouseY, theme);
	}

	/**
	 * Lays out the newest screenshots in a grid and shows only the rows that fit. At a content
	 * size of 364 by 228: three columns (width at least 330), cardW = (364 - 28 - 16) / 3 = 106,
	 * imageH = round(106 * 0.56) = 59, cardH = 91, visible rows = (228 - 42) / 99 = 1, so three
	 * cards. handleGalleryClick repeats this math to map clicks to indexes.
	 */
	private void drawGalleryPage(GuiGraphicsExtractor graphics, Content content, int mouseX, int mouseY, MenuTheme theme) {
		drawText(graphics, ClientTranslations.get("hub.gallery.screenshots"), content.x() + 14, content.y() + 10, theme.warmAccent());
		List<Path> screenshots = screenshotFiles();
		if (screenshots.isEmpty()) {
			drawCenteredText(graphics, ClientTranslations.get("hub.gallery.empty_screenshots"), content.x() + content.width() / 2, content.y() + content.height() / 2 - 4, 0xFF9AA8C7);
			drawSmallButton(graphics, content.x() + content.width() / 2 - 45, content.y() + content.height() / 2 + 14, 90, ClientTranslations.get("hub.open_folder"), false, mouseX, mouseY, theme);
			return;
		}

		int columns = content.width() >= 330 ? 3 : 2;
		int gap = 8;
		int cardW = Math.max(82, (content.width() - 28 - gap * (columns - 1)) / columns);
		int imageH = Math.max(44, Math.round(cardW * 0.56F));
		int cardH = imageH + 32;
		int startX = content.x() + 14;
		int startY = content.y() + 30;
		int visibleRows = Math.max(1, (content.height() - 42) / (cardH + gap));
		int max = Math.min(screenshots.size(), visibleRows * columns);

		for (int i = 0; i < max; i++) {
			int x = startX + (i % columns) * (cardW + gap);
			int y = startY + (i / columns) * (cardH + gap);
			drawScreenshotCard(graphics, screenshots.get(i), x, y, cardW, imageH, i, mouseX, mouseY, theme);
		}
	}

	/**
	 * Requests a thumbnail sized to the image area minus padding; when the cache returns null, a
	 * red exclamation mark is drawn in place of the image. The caption shows the file name without
	 * its extension and the modification date.
	 */
	private void drawScreenshotCard(GuiGraphicsExtractor graphics, Path screenshot, int x, int y, int w, int imageH, int index, int mouseX, int mouseY, MenuTheme theme) {
		int cardH = imageH + 32;
		boolean hovered = inside(mouseX, mouseY, x, y, w, cardH);
		graphics.fill(x + 2, y + 3, x + w + 2, y + cardH + 3, 0x66000000);
		graphics.fill(x, y, x + w, y + cardH, hovered ? 0xEE263246 : 0xCC121A2A);
		graphics.outline(x, y, w, cardH, hovered ? theme.text() : 0x884B5875);

		Identifier texture = ScreenshotThumbnailCache.texture(screenshot, w - 8, imageH - 6);
		if (texture == null) {
			graphics.fill(x + 4, y + 4, x + w - 4, y + imageH - 2, 0xFF101827);
			drawCenteredText(graphics, "!", x + w / 2, y + imageH / 2 - 4, 0xFFFF6B6B);
		} else {
			graphics.blit(RenderPipelines.GUI_TEXTURED, texture, x + 4, y + 4, 0.0F, 0.0F, w - 8, imageH - 6, w - 8, imageH - 6);
		}

		drawText(graphics, trim(fileName(screenshot), w - 10), x + 5, y + imageH + 2, 0xFFFFFFFF);
		drawText(graphics, trim(screenshotDate(screenshot), w - 10), x + 5, y + imageH + 15, 0xFF9AA8C7);
	}

	/**
	 * The preview box is at most 210 by 110 and shrinks with the content; the two buttons sit 14
	 * and 38 pixels below it. handleCrosshairClick recomputes previewH and the button positions
	 * with the same formulas.
	 */
	private void drawCrosshairPage(GuiGraphicsExtractor graphics, Content content, int mouseX, int mouseY, MenuTheme theme) {
		drawCenteredText(graphics, ClientTranslations.get("hub.crosshair"), content.x() + content.width() / 2, content.y() + 14, theme.warmAccent());

		int previewW = Math.min(content.width() - 42, 210);
		int previewH = Math.min(content.height() - 88, 110);
		int previewX = content.x() + (content.width() - previewW) / 2;
		int previewY = content.y() + 34;
		graphics.fill(previewX, previewY, previewX + previewW, previewY + previewH, 0xAA0A0D14);
		graphics.outline(previewX, previewY, previewW, previewH, theme.accent());
		TreeCrosshairRenderer.renderPreview(graphics, previewX + previewW / 2, previewY + previewH / 2, 4);

		int buttonW = Math.min(136, content.width() - 70);
		int buttonX = content.x() + (content.width() - buttonW) / 2;
		int buttonY = previewY + previewH + 14;
		drawSmallButton(graphics, buttonX, buttonY, buttonW, ClientTranslations.get("hub.crosshair.draw"), false, mouseX, mouseY, theme);
		drawSmallButton(graphics, buttonX, buttonY + 24, buttonW, ClientTranslations.get("hub.crosshair.settings"), false, mouseX, mouseY, theme);
	}

	/**
	 * Tab clicks switch the tab and drop focus from both search fields. On BROWSE and PLAYER, a
	 * click on the shared input focuses the field for the current tab, the load button starts a
	 * lookup, and card clicks go to the carousel or player card; any other click there removes
	 * focus before the later checks run.
	 */
	private boolean handleSkinsClick(double mouseX, double mouseY, Content content) {
		int tabW = Math.max(54, (content.width() - 20) / SkinTab.values().length);
		for (int i = 0; i < SkinTab.values().length; i++) {
			if (inside(mouseX, mouseY, content.x() + 8 + i * tabW, content.y() + 8, tabW - 4, 18)) {
				skinTab = SkinTab.values()[i];
				skinSearchFocused = false;
				playerSearchFocused = false;
				return true;
			}
		}

		if (skinTab == SkinTab.BROWSE || skinTab == SkinTab.PLAYER) {
			boolean browse = skinTab == SkinTab.BROWSE;
			int inputX = content.x() + 16;
			int inputY = content.y() + 42;
			int inputW = Math.min(content.width() - 126, 170);
			if (inside(mouseX, mouseY, inputX, inputY, inputW, 18)) {
				skinSearchFocused = browse;
				playerSearchFocused = !browse;
				return true;
			}
			if (!browse && inside(mouseX, mouseY, inputX + inputW + 8, inputY, 72, 18)) {
				startPlayerLookup();
				return true;
			}
			if (browse && clickBrowseCarousel(mouseX, mouseY, skinResults, skinCardLayout(content, 78, true, true))) {
				return true;
			}
			if (!browse && playerResult != null && clickPlayerSkin(mouseX, mouseY, playerResult, content)) {
				return true;
			}
			skinSearchFocused = false;
			playerSearchFocused = false;
		}

		// The import folder button uses the same rectangle drawSkinsPage draws on the IMPORT tab.
		if (skinTab == SkinTab.IMPORT && inside(mouseX, mouseY, content.x() + 16, content.y() + 70, 96, 18)) {
			Util.getPlatform().openPath(TreeUserStorage.skins("library"));
			return true;
		}

		// Local carousel clicks are handled only on the two library tabs; the method returns false
		// for an empty listing, so the empty-state button below can still be checked.
		if ((skinTab == SkinTab.MY_SKINS || skinTab == SkinTab.FAVORITES) && clickLocalSkinCarousel(mouseX, mouseY, content)) {
			return true;
		}

		// Matches the open-folder button drawn in the empty-state view of drawSkinsPage.
		if (TreeSkinLibrary.list(TreeUserStorage.skins("library"), skinTab == SkinTab.FAVORITES).isEmpty() && inside(mouseX, mouseY, content.x() + content.width() / 2 - 48, content.y() + content.height() / 2 + 14, 96, 18)) {
			Util.getPlatform().openPath(TreeUserStorage.skins("library"));
			return true;
		}

		return false;
	}

	/**
	 * Rebuilds the same listing and layout the last frame drew, so indexes and rectangles line up
	 * with the visible card. Arrow clicks step with wraparound, so going left from index 0 of 5
	 * lands on 4.
	 */
	private boolean clickLocalSkinCarousel(double mouseX, double mouseY, Content content) {
		List<TreeSkin> skins = TreeSkinLibrary.list(TreeUserStorage.skins("library"), skinTab == SkinTab.FAVORITES);
		if (skins.isEmpty()) {
			return false;
		}

		SkinCardLayout layout = skinCardLayout(content, 42, true, true);
		int index = currentLocalCarouselIndex(skins.size());
		if (skins.size() > 1 && inside(mouseX, mouseY, layout.leftArrowX(), layout.arrowY(), 18, 18)) {
			setLocalCarouselIndex(index - 1, skins.size());
			return true;
		}
		if (skins.size() > 1 && inside(mouseX, mouseY, layout.rightArrowX(), layout.arrowY(), 18, 18)) {
			setLocalCarouselIndex(index + 1, skins.size());
			return true;
		}

		// The action area is 40 pixels tall, covering both button rows (18 + 4 + 18). A click on
		// the card itself is consumed without any action.
		TreeSkin skin = skins.get(currentLocalCarouselIndex(skins.size()));
		if (inside(mouseX, mouseY, layout.cardX() + 6, layout.actionY(), layout.cardW() - 12, 40)) {
			return clickLocalSkinAction(mouseX, mouseY, layout.cardX() + 6, layout.actionY(), layout.cardW() - 12, skin);
		}
		return inside(mouseX, mouseY, layout.cardX(), layout.cardY(), layout.cardW(), layout.cardH());
	}

	/**
	 * Buttons from left to right: use applies the skin to the account, rename opens the name
	 * dialog prefilled with the display name, the third toggles favorite, and the fourth opens the
	 * delete dialog; the wide second-row button resets to the default skin. A click in the gaps
	 * between buttons is still consumed.
	 */
	private boolean clickLocalSkinAction(double mouseX, double mouseY, int x, int y, int w, TreeSkin skin) {
		int buttonW = Math.max(40, (w - 9) / 4);
		if (inside(mouseX, mouseY, x, y, buttonW, 18)) {
			applyLocalAccountSkin(skin);
			return true;
		}
		if (inside(mouseX, mouseY, x + buttonW + 3, y, buttonW, 18)) {
			pendingRenameSkin = skin.file();
			renameSkinName = skin.displayName();
			renameSkinNameFocused = true;
			return true;
		}
		if (inside(mouseX, mouseY, x + (buttonW + 3) * 2, y, buttonW, 18)) {
			TreeSkinLibrary.toggleFavorite(skin);
			return true;
		}
		if (inside(mouseX, mouseY, x + (buttonW + 3) * 3, y, buttonW, 18)) {
			pendingSkinDelete = skin.file();
			localSkinStatus = "";
			return true;
		}
		if (inside(mouseX, mouseY, x, y + 22, w, 18)) {
			resetAccountSkin();
			return true;
		}
		return true;
	}

	/**
	 * A 96-pixel-tall dialog centered in the panel, at most 260 wide, with cancel and delete
	 * buttons 28 pixels above its bottom. handleSkinDeleteDialogClick recomputes these exact
	 * positions, so both must change together.
	 */
	private void drawSkinDeleteDialog(GuiGraphicsExtractor graphics, Layout layout, int mouseX, int mouseY, MenuTheme theme) {
		if (pendingSkinDelete == null) {
			return;
		}

		graphics.fill(0, 0, this.width, this.height, 0x99000000);
		int w = Math.min(260, layout.width() - 54);
		int h = 96;
		int x = layout.x() + (layout.width() - w) / 2;
		int y = layout.y() + (layout.height() - h) / 2;
		graphics.fill(x + 4, y + 5, x + w + 4, y + h + 5, 0x88000000);
		graphics.fill(x, y, x + w, y + h, 0xF0111A2A);
		graphics.outline(x, y, w, h, theme.accent());
		drawCenteredText(graphics, ClientTranslations.get("hub.skins.delete_title"), x + w / 2, y + 16, 0xFFFFFFFF);
		drawCenteredText(graphics, ClientTranslations.get("hub.skins.delete_message"), x + w / 2, y + 38, 0xFFB8C7E6);
		drawSmallButton(graphics, x + 24, y + h - 28, 84, ClientTranslations.get("common.cancel"), false, mouseX, mouseY, theme);
		drawSmallButton(graphics, x + w - 108, y + h - 28, 84, ClientTranslations.get("hub.skins.delete"), false, mouseX, mouseY, theme);
	}

	/**
	 * Cancel clears the pending file. Delete passes the file and the library folder to
	 * SkinBrowseService.deleteLocalSkin, drops the file's cached texture, clears selectedLocalSkin
	 * if it pointed at that file, and reports the outcome in localSkinStatus. Every click returns
	 * true, keeping the dialog modal.
	 */
	private boolean handleSkinDeleteDialogClick(double mouseX, double mouseY, Layout layout) {
		int w = Math.min(260, layout.width() - 54);
		int h = 96;
		int x = layout.x() + (layout.width() - w) / 2;
		int y = layout.y() + (layout.height() - h) / 2;
		if (inside(mouseX, mouseY, x + 24, y + h - 28, 84, 18)) {
			pendingSkinDelete = null;
			localSkinStatus = "";
			return true;
		}
		if (inside(mouseX, mouseY, x + w - 108, y + h - 28, 84, 18)) {
			Path deleted = pendingSkinDelete;
			DeleteResult result = SkinBrowseService.deleteLocalSkin(deleted, TreeUserStorage.skins("library"));
			if (deleted != null) {
				LocalSkinTextureCache.invalidate(deleted);
			}
			if (deleted != null && deleted.equals(selectedLocalSkin)) {
				selectedLocalSkin = null;
			}
			pendingSkinDelete = null;
			// Any result other than DELETED is reported as the delete error.
			localSkinStatus = result == DeleteResult.DELETED ? ClientTranslations.get("hub.skins.deleted") : ClientTranslations.get("hub.skins.delete_error");
			return true;
		}
		return true;
	}

	/**
	 * One dialog serves both save and rename: pendingSaveSkin decides the title, the field shown
	 * and the confirm label. The name-required warning appears whenever cleanDisplayName reduces
	 * the text to empty, the same test confirmSkinNameDialog uses to refuse confirmation.
	 */
	private void drawSkinNameDialog(GuiGraphicsExtractor graphics, Layout layout, int mouseX, int mouseY, MenuTheme theme) {
		if (pendingSaveSkin == null && pendingRenameSkin == null) {
			return;
		}
		graphics.fill(0, 0, this.width, this.height, 0x99000000);
		int w = Math.min(286, layout.width() - 42);
		int h = 112;
		int x = layout.x() + (layout.width() - w) / 2;
		int y = layout.y() + (layout.height() - h) / 2;
		boolean saving = pendingSaveSkin != null;
		String value = saving ? saveSkinName : renameSkinName;
		boolean focused = saving ? saveSkinNameFocused : renameSkinNameFocused;

		graphics.fill(x + 4, y + 5, x + w + 4, y + h + 5, 0x88000000);
		graphics.fill(x, y, x + w, y + h, 0xF0111A2A);
		graphics.outline(x, y, w, h, theme.accent());
		drawCenteredText(graphics, saving ? ClientTranslations.get("hub.skins.save_title") : ClientTranslations.get("hub.skins.rename_title"), x + w / 2, y + 14, 0xFFFFFFFF);
		drawText(graphics, ClientTranslations.get("hub.skins.name"), x + 18, y + 36, 0xFFB8C7E6);
		drawInput(graphics, x + 18, y + 50, w - 36, value, focused, ClientTranslations.get("hub.skins.name_placeholder"), theme);
		if (TreeSkinLibrary.cleanDisplayName(value).isEmpty()) {
			drawCenteredText(graphics, ClientTranslations.get("hub.skins.name_required"), x + w / 2, y + 73, 0xFFFF6673);
		}
		drawSmallButton(graphics, x + 24, y + h - 28, 84, ClientTranslations.get("common.cancel"), false, mouseX, mouseY, theme);
		drawSmallButton(graphics, x + w - 108, y + h - 28, 84, ClientTranslations.get(saving ? "hub.skins.save" : "hub.skins.rename"), false, mouseX, mouseY, theme);
	}

	/**
	 * Clicking the input focuses the name field of the active mode; any other click removes focus
	 * first, so typing stops until the field is clicked again. The button rectangles mirror
	 * drawSkinNameDialog.
	 */
	private boolean handleSkinNameDialogClick(double mouseX, double mouseY, Layout layout) {
		int w = Math.min(286, layout.width() - 42);
		int h = 112;
		int x = layout.x() + (layout.width() - w) / 2;
		int y = layout.y() + (layout.height() - h) / 2;
		if (inside(mouseX, mouseY, x + 18, y + 50, w - 36, 18)) {
			saveSkinNameFocused = pendingSaveSkin != null;
			renameSkinNameFocused = pendingRenameSkin != null;
			return true;
		}
		saveSkinNameFocused = false;
		renameSkinNameFocused = false;
		if (inside(mouseX, mouseY, x + 24, y + h - 28, 84, 18)) {
			closeSkinNameDialog();
			return true;
		}
		if (inside(mouseX, mouseY, x + w - 108, y + h - 28, 84, 18)) {
			confirmSkinNameDialog();
			return true;
		}
		return true;
	}

	/**
	 * Does nothing while the cleaned name is empty, so the dialog stays open. In save mode the
	 * result must be read before closeSkinNameDialog clears pendingSaveSkin, and the view then
	 * switches to My Skins at its first card. In rename mode the unfiltered library is searched
	 * for the TreeSkin whose file matches; if none matches, the dialog still closes without
	 * renaming.
	 */
	private void confirmSkinNameDialog() {
		if (pendingSaveSkin != null) {
			String displayName = TreeSkinLibrary.cleanDisplayName(saveSkinName);
			if (displayName.isEmpty()) {
				return;
			}
			SkinResult result = pendingSaveSkin;
			closeSkinNameDialog();
			saveSkinNow(result, displayName);
			skinTab = SkinTab.MY_SKINS;
			localSkinIndex = 0;
			return;
		}
		if (pendingRenameSkin != null) {
			String displayName = TreeSkinLibrary.cleanDisplayName(renameSkinName);
			if (displayName.isEmpty()) {
				return;
			}
			for (TreeSkin skin : TreeSkinLibrary.list(TreeUserStorage.skins("library"), false)) {
				if (skin.file().equals(pendingRenameSkin)) {
					TreeSkinLibrary.rename(skin, displayName);
					break;
				}
			}
			closeSkinNameDialog();
		}
	}

	/**
	 * Resets both modes together, which closes the dialog whichever mode was open.
	 */
	private void closeSkinNameDialog() {
		pendingSaveSkin = null;
		saveSkinName = "";
		saveSkinNameFocused = false;
		pendingRenameSkin = null;
		renameSkinName = "";
		renameSkinNameFocused = false;
	}

	/**
	 * Wraps the index first in case the results shrank since the last frame. Only the right arrow
	 * calls prefetchBrowseIfNeeded, since moving toward the end is what brings the index near the
	 * last loaded results.
	 */
	private boolean clickBrowseCarousel(double mouseX, double mouseY, List<SkinResult> results, SkinCardLayout layout) {
		if (results.isEmpty()) {
			return false;
		}
		skinBrowseIndex = wrapIndex(skinBrowseIndex, results.size());

		if (results.size() > 1 && inside(mouseX, mouseY, layout.leftArrowX(), layout.arrowY(), 18, 18)) {
			skinBrowseIndex = wrapIndex(skinBrowseIndex - 1, results.size());
			return true;
		}
		if (results.size() > 1 && inside(mouseX, mouseY, layout.rightArrowX(), layout.arrowY(), 18, 18)) {
			skinBrowseIndex = wrapIndex(skinBrowseIndex + 1, results.size());
			prefetchBrowseIfNeeded();
			return true;
		}

		// The apply and save buttons use the rectangles drawOnlineSkinCard drew; save opens the
		// name dialog rather than saving at once.
		SkinResult result = results.get(skinBrowseIndex);
		int buttonW = Math.max(64, (layout.cardW() - 22) / 2);
		int buttonY = layout.cardY() + layout.cardH() - 52;
		if (inside(mouseX, mouseY, layout.cardX() + 8, buttonY, buttonW, 18)) {
			applyRemoteSkin(result);
			return true;
		}
		if (inside(mouseX, mouseY, layout.cardX() + layout.cardW() - 8 - buttonW, buttonY, buttonW, 18)) {
			openSaveSkinDialog(result);
			return true;
		}
		return inside(mouseX, mouseY, layout.cardX(), layout.cardY(), layout.cardW(), layout.cardH());
	}

	/**
	 * Mirrors the browse card buttons using the player preview layout (topOffset 74, no reserved
	 * space).
	 */
	private boolean clickPlayerSkin(double mouseX, double mouseY, SkinResult result, Content content) {
		SkinCardLayout layout = skinCardLayout(content, 74, false, false);
		int buttonW = Math.max(64, (layout.cardW() - 22) / 2);
		int buttonY = layout.cardY() + layout.cardH() - 52;
		if (inside(mouseX, mouseY, layout.cardX() + 8, buttonY, buttonW, 18)) {
			applyRemoteSkin(result);
			return true;
		}
		if (inside(mouseX, mouseY, layout.cardX() + layout.cardW() - 8 - buttonW, buttonY, buttonW, 18)) {
			openSaveSkinDialog(result);
			return true;
		}
		return inside(mouseX, mouseY, layout.cardX(), layout.cardY(), layout.cardW(), layout.cardH());
	}

	/**
	 * Prefills the name from the cleaned remote name and focuses it, while clearing rename mode
	 * and search focus so key and character input go only to the dialog.
	 */
	private void openSaveSkinDialog(SkinResult result) {
		pendingSaveSkin = result;
		saveSkinName = TreeSkinLibrary.cleanDisplayName(result.name());
		saveSkinNameFocused = true;
		pendingRenameSkin = null;
		renameSkinNameFocused = false;
		skinSearchFocused = false;
		playerSearchFocused = false;
	}

	/**
	 * Refuses null input, a blank name, or a second save of the same uuid while one is pending.
	 * The label switches to saving at once, and the completion is moved onto the client thread
	 * with Minecraft.execute before it touches the state maps, which are plain HashMap and HashSet
	 * instances also read by rendering.
	 */
	private void saveSkinNow(SkinResult result, String displayName) {
		if (result == null || displayName == null || displayName.trim().isEmpty() || savingSkins.contains(result.uuid())) {
			return;
		}
		savingSkins.add(result.uuid());
		skinSaveStates.put(result.uuid(), ClientTranslations.get("hub.skins.saving"));
		SkinBrowseService.saveSkin(result, TreeUserStorage.skins("library"), displayName).thenAccept(saveResult -> Minecraft.getInstance().execute(() -> {
			savingSkins.remove(result.uuid());
			String label = switch (saveResult) {
				case SAVED -> ClientTranslations.get("hub.skins.saved");
				case DUPLICATE -> ClientTranslations.get("hub.skins.duplicate");
				case ERROR -> ClientTranslations.get("hub.skins.error_short");
			};
			skinSaveStates.put(result.uuid(), label);
		}));
	}

	/**
	 * Chains three steps: fetch the image bytes, upload them to the account with the slim flag,
	 * then carry the upload result together with the bytes. On the client thread, a successful
	 * upload first tries applyInstant with those bytes and falls back to applyRemote with the
	 * cached texture if that returns false; only an applied skin is sent through syncTreeSkinFast.
	 */
	private void applyRemoteSkin(SkinResult result) {
		if (result == null || applyingSkins.contains(result.uuid())) {
			return;
		}

		applyingSkins.add(result.uuid());
		skinApplyStates.put(result.uuid(), ClientTranslations.get("hub.skins.applying"));
		RemoteImageTextureCache.bytes(result.skinUrl()).thenCompose(bytes -> TreeSkinAccountManager
				.uploadSkinBytes(bytes, result.name() + ".png", "SLIM".equalsIgnoreCase(result.model()))
				.thenApply(change -> new RemoteApplyResult(change, bytes))).thenAccept(applyResult -> Minecraft.getInstance().execute(() -> {
			applyingSkins.remove(result.uuid());
			if (applyResult.change().success()) {
				boolean slim = "SLIM".equalsIgnoreCase(result.model());
				boolean applied = TreeSkinOverrideService.applyInstant(result.uuid(), applyResult.bytes(), slim);
				if (!applied) {
					Identifier texture = RemoteImageTextureCache.texture(result.skinUrl());
					applied = texture != null && TreeSkinOverrideService.applyRemote(result.uuid(), texture, slim);
				}
				if (applied) {
					syncTreeSkinFast(applyResult.bytes(), slim);
				}
				// Clearing every apply label before writing this one drops stale active or error
				// text from other skins, so only the newly applied skin shows active by label.
				skinApplyStates.clear();
				skinApplyStates.put(result.uuid(), applied ? ClientTranslations.get("hub.skins.active") : ClientTranslations.get("hub.skins.apply_error"));
			} else {
				skinApplyStates.put(result.uuid(), skinErrorMessage(applyResult.change().error()));
			}
		})).exceptionally(throwable -> {
			Minecraft.getInstance().execute(() -> {
				applyingSkins.remove(result.uuid());
				skinApplyStates.put(result.uuid(), ClientTranslations.get("hub.skins.apply_error"));
			});
			return null;
		});
	}

	/**
	 * Keyed by the normalized absolute path, so two TreeSkin objects for the same file share one
	 * in-flight marker. The local override is applied only after the account change succeeds; the
	 * fast sync reads the file again and only logs if that read fails, leaving the status as
	 * applied.
	 */
	private void applyLocalAccountSkin(TreeSkin skin) {
		String key = localSkinKey(skin);
		if (skin == null || applyingLocalSkins.contains(key)) {
			return;
		}

		applyingLocalSkins.add(key);
		// On the local tabs localSkinStatus serves as the general status line, including apply
		// progress and results.
		localSkinStatus = ClientTranslations.get("hub.skins.applying");
		TreeSkinAccountManager.setSkin(skin).thenAccept(change -> Minecraft.getInstance().execute(() -> {
			applyingLocalSkins.remove(key);
			if (change.success() && TreeSkinOverrideService.applyLocal(skin)) {
				try {
					syncTreeSkinFast(Files.readAllBytes(skin.file()), skin.slim());
				} catch (Exception exception) {
					System.err.println("[TREE_SKIN] Fast sync skipped: local skin bytes unavailable");
				}
				localSkinStatus = ClientTranslations.get("hub.skins.applied");
			} else {
				localSkinStatus = skinErrorMessage(change.error());
			}
		})).exceptionally(throwable -> {
			Minecraft.getInstance().execute(() -> {
				applyingLocalSkins.remove(key);
				localSkinStatus = ClientTranslations.get("hub.skins.apply_error");
			});
			return null;
		});
	}

	/**
	 * Uses the fixed key "default" in applyingLocalSkins, distinct from the absolute path keys
	 * made by localSkinKey, to block overlapping reset requests. A successful reset clears the
	 * local override service.
	 */
	private void resetAccountSkin() {
		if (applyingLocalSkins.contains("default")) {
			return;
		}
		applyingLocalSkins.add("default");
		localSkinStatus = ClientTranslations.get("hub.skins.applying");
		TreeSkinAccountManager.resetSkin().thenAccept(change -> Minecraft.getInstance().execute(() -> {
			applyingLocalSkins.remove("default");
			if (change.success()) {
				TreeSkinOverrideService.clear();
				localSkinStatus = ClientTranslations.get("hub.skins.applied");
			} else {
				localSkinStatus = skinErrorMessage(change.error());
			}
		})).exceptionally(throwable -> {
			Minecraft.getInstance().execute(() -> {
				applyingLocalSkins.remove("default");
				localSkinStatus = ClientTranslations.get("hub.skins.apply_error");
			});
			return null;
		});
	}

	/**
	 * Null maps to an empty key; otherwise toAbsolutePath().normalize() makes paths such as
	 * library/./a.png and library/a.png produce the same key.
	 */
	private String localSkinKey(TreeSkin skin) {
		return skin == null ? "" : skin.file().toAbsolutePath().normalize().toString();
	}

	/**
	 * Sends nothing without a player, for empty data, or above 2097152 bytes (2 × 1024 × 1024).
	 * ClientPlayNetworking.canSend is false when the server has not registered the payload type,
	 * and then only a log line is written; otherwise the bytes go out tagged with the player's
	 * profile id and the slim flag.
	 */
	private void syncTreeSkinFast(byte[] bytes, boolean slim) {
		Minecraft client = Minecraft.getInstance();
		if (client.player == null || bytes == null || bytes.length == 0 || bytes.length > 2097152) {
			return;
		}
		if (!ClientPlayNetworking.canSend(TreeSkinSyncPayload.TYPE)) {
			System.out.println("[TREE_SKIN] Fast sync unavailable on this server; account skin remains source of truth");
			return;
		}

		ClientPlayNetworking.send(new TreeSkinSyncPayload(client.player.getGameProfile().id(), bytes, slim));
		System.out.println("[TREE_SKIN] Fast sync sent for local player");
	}

	/**
	 * Maps both login-related errors to one auth message; every error without its own case uses
	 * the generic apply error text.
	 */
	private String skinErrorMessage(TreeSkinError error) {
		return switch (error) {
			case AUTHENTICATION_FAILED, SESSION_EXPIRED -> ClientTranslations.get("hub.skins.auth_error");
			case INVALID_SKIN -> ClientTranslations.get("hub.skins.invalid_skin");
			case NETWORK_ERROR -> ClientTranslations.get("hub.skins.network_error");
			case RATE_LIMITED -> ClientTranslations.get("hub.skins.rate_limited");
			case SERVICE_UNAVAILABLE -> ClientTranslations.get("hub.skins.service_unavailable");
			default -> ClientTranslations.get("hub.skins.apply_error");
		};
	}

	/**
	 * Carries the upload result and the original bytes past the upload step, so the completion
	 * handler can use the same bytes for the instant override and the fast sync.
	 */
	private record RemoteApplyResult(SkinChangeResult change, byte[] bytes) {
	}

	/**
	 * Centers a card in the area below topOffset. outsideActions reserves 68 pixels under the card
	 * for the action rows and counter, counter alone reserves 24, and neither reserves 4. For the
	 * local carousel with a 364 by 228 content area: areaW 332, areaH 174, cardW min(230, 260) =
	 * 230, cardH max(92, min(128, 106)) = 106, cardX = areaX + 51, cardY = areaY + 4, arrows at
	 * cardY + 44.
	 */
	private SkinCardLayout skinCardLayout(Content content, int topOffset, boolean outsideActions, boolean counter) {
		int areaX = content.x() + 16;
		int areaY = content.y() + topOffset;
		int areaW = Math.max(120, content.width() - 32);
		int areaH = Math.max(112, content.height() - topOffset - 12);
		int reserveAfterCard = outsideActions ? 68 : (counter ? 24 : 4);
		int cardW = Math.max(96, Math.min(230, areaW - 72));
		int cardH = Math.max(92, Math.min(128, areaH - reserveAfterCard));
		int cardX = areaX + (areaW - cardW) / 2;
		// The vertical offset is at least 4 even when the reserve leaves no room: for browse with
		// topOffset 78, areaH 138 and cardH 92 give (138 - 92 - 68) / 2 = -11, so 4 is used.
		int cardY = areaY + Math.max(4, (areaH - cardH - reserveAfterCard) / 2);
		int arrowY = cardY + Math.max(8, (cardH - 18) / 2);
		return new SkinCardLayout(areaX, areaY, areaW, areaH, cardX, cardY, cardW, cardH, arrowY, outsideActions);
	}

	/**
	 * Also writes the wrapped index back, so an index left past the end after deletions snaps back
	 * into range.
	 */
	private int currentLocalCarouselIndex(int size) {
		if (skinTab == SkinTab.FAVORITES) {
			favoriteSkinIndex = wrapIndex(favoriteSkinIndex, size);
			return favoriteSkinIndex;
		}
		localSkinIndex = wrapIndex(localSkinIndex, size);
		return localSkinIndex;
	}

	/**
	 * Moving the carousel clears the local status line, so a message about the previous skin does
	 * not stay under the new one.
	 */
	private void setLocalCarouselIndex(int index, int size) {
		if (skinTab == SkinTab.FAVORITES) {
			favoriteSkinIndex = wrapIndex(index, size);
		} else {
			localSkinIndex = wrapIndex(index, size);
		}
		localSkinStatus = "";
	}

	/**
	 * Wraps into 0..size-1 in both directions: Java's % keeps the sign, so -1 with size 5 gives
	 * -1, corrected to 4, and 7 with size 5 gives 2. A size of 0 or less yields 0.
	 */
	private int wrapIndex(int index, int size) {
		if (size <= 0) {
			return 0;
		}
		int wrapped = index % size;
		return wrapped < 0 ? wrapped + size : wrapped;
	}

	/**
	 * Requests the next page once the index is within the last three loaded results: with 12
	 * loaded, index 9 meets 9 >= 12 - 3. Math.max keeps the threshold at 0 when fewer than three
	 * results are loaded.
	 */
	private void prefetchBrowseIfNeeded() {
		if (skinBrowseHasMore && skinBrowseIndex >= Math.max(0, skinResults.size() - 3)) {
			requestNextSkinPage();
		}
	}

	/**
	 * Runs every frame from extractRenderState, and only while the skins page is shown. A changed
	 * query resets the paging state and starts page 0 with 12 results; a finished future is
	 * joined, appended and cleared. A failure drops all results, including those from earlier
	 * pages.
	 */
	private void updateSkinSearch() {
		if (currentPage != Page.SKINS) {
			return;
		}

		// Replacing skinSearchFuture here leaves any older request to finish unobserved, so its
		// page is never appended.
		if (skinTab == SkinTab.BROWSE && !skinSearch.equals(lastSkinSearch)) {
			lastSkinSearch = skinSearch;
			skinBrowseIndex = 0;
			skinBrowsePage = 0;
			skinBrowseHasMore = false;
			skinResults = List.of();
			skinSearchStatus = ClientTranslations.get("hub.skins.loading");
			skinSearchFuture = SkinBrowseService.search(skinSearch, skinBrowsePage, 12);
		}

		// isDone is true for both normal and exceptional completion, so join either returns the
		// page at once or throws into the catch below, without blocking the frame.
		if (skinSearchFuture != null && skinSearchFuture.isDone()) {
			try {
				SearchPage page = skinSearchFuture.join();
				List<SkinResult> combined = new ArrayList<>(skinResults);
				combined.addAll(page.results());
				skinResults = combined;
				skinBrowseHasMore = page.hasMore();
				skinSearchStatus = skinResults.isEmpty() ? ClientTranslations.get("hub.skins.no_results") : "";
			} catch (Exception ignored) {
				skinResults = List.of();
				skinBrowseHasMore = false;
				skinSearchStatus = ClientTranslations.get("hub.skins.error");
			}
			skinSearchFuture = null;
		}

		// Checking the prefetch every frame keeps loading when a finished page still leaves the
		// index near the end.
		if (skinTab == SkinTab.BROWSE) {
			prefetchBrowseIfNeeded();
		}

		// A null result is reported as no results; a found player shows the downloading message
		// until drawOnlineSkins sees the preview texture.
		if (playerSearchFuture != null && playerSearchFuture.isDone()) {
			try {
				playerResult = playerSearchFuture.join();
				playerSearchStatus = playerResult == null ? ClientTranslations.get("hub.skins.no_results") : ClientTranslations.get("hub.skins.downloading");
			} catch (Exception ignored) {
				playerResult = null;
				playerSearchStatus = ClientTranslations.get("hub.skins.error");
			}
			playerSearchFuture = null;
		}
	}

	/**
	 * A blank name resets to the idle message without a request. A new lookup replaces any pending
	 * future, so updateSkinSearch reads only the latest one.
	 */
	private void startPlayerLookup() {
		if (playerSearch.isBlank()) {
			playerSearchStatus = ClientTranslations.get("hub.skins.idle");
			playerResult = null;
			return;
		}
		playerSearchStatus = ClientTranslations.get("hub.skins.resolving");
		playerResult = null;
		playerSearchFuture = SkinBrowseService.lookup(playerSearch);
	}

	/**
	 * Only one page request runs at a time; the page counter is advanced before the request, which
	 * uses the current query text and a page size of 12.
	 */
	private void requestNextSkinPage() {
		if (skinSearchFuture != null || !skinBrowseHasMore) {
			return;
		}
		skinBrowsePage++;
		skinSearchFuture = SkinBrowseService.search(skinSearch, skinBrowsePage, 12);
	}

	/**
	 * Uses the same grid math as drawGalleryPage and passes the whole newest-first list and the
	 * clicked card's index to the viewer screen. The empty-state button opens the screenshots
	 * folder.
	 */
	private boolean handleGalleryClick(double mouseX, double mouseY, Content content) {
		List<Path> screenshots = screenshotFiles();
		if (screenshots.isEmpty() && inside(mouseX, mouseY, content.x() + content.width() / 2 - 45, content.y() + content.height() / 2 + 14, 90, 18)) {
			Util.getPlatform().openPath(Minecraft.getInstance().gameDirectory.toPath().resolve("screenshots"));
			return true;
		}

		int columns = content.width() >= 330 ? 3 : 2;
		int gap = 8;
		int cardW = Math.max(82, (content.width() - 28 - gap * (columns - 1)) / columns);
		int imageH = Math.max(44, Math.round(cardW * 0.56F));
		int cardH = imageH + 32;
		int startX = content.x() + 14;
		int startY = content.y() + 30;
		int visibleRows = Math.max(1, (content.height() - 42) / (cardH + gap));
		int max = Math.min(screenshots.size(), visibleRows * columns);

		for (int i = 0; i < max; i++) {
			int x = startX + (i % columns) * (cardW + gap);
			int y = startY + (i / columns) * (cardH + gap);
			if (inside(mouseX, mouseY, x, y, cardW, cardH)) {
				Minecraft.getInstance().gui.setScreen(new ScreenshotViewerScreen(this, screenshots, i));
				return true;
			}
		}
		return false;
	}

	/**
	 * Recomputes only the vertical positions from drawCrosshairPage, since both buttons share one
	 * x. The first button opens the drawing screen and the second the settings screen, each given
	 * this screen.
	 */
	private boolean handleCrosshairClick(double mouseX, double mouseY, Content content) {
		int previewW = Math.min(content.width() - 42, 210);
		int previewH = Math.min(content.height() - 88, 110);
		int previewY = content.y() + 34;
		int buttonW = Math.min(136, content.width() - 70);
		int buttonX = content.x() + (content.width() - buttonW) / 2;
		int buttonY = previewY + previewH + 14;
		if (inside(mouseX, mouseY, buttonX, buttonY, buttonW, 18)) {
			Minecraft.getInstance().gui.setScreen(new CrosshairDrawingScreen(this));
			return true;
		}
		if (inside(mouseX, mouseY, buttonX, buttonY + 24, buttonW, 18)) {
			Minecraft.getInstance().gui.setScreen(new CrosshairSettingsScreen(this));
			return true;
		}
		return false;
	}

	/**
	 * Only the folder button and the delete buttons respond; the file listing is read again, so
	 * index i refers to the same sorted order the cards were drawn in.
	 */
	private boolean handleContentManagerClick(double mouseX, double mouseY, Content content, Page page) {
		int folderButtonW = Math.min(112, content.width() - 176);
		if (inside(mouseX, mouseY, content.x() + content.width() - folderButtonW - 14, content.y() + 30, folderButtonW, 18)) {
			Util.getPlatform().openPath(contentDirectory(page));
			return true;
		}
		List<Path> files = localContentFiles(page);
		int max = Math.min(files.size(), Math.max(1, (content.height() - 92) / 34));
		for (int i = 0; i < max; i++) {
			int y = content.y() + 82 + i * 34;
			if (inside(mouseX, mouseY, content.x() + content.width() - 86, y + 5, 58, 18)) {
				deleteManagedContentFile(files.get(i), page);
				return true;
			}
		}
		return false;
	}

	/**
	 * The whole card acts as the button, not just its drawn open button. The first card is checked
	 * only when the options class can be loaded.
	 */
	private boolean handleFpsClick(double mouseX, double mouseY, Content content) {
		if (sodiumAvailable() && inside(mouseX, mouseY, content.x() + 16, content.y() + 38, content.width() - 32, 54)) {
			openSodiumOptions();
			return true;
		}
		if (inside(mouseX, mouseY, content.x() + 16, content.y() + 104, content.width() - 32, 54)) {
			Minecraft.getInstance().gui.setScreen(new TntOptimizerSettingsScreen());
			return true;
		}
		return false;
	}

	private boolean handleGamesClick(double mouseX, double mouseY, Content content) {
		int cardW = Math.max(120, (content.width() - 42) / 2);
		if (inside(mouseX, mouseY, content.x() + 16, content.y() + 44, cardW, 54)) {
			return true;
		}
		if (inside(mouseX, mouseY, content.x() + 26 + cardW, content.y() + 44, cardW, 54)) {
			Minecraft.getInstance().gui.setScreen(new GameSelectScreen(this));
			return true;
		}
		if (inside(mouseX, mouseY, content.x() + 16, content.y() + 142, 78, 18)) {
			return true;
		}
		if (inside(mouseX, mouseY, content.x() + 100, content.y() + 142, 78, 18)) {
			return true;
		}
		if (inside(mouseX, mouseY, content.x() + 184, content.y() + 142, 58, 18)) {
			return true;
		}
		if (inside(mouseX, mouseY, content.x() + 248, content.y() + 142, 96, 18)) {
			Minecraft.getInstance().gui.setScreen(new TreeClickerScreen(this));
			return true;
		}
		return false;
	}

	/**
	 * Creates the directory if missing, then lists regular files with a managed extension sorted
	 * by lowercased name; an IOException from creating or listing yields an empty list.
	 */
	private List<Path> localContentFiles(Page page) {
		Path directory = contentDirectory(page);
		try {
			Files.createDirectories(directory);
			try (Stream<Path> stream = Files.list(directory)) {
				return stream.filter(Files::isRegularFile)
						.filter(path -> isManagedContentFile(path, page))
						.sorted(Comparator.comparing(path -> path.getFileName().toString().toLowerCase()))
						.toList();
			}
		} catch (IOException ignored) {
			return List.of();
		}
	}

	/**
	 * Resource and shader packs live under the game directory, while data packs and any other page
	 * use folders from TreeUserStorage.other.
	 */
	private Path contentDirectory(Page page) {
		Minecraft client = Minecraft.getInstance();
		return switch (page) {
			case RESOURCE_PACK -> client.gameDirectory.toPath().resolve("resourcepacks");
			case DATA_PACKS -> TreeUserStorage.other("datapacks");
			case SHADER -> client.gameDirectory.toPath().resolve("shaderpacks");
			default -> TreeUserStorage.other("content");
		};
	}

	/**
	 * Extensions are matched on the lowercased name, so .ZIP counts; SHADER also accepts .txt, and
	 * every other page matches nothing.
	 */
	private boolean isManagedContentFile(Path path, Page page) {
		String name = path.getFileName().toString().toLowerCase();
		return switch (page) {
			case RESOURCE_PACK, DATA_PACKS -> name.endsWith(".zip");
			case SHADER -> name.endsWith(".zip") || name.endsWith(".txt");
			default -> false;
		};
	}

	/**
	 * Both paths are made absolute and normalized before comparing, so a target with .. segments
	 * is deleted only if it still resolves inside the page directory and is a regular managed
	 * file; an IOException is logged to stderr.
	 */
	private void deleteManagedContentFile(Path file, Page page) {
		try {
			Path root = contentDirectory(page).toAbsolutePath().normalize();
			Path target = file.toAbsolutePath().normalize();
			if (target.startsWith(root) && Files.isRegularFile(target) && isManagedContentFile(target, page)) {
				Files.deleteIfExists(target);
			}
		} catch (IOException exception) {
			System.err.println("[TreeClient] Failed to delete content file: " + exception);
		}
	}

	/**
	 * True when either of the two checked class names can be loaded.
	 */
	private boolean shaderEngineAvailable() {
		return classExists("net.irisshaders.iris.Iris") || classExists("net.coderbot.iris.Iris");
	}

	private boolean sodiumAvailable() {
		return classExists("net.caffeinemc.mods.sodium.client.SodiumClientMod")
				|| classExists("me.jellysquid.mods.sodium.client.SodiumClientMod");
	}

	/**
	 * Passes false for initialize, so the class is located without running its static
	 * initializers. Throwable is caught because a missing or broken class can raise errors such as
	 * NoClassDefFoundError, not only ClassNotFoundException.
	 */
	private boolean classExists(String className) {
		try {
			Class.forName(className, false, EmoteSelectHubScreen.class.getClassLoader());
			return true;
		} catch (Throwable ignored) {
			return false;
		}
	}

	/**
	 * Tries the first class name, then the second, each time reflecting a constructor that takes a
	 * Screen and passing this screen; if neither works, nothing happens and the hub stays open.
	 */
	private void openSodiumOptions() {
		Minecraft client = Minecraft.getInstance();
		try {
			Class<?> clazz = Class.forName("net.caffeinemc.mods.sodium.client.gui.SodiumOptionsGUI");
			Object screen = clazz.getConstructor(Screen.class).newInstance(this);
			if (screen instanceof Screen sodiumScreen) {
				client.gui.setScreen(sodiumScreen);
			}
		} catch (Throwable ignored) {
			try {
				Class<?> clazz = Class.forName("me.jellysquid.mods.sodium.client.gui.SodiumOptionsGUI");
				Object screen = clazz.getConstructor(Screen.class).newInstance(this);
				if (screen instanceof Screen sodiumScreen) {
					client.gui.setScreen(sodiumScreen);
				}
			} catch (Throwable ignoredAgain) {
			}
		}
	}

	private void adjustCrosshair(int row, int direction) {
		switch (row) {
			case 0 -> EmoteSelectPreferences.adjustTreeCrosshairWidth(direction);
			case 1 -> EmoteSelectPreferences.adjustTreeCrosshairHeight(direction);
			case 2 -> EmoteSelectPreferences.adjustTreeCrosshairThickness(direction);
			case 3 -> EmoteSelectPreferences.adjustTreeCrosshairGap(direction);
			case 4 -> EmoteSelectPreferences.adjustTreeCrosshairScale(direction * 0.1F);
			default -> {
			}
		}
	}

	private void drawValueRow(GuiGraphicsExtractor graphics, int x, int y, int w, String label, int value, int mouseX, int mouseY, MenuTheme theme) {
		drawText(graphics, label + ": " + value, x, y + 5, 0xFFB8C7E6);
		drawSmallButton(graphics, x + w - 64, y, 18, "-", false, mouseX, mouseY, theme);
		drawSmallButton(graphics, x + w - 22, y, 18, "+", false, mouseX, mouseY, theme);
	}

	private void drawFloatRow(GuiGraphicsExtractor graphics, int x, int y, int w, String label, float value, int mouseX, int mouseY, MenuTheme theme) {
		drawText(graphics, label + ": " + Math.round(value * 100.0F) + "%", x, y + 5, 0xFFB8C7E6);
		drawSmallButton(graphics, x + w - 64, y, 18, "-", false, mouseX, mouseY, theme);
		drawSmallButton(graphics, x + w - 22, y, 18, "+", false, mouseX, mouseY, theme);
	}

	/**
	 * Every small button is 18 pixels tall, which is why the click handlers test a height of 18.
	 * active overrides hover with a solid blue fill and a white border.
	 */
	private void drawSmallButton(GuiGraphicsExtractor graphics, int x, int y, int w, String label, boolean active, int mouseX, int mouseY, MenuTheme theme) {
		boolean hovered = inside(mouseX, mouseY, x, y, w, 18);
		graphics.fill(x + 1, y + 2, x + w + 1, y + 20, 0x55000000);
		graphics.fill(x, y, x + w, y + 18, active ? 0xEE2B6BFF : (hovered ? 0xEE263246 : 0xCC171C29));
		graphics.outline(x, y, w, 18, active ? 0xFFFFFFFF : (hovered ? theme.text() : theme.accent()));
		drawCenteredText(graphics, trim(label, w - 8), x + w / 2, y + 5, 0xFFFFFFFF);
	}

	private List<Path> listFiles(Path dir, String extension) {
		try {
			Files.createDirectories(dir);
			try (Stream<Path> stream = Files.list(dir)) {
				return stream
						.filter(Files::isRegularFile)
						.filter(path -> path.getFileName().toString().toLowerCase().endsWith(extension))
						.sorted(Comparator.comparing(path -> path.getFileName().toString().toLowerCase()))
						.toList();
			}
		} catch (IOException ignored) {
			return List.of();
		}
	}

	/**
	 * Lists .png files in the screenshots folder, newest modification time first; files whose time
	 * cannot be read sort as 0 and end up last.
	 */
	private List<Path> screenshotFiles() {
		Path dir = Minecraft.getInstance().gameDirectory.toPath().resolve("screenshots");
		try {
			Files.createDirectories(dir);
			try (Stream<Path> stream = Files.list(dir)) {
				return stream
						.filter(Files::isRegularFile)
						.filter(path -> path.getFileName().toString().toLowerCase().endsWith(".png"))
						.sorted(Comparator.comparingLong(this::lastModified).reversed())
						.toList();
			}
		} catch (IOException ignored) {
			return List.of();
		}
	}

	/**
	 * Returns 0 on error; screenshotDate treats 0 or less as unknown and prints nothing.
	 */
	private long lastModified(Path path) {
		try {
			return Files.getLastModifiedTime(path).toMillis();
		} catch (IOException ignored) {
			return 0L;
		}
	}

	private String screenshotDate(Path path) {
		long millis = lastModified(path);
		if (millis <= 0L) {
			return "";
		}
		return SCREENSHOT_DATE.format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()));
	}

	/**
	 * Strips the last extension; a dot at position 0, or no dot, leaves the name unchanged, so
	 * "shot.png" becomes "shot" and ".png" stays ".png".
	 */
	private String fileName(Path path) {
		String name = path.getFileName().toString();
		int dot = name.lastIndexOf('.');
		return dot <= 0 ? name : name.substring(0, dot);
	}

	private String onOff(boolean enabled) {
		return ClientTranslations.get(enabled ? "common.on" : "common.off");
	}

	private String presetLabel(String preset) {
		return ClientTranslations.getOrDefault("hub.crosshair.preset." + preset.toLowerCase(), preset);
	}

	/**
	 * Hit-tests the whole strip first and consumes any click inside it. During a slide the click
	 * is ignored because the visible buttons are moving. Arrows move one page when one exists in
	 * that direction; button widths and start x come from the same helpers drawToolbarPage uses,
	 * and an entry with a null page is consumed without changing the page.
	 */
	private boolean handleToolbarClick(double mouseX, double mouseY, Layout layout) {
		int toolbarY = layout.tabY();
		boolean inToolbar = inside(mouseX, mouseY, layout.toolbarX(), toolbarY, layout.toolbarWidth(), TAB_HEIGHT);
		if (!inToolbar) {
			return false;
		}
		if (toolbarAnimating()) {
			return true;
		}

		if (inside(mouseX, mouseY, layout.toolbarLeftArrowX(), toolbarY, TOOLBAR_ARROW_WIDTH, TAB_HEIGHT)) {
			if (toolbarPageIndex > 0) {
				startToolbarAnimation(toolbarPageIndex - 1);
			}
			return true;
		}
		if (inside(mouseX, mouseY, layout.toolbarRightArrowX(), toolbarY, TOOLBAR_ARROW_WIDTH, TAB_HEIGHT)) {
			if (toolbarPageIndex < ToolbarPage.values().length - 1) {
				startToolbarAnimation(toolbarPageIndex + 1);
			}
			return true;
		}

		ToolbarEntry[] entries = ToolbarPage.values()[toolbarPageIndex].entries();
		int[] widths = toolbarButtonWidths(layout, entries);
		int x = toolbarButtonsStartX(layout, widths);
		for (int i = 0; i < entries.length; i++) {
			int w = widths[i];
			if (inside(mouseX, mouseY, x, toolbarY, w, TAB_HEIGHT)) {
				if (entries[i].page() != null) {
					currentPage = entries[i].page();
				}
				return true;
			}
			x += w + TOOLBAR_GAP;
		}
		return true;
	}

	/**
	 * Ignores the current page, out-of-range targets and requests made during a slide; otherwise
	 * it records both ends and the start time, which turns toolbarAnimating on.
	 */
	private void startToolbarAnimation(int targetPageIndex) {
		if (targetPageIndex == toolbarPageIndex
				|| targetPageIndex < 0
				|| targetPageIndex >= ToolbarPage.values().length
				|| toolbarAnimating()) {
			return;
		}

		toolbarAnimationFrom = toolbarPageIndex;
		toolbarAnimationTo = targetPageIndex;
		toolbarAnimationStartMillis = Util.getMillis();
	}

	private boolean toolbarAnimating() {
		return toolbarAnimationFrom >= 0 && toolbarAnimationTo >= 0;
	}

	/**
	 * Returns 1 while idle. Once TOOLBAR_ANIMATION_MS has passed, it commits the target page and
	 * ends the slide, so the page index only changes when drawing calls this. At 130 ms, t = 0.5
	 * and progress = 1 - 0.5³ = 0.875.
	 */
	private float toolbarAnimationProgress() {
		if (!toolbarAnimating()) {
			return 1.0F;
		}

		long elapsed = Util.getMillis() - toolbarAnimationStartMillis;
		if (elapsed >= TOOLBAR_ANIMATION_MS) {
			toolbarPageIndex = toolbarAnimationTo;
			toolbarAnimationFrom = -1;
			toolbarAnimationTo = -1;
			return 1.0F;
		}

		// Cubic ease-out over the animation duration
		float t = Math.max(0.0F, Math.min(1.0F, elapsed / (float) TOOLBAR_ANIMATION_MS));
		float inverse = 1.0F - t;
		return 1.0F - inverse * inverse * inverse;
	}

	/**
	 * Progress is computed first because it may end the slide, and then the non-animated branch
	 * draws the new page in the same frame. During a slide both pages are drawn inside a scissor
	 * rectangle: going forward with clipW 306 at progress 0.875 puts the old page at
	 * round(-267.75) = -268 and the new one at -268 + 306 = 38. Arrows are disabled during a slide
	 * and at either end.
	 */
	private void drawTopNavigation(GuiGraphicsExtractor graphics, Layout layout, int mouseX, int mouseY, MenuTheme theme) {
		int clipX = layout.toolbarContentX();
		int clipY = layout.tabY() - 4;
		int clipW = layout.toolbarContentWidth();
		int clipH = TAB_HEIGHT + 8;
		float progress = toolbarAnimationProgress();

		graphics.enableScissor(clipX, clipY, clipX + clipW, clipY + clipH);
		if (toolbarAnimating()) {
			int direction = toolbarAnimationTo > toolbarAnimationFrom ? 1 : -1;
			int fromOffset = Math.round(-direction * clipW * progress);
			int toOffset = fromOffset + direction * clipW;
			drawToolbarPage(graphics, layout, ToolbarPage.values()[toolbarAnimationFrom], fromOffset, mouseX, mouseY, theme, false);
			drawToolbarPage(graphics, layout, ToolbarPage.values()[toolbarAnimationTo], toOffset, mouseX, mouseY, theme, false);
		} else {
			drawToolbarPage(graphics, layout, ToolbarPage.values()[toolbarPageIndex], 0, mouseX, mouseY, theme, true);
		}
		graphics.disableScissor();

		drawToolbarArrow(graphics, layout.toolbarLeftArrowX(), layout.tabY(), "‹",
				toolbarPageIndex > 0 && !toolbarAnimating(), mouseX, mouseY, theme);
		drawToolbarArrow(graphics, layout.toolbarRightArrowX(), layout.tabY(), "›",
				toolbarPageIndex < ToolbarPage.values().length - 1 && !toolbarAnimating(), mouseX, mouseY, theme);
	}

	/**
	 * offsetX shifts every button; an entry is active when its page is the current page, and hover
	 * applies only when interactive is true, so sliding pages never highlight.
	 */
	private void drawToolbarPage(GuiGraphicsExtractor graphics, Layout layout, ToolbarPage page, int offsetX,
			int mouseX, int mouseY, MenuTheme theme, boolean interactive) {
		ToolbarEntry[] entries = page.entries();
		int[] widths = toolbarButtonWidths(layout, entries);
		int x = toolbarButtonsStartX(layout, widths) + offsetX;

		for (int i = 0; i < entries.length; i++) {
			int w = widths[i];
			ToolbarEntry entry = entries[i];
			boolean active = entry.page() != null && entry.page() == currentPage;
			boolean hovered = interactive && inside(mouseX, mouseY, x, layout.tabY(), w, TAB_HEIGHT);
			drawToolbarButton(graphics, x, layout.tabY(), w, entry.label(), active, hovered, theme);
			x += w + TOOLBAR_GAP;
		}
	}

	/**
	 * The active button gets a warm border and a 2-pixel underline inset 8 pixels from each side.
	 */
	private void drawToolbarButton(GuiGraphicsExtractor graphics, int x, int y, int w, String label, boolean active,
			boolean hovered, MenuTheme theme) {
		int fill = active ? 0xEE263246 : hovered ? 0xCC202A3C : 0xAA111722;
		int border = active ? theme.warmAccent() : hovered ? theme.text() : theme.accent();
		graphics.fill(x + 2, y + 3, x + w + 2, y + TAB_HEIGHT + 3, 0x55000000);
		graphics.fill(x, y, x + w, y + TAB_HEIGHT, fill);
		graphics.outline(x, y, w, TAB_HEIGHT, border);
		if (active) {
			graphics.fill(x + 8, y + TAB_HEIGHT - 3, x + w - 8, y + TAB_HEIGHT - 1, theme.warmAccent());
		}
		drawCenteredText(graphics, trim(label, w - 12), x + w / 2, y + 8, active ? 0xFFFFFFFF : theme.text());
	}

	private void drawToolbarArrow(GuiGraphicsExtractor graphics, int x, int y, String label, boolean enabled,
			int mouseX, int mouseY, MenuTheme theme) {
		boolean hovered = enabled && inside(mouseX, mouseY, x, y, TOOLBAR_ARROW_WIDTH, TAB_HEIGHT);
		int fill = enabled ? (hovered ? 0xCC202A3C : 0xAA111722) : 0x55111722;
		int border = enabled ? (hovered ? theme.text() : theme.accent()) : 0x554B5875;
		int textColor = enabled ? 0xFFFFFFFF : 0xFF566176;
		graphics.fill(x + 2, y + 3, x + TOOLBAR_ARROW_WIDTH + 2, y + TAB_HEIGHT + 3, 0x44000000);
		graphics.fill(x, y, x + TOOLBAR_ARROW_WIDTH, y + TAB_HEIGHT, fill);
		graphics.outline(x, y, TOOLBAR_ARROW_WIDTH, TAB_HEIGHT, border);
		drawCenteredText(graphics, label, x + TOOLBAR_ARROW_WIDTH / 2, y + 8, textColor);
	}

	/**
	 * Each width is the label width plus 18, at least 58. If the total with gaps exceeds
	 * toolbarContentWidth, the overflow is split evenly and rounded up: widths 120, 110 and 100
	 * with 12 pixels of gaps against 306 give overflow 36 and reduce 12, leaving 108, 98 and 88,
	 * which fit exactly. The 50-pixel floor can keep the row wider than the area.
	 */
	private int[] toolbarButtonWidths(Layout layout, ToolbarEntry[] entries) {
		int[] widths = new int[entries.length];
		int total = 0;
		for (int i = 0; i < entries.length; i++) {
			widths[i] = Math.max(58, this.font.width(entries[i].label()) + 18);
			total += widths[i];
		}

		int spacing = TOOLBAR_GAP * Math.max(0, entries.length - 1);
		int overflow = total + spacing - layout.toolbarContentWidth();
		if (overflow > 0) {
			int reduce = (int) Math.ceil((double) overflow / entries.length);
			for (int i = 0; i < widths.length; i++) {
				widths[i] = Math.max(50, widths[i] - reduce);
			}
		}
		return widths;
	}

	/**
	 * Centers the row in the content area; a row wider than the area starts at its left edge
	 * rather than at a negative offset.
	 */
	private int toolbarButtonsStartX(Layout layout, int[] widths) {
		int total = TOOLBAR_GAP * Math.max(0, widths.length - 1);
		for (int width : widths) {
			total += width;
		}
		return layout.toolbarContentX() + Math.max(0, (layout.toolbarContentWidth() - total) / 2);
	}

	/**
	 * Sidebar buttons highlight their fill, border and text on hover; labels are trimmed to the
	 * button width minus 14.
	 */
	private void drawSidebarButton(GuiGraphicsExtractor graphics, int x, int y, int buttonWidth, String label, int mouseX, int mouseY, MenuTheme theme) {
		boolean hovered = inside(mouseX, mouseY, x, y, buttonWidth, SIDEBAR_BUTTON_HEIGHT);
		graphics.fill(x + 2, y + 3, x + buttonWidth + 2, y + SIDEBAR_BUTTON_HEIGHT + 3, 0x66000000);
		graphics.fill(x, y, x + buttonWidth, y + SIDEBAR_BUTTON_HEIGHT, hovered ? 0xEE263246 : 0xCC171C29);
		graphics.outline(x, y, buttonWidth, SIDEBAR_BUTTON_HEIGHT, hovered ? theme.text() : 0x884B5875);
		drawCenteredText(graphics, trim(label, buttonWidth - 14), x + buttonWidth / 2, y + 8, hovered ? 0xFFFFFFFF : theme.text());
	}

	/**
	 * Applies the menu font preference to all text on this screen: SHADOW uses the font's shadow,
	 * BOLD draws the text twice one pixel apart, and any other value draws it plain.
	 */
	private void drawText(GuiGraphicsExtractor graphics, String text, int x, int y, int color) {
		switch (EmoteSelectPreferences.menuFont()) {
			case SHADOW -> graphics.text(this.font, text, x, y, color, true);
			case BOLD -> {
				graphics.text(this.font, text, x, y, color);
				graphics.text(this.font, text, x + 1, y, color);
			}
			default -> graphics.text(this.font, text, x, y, color);
		}
	}

	/**
	 * Centers by subtracting half the plain text width, so BOLD text extends one pixel further
	 * right.
	 */
	private void drawCenteredText(GuiGraphicsExtractor graphics, String text, int x, int y, int color) {
		drawText(graphics, text, x - this.font.width(text) / 2, y, color);
	}

	/**
	 * Returns the text unchanged when it fits; otherwise it keeps the longest prefix that fits in
	 * maxWidth minus the width of "..." and appends "...", so the result fits within maxWidth.
	 */
	private String trim(String text, int maxWidth) {
		if (this.font.width(text) <= maxWidth) {
			return text;
		}
		return this.font.plainSubstrByWidth(text, maxWidth - this.font.width("...")) + "...";
	}

	/**
	 * Sizes the panel to the screen minus margins, within the minimum and maximum bounds, and
	 * centers it: on a 480 by 270 screen the width is min(max(430, 446), 520) = 446 and the height
	 * max(244, 242) = 244, placed at x = 17 and y = max(8, 13) = 13. On a screen narrower than
	 * 430, x becomes negative.
	 */
	private Layout layout() {
		int panelWidth = Math.min(Math.max(MIN_WIDTH, this.width - 34), 520);
		int panelHeight = Math.min(Math.max(MIN_HEIGHT, this.height - 28), 302);
		int x = (this.width - panelWidth) / 2;
		int y = Math.max(8, (this.height - panelHeight) / 2);
		return new Layout(x, y, panelWidth, panelHeight);
	}

	/**
	 * Half-open test: the left and top edges count as inside and the right and bottom edges do
	 * not, so adjacent rectangles never both match one point.
	 */
	private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
		return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
	}

	/**
	 * All panel geometry derives from these four values, so draw and click code stay aligned by
	 * calling the same accessors. With a 520-wide panel: mainX = x + 128, toolbarX = x + 140,
	 * toolbarWidth = 366, the right arrow at x + 482, and the button area starting at x + 170 and
	 * 306 wide.
	 */
	private record Layout(int x, int y, int width, int height) {
		int mainX() {
			return x + SIDEBAR_WIDTH + 2;
		}

		int sidebarButtonX() {
			return x + 10;
		}

		int sidebarButtonY(int index) {
			return y + 50 + index * 31;
		}

		int sidebarButtonWidth() {
			return SIDEBAR_WIDTH - 20;
		}

		int tabY() {
			return y + 12;
		}

		int tabWidth() {
			return Math.max(76, (width - SIDEBAR_WIDTH - 38) / 3);
		}

		int tabX(int index) {
			return mainX() + 12 + index * (tabWidth() + TOOLBAR_GAP);
		}

		int toolbarX() {
			return mainX() + 12;
		}

		int toolbarWidth() {
			return x + width - toolbarX() - 14;
		}

		int toolbarLeftArrowX() {
			return toolbarX();
		}

		int toolbarRightArrowX() {
			return toolbarX() + toolbarWidth() - TOOLBAR_ARROW_WIDTH;
		}

		int toolbarContentX() {
			return toolbarLeftArrowX() + TOOLBAR_ARROW_WIDTH + TOOLBAR_GAP;
		}

		int toolbarContentWidth() {
			return Math.max(80, toolbarRightArrowX() - TOOLBAR_GAP - toolbarContentX());
		}

		/**
		 * The content area starts 14 pixels past mainX and 60 below the panel top, with 14-pixel
		 * margins on the right and bottom; a 520 by 302 panel gives 364 by 228.
		 */
		Content content() {
			int contentX = mainX() + 14;
			int contentY = y + 60;
			return new Content(contentX, contentY, x + width - contentX - 14, y + height - contentY - 14);
		}
	}

	private record Content(int x, int y, int width, int height) {
	}

	/**
	 * Arrows sit 12 pixels inside each side of the area. With outside actions, the counter goes at
	 * actionY + 47, 7 pixels below the 40-pixel block of action rows; otherwise it sits 8 pixels
	 * below the card.
	 */
	private record SkinCardLayout(int areaX, int areaY, int areaW, int areaH, int cardX, int cardY, int cardW,
			int cardH, int arrowY, boolean outsideActions) {
		int leftArrowX() {
			return areaX + 12;
		}

		int rightArrowX() {
			return areaX + areaW - 30;
		}

		int actionY() {
			return cardY + cardH + 6;
		}

		int counterY() {
			return outsideActions ? actionY() + 47 : cardY + cardH + 8;
		}
	}

	/**
	 * label() and placeholder() translate their keys on every call rather than storing text.
	 * sidebarPages fixes the order of the sidebar buttons, and drawSidebar and mouseClicked both
	 * index into that same order.
	 */
	private enum Page {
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

		Page(String labelKey, String placeholderKey) {
			this.labelKey = labelKey;
			this.placeholderKey = placeholderKey;
		}

		String label() {
			return ClientTranslations.get(this.labelKey);
		}

		String placeholder() {
			return this.placeholderKey.isEmpty() ? "" : ClientTranslations.get(this.placeholderKey);
		}

		static Page[] sidebarPages() {
			return new Page[] { COSMETICS, FRIENDS, MODS, VISUAL, WAYPOINTS, DISCORD };
		}

		static Page[] topPages() {
			return new Page[] { SKINS, CROSSHAIR, GALLERY };
		}
	}

	/**
	 * The toolbar's three pages, in slide order, each with its entries from left to right.
	 */
	private enum ToolbarPage {
		MAIN(new ToolbarEntry("hub.skins", Page.SKINS), new ToolbarEntry("hub.crosshair", Page.CROSSHAIR), new ToolbarEntry("hub.gallery", Page.GALLERY)),
		PACKS(new ToolbarEntry("hub.resource_pack", Page.RESOURCE_PACK), new ToolbarEntry("hub.data_packs", Page.DATA_PACKS), new ToolbarEntry("hub.shader", Page.SHADER)),
		EXTRA(new ToolbarEntry("hub.suggestions", Page.SUGGESTIONS), new ToolbarEntry("hub.fps", Page.FPS), new ToolbarEntry("hub.games", Page.GAMES));

		/**
		 * entries() returns this array itself, not a copy; the callers in this screen only read
		 * it.
		 */
		private final ToolbarEntry[] entries;

		ToolbarPage(ToolbarEntry... entries) {
			this.entries = entries;
		}

		ToolbarEntry[] entries() {
			return this.entries;
		}
	}

	/**
	 * A null page marks an entry that changes nothing when clicked and is never drawn as active;
	 * every entry defined in ToolbarPage has a page.
	 */
	private record ToolbarEntry(String labelKey, Page page) {
		String label() {
			return ClientTranslations.get(this.labelKey);
		}
	}

	/**
	 * Declaration order sets both the tab order on screen and the positions handleSkinsClick
	 * tests, since both iterate values().
	 */
	private enum SkinTab {
		MY_SKINS("hub.skins.my_skins"),
		BROWSE("hub.skins.browse"),
		PLAYER("hub.skins.player"),
		IMPORT("hub.skins.import"),
		FAVORITES("hub.skins.favorites");

		private final String labelKey;

		SkinTab(String labelKey) {
			this.labelKey = labelKey;
		}

		String label() {
			return ClientTranslations.get(this.labelKey);
		}
	}
}
