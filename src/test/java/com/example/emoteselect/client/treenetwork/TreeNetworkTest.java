/*
 * Walks the Tree Network through one shared session in the order fixed by the Order annotations.
 * The steps cover joining and fetched appearances, the suggestions page, remote broadcasts, local
 * broadcasts and persistence, a rejoin, a player-list resync, a failed persist, reconnecting and
 * initializing again. All state is static. start seeds the services with Steve's appearance and
 * three suggestions, writes a config pointing at them and boots Alex. Test 3 then opens the raw
 * WebSocket peer and sets the topic that later steps reuse. Later steps rely on earlier ones, for
 * instance the halo Alex picks in test 4 and the services test 7 stops and test 8 restarts.
 */
package com.example.emoteselect.client.treenetwork;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.emoteselect.EmoteType;
import com.example.emoteselect.client.ClientEmoteState;
import com.example.emoteselect.client.EmoteSelectHubScreen;
import com.example.emoteselect.client.EmoteSelectPreferences;
import com.example.emoteselect.client.EmoteSelectScreen;
import com.example.emoteselect.client.treenetwork.context.TreeServerContextResolver;
import com.example.emoteselect.client.treenetwork.realtime.TreeRealtimeStatus;
import com.example.standin.services.ServicesMain;

import java.awt.image.BufferedImage;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import io.javalin.Javalin;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.main.Main;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.RemotePlayer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * One client (Alex) with Steve present, against the services stand-in; a raw WebSocket peer plays
 * the other client. The network is one per process, so the steps run in order.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TreeNetworkTest {
    private static final UUID ALEX = UUID.fromString("36532b5e-c442-3dbb-a24c-c7e55d0f979a");
    private static final UUID STEVE = UUID.fromString("5627dd98-e6be-3c21-b8a8-e92344183641");
    /**
     * One HTTP client serves the seeding requests, the WebSocket peer and the later checks.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    @TempDir
    static Path dir;
    private static Javalin services;
    private static String base;
    private static String token;
    private static Minecraft client;
    /**
     * Every text message the peer receives, parsed, in arrival order. Steps that read broadcasts
     * clear it first so that older frames cannot answer.
     */
    private static final BlockingQueue<JsonObject> peerFrames = new LinkedBlockingQueue<>();
    private static WebSocket peer;
    /**
     * Set in test 3 from the client's server context. send needs it, so later steps depend on test
     * 3 having run.
     */
    private static String topic;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the services pick a free port. base keeps that port, and test 8 restarts on
        // it.
        services = ServicesMain.start(dir.resolve("services"), 0, "testkey");
        base = "http://127.0.0.1:" + services.port();
        // Signup runs while token is still null, so it goes without an Authorization header. Every
        // later request carries this token.
        token = JsonParser.parseString(request("POST", "/auth/v1/signup", "{}")).getAsJsonObject().get("access_token").getAsString();
        // Upserts Steve's appearance, keyed by minecraft_uuid, so the client has wings and a flame
        // aura to fetch for him.
        request("POST", "/rest/v1/appearances?on_conflict=minecraft_uuid",
            "{\"minecraft_uuid\":\"" + STEVE + "\",\"cosmetics\":[\"wings\"],\"aura\":\"flame_aura\"}");
        // The seed data makes each order distinct. Newest first gives Night mode (day 05), Crash
        // (03), Pets (01). Highest score first gives Crash (9), Pets (3), Night mode (1). Only
        // Pets and Night mode are in_review, so a status filter drops Crash.
        request("POST", "/rest/v1/suggestions", "[" + suggestion(1, "in_review", "Pets", 3, "01") + "," + suggestion(2, "pending", "Crash", 9, "03")
            + "," + suggestion(3, "in_review", "Night mode", 1, "05") + "]");
        Path config = dir.resolve("game/config/tree_network.json");
        Files.createDirectories(config.getParent());
        // The config must exist before boot and point at these services with the key they started
        // with.
        Files.writeString(config, "{\"supabaseUrl\":\"" + base + "\",\"publishableKey\":\"testkey\"}");
        // --players places Steve in the level beside Alex.
        client = Main.boot("--gameDir", dir.resolve("game").toString(), "--username", "Alex", "--uuid", ALEX.toString(),
            "--server", "play.example.net", "--players", "Steve=" + STEVE);
    }

    @AfterAll
    static void stop() {
        services.stop();
    }

    @Test
    @Order(1)
    void readyJoinsTheServersChannelAndAppliesTheFetchedAppearancesThatTheFriendsScreenShows() throws Exception {
        until(() -> TreeNetworkManager.instance().realtimeStatus() == TreeRealtimeStatus.JOINED);
        assertEquals(TreeNetworkStatus.READY, TreeNetworkManager.instance().status());
        // Steve's seeded wings and flame aura must reach his entity id through the fetched
        // appearances.
        int steve = player(STEVE).getId();
        until(() -> ClientEmoteState.getCosmetic(steve, EmoteType.WINGS, 0L) != null);
        assertTrue(ClientEmoteState.getCosmetic(steve, EmoteType.FLAME_AURA, 0L) != null);

        // Until the peer tracks Steve in test 3, presence counts only Alex.
        until(() -> TreeNetworkManager.instance().presenceCount() == 1);
        client.gui.setScreen(new EmoteSelectScreen(EmoteSelectScreen.Category.FRIENDS));
        assertTrue(shows("Wings, Flame aura", 120, 34, 0xFF9AA8C7));
        assertTrue(shows("Tree Network: READY, 1 present", 20, 330, EmoteSelectPreferences.menuTheme().text()));
    }

    @Test
    @Order(2)
    void suggestionsPageOrdersAndFiltersTheBackendsRowsAndCreateShowsTheConnectedStatus() throws Exception {
        client.gui.setScreen(new EmoteSelectHubScreen());
        // Two clicks on the toolbar arrow, with 400 ms pauses, slide it to its third page, as
        // TestClient.pickPage does.
        for (int i = 0; i < 2; i++) {
            client.click(554, 53);
            Main.run(client, 400);
        }
        client.click(319, 53);
        // The rows come from the backend, so the first check waits. Later checks find each row 60
        // pixels below the one before.
        until(() -> shows("Night mode", 260, 176, -1));
        assertTrue(shows("Crash", 260, 236, -1));
        client.click(308, 130);
        assertTrue(shows("Crash", 260, 176, -1) && shows("Pets", 260, 236, -1));
        client.click(383, 130);
        assertTrue(shows("Night mode", 260, 176, -1) && shows("Pets", 260, 236, -1));
        client.click(503, 106);
        assertTrue(shows("Connected to the Tree Network", 216, 287, 0xFF9AA8C7));
    }

    @Test
    @Order(3)
    void remoteAppearancesAndEmotesAreAppliedWithinTheProtocolLimits() throws Exception {
        // The peer must use the same topic the client joined, built from its resolved server
        // context hash.
        topic = "realtime:tree:" + TreeServerContextResolver.resolve(client).hash();
        // The socket URL is base with its http scheme turned into ws.
        peer = HTTP.newWebSocketBuilder().buildAsync(URI.create(base.replace("http", "ws")
            + "/realtime/v1/websocket?apikey=testkey&vsn=1.0.0"), new Peer()).join();
        // Joining with Steve's UUID as presence key, then tracking, brings the client's count to
        // two.
        send("phx_join", "{\"config\":{\"presence\":{\"key\":\"" + STEVE + "\"}}}");
        send("presence", "{\"type\":\"presence\",\"event\":\"track\",\"payload\":{\"name\":\"Steve\"}}");
        until(() -> TreeNetworkManager.instance().presenceCount() == 2);

        int steve = player(STEVE).getId();
        // An aura of 97 characters goes out before the emote on the same socket. Wings is still
        // present once the emote shows, so this update with its empty list was not applied.
        broadcast("appearance_update", "{\"minecraft_uuid\":\"" + STEVE + "\",\"cosmetics\":[],\"aura\":\"" + "x".repeat(97) + "\"}");
        broadcast("emote_start", "{\"minecraft_uuid\":\"" + STEVE + "\",\"emote_id\":\"wave\"}");
        until(() -> ClientEmoteState.getEmote(steve, client.level.getGameTime()) != null);
        assertEquals(EmoteType.WAVE, ClientEmoteState.getEmote(steve, client.level.getGameTime()).type());
        assertTrue(ClientEmoteState.getCosmetic(steve, EmoteType.WINGS, 0L) != null);

        StringBuilder cosmetics = new StringBuilder("\"" + "x".repeat(97) + "\"");
        for (int i = 0; i < 30; i++) {
            cosmetics.append(",\"halo\"");
        }
        // 31 entries: one 97-character name and 30 halos.
        broadcast("appearance_update", "{\"minecraft_uuid\":\"" + STEVE + "\",\"cosmetics\":[" + cosmetics + "],\"aura\":\"\"}");
        until(() -> ClientEmoteState.getCosmetic(steve, EmoteType.HALO, 0L) != null);
        // This update replaces the earlier cosmetics, so Wings is gone.
        assertNull(ClientEmoteState.getCosmetic(steve, EmoteType.WINGS, 0L));
        List<String> cached = TreeNetworkManager.instance().appearance(STEVE).cosmetics();
        // Of the 31 entries, the overlong name is not kept and the rest are cut to 24, every one
        // of them halo.
        assertEquals(24, cached.size());
        assertEquals(List.of("halo"), cached.stream().distinct().toList());
    }

    @Test
    @Order(4)
    void localCosmeticsAreBroadcastAndPersistedAndLocalEmotesBroadcast() throws Exception {
        // Drops frames left from test 3, so only this step's broadcasts answer.
        peerFrames.clear();
        client.gui.setScreen(new EmoteSelectScreen(EmoteSelectScreen.Category.EMOTES));
        client.click(317, 67);
        client.click(181, 43);
        JsonObject emote = nextBroadcast("emote_start");
        assertEquals("wave", emote.get("emote_id").getAsString());
        client.tick();
        JsonObject appearance = nextBroadcast("appearance_update");
        // Alex's cosmetics list is now only halo.
        assertEquals("[\"halo\"]", appearance.get("cosmetics").toString());
        // The same appearance must also be stored in the backend, read back over REST by Alex's
        // UUID.
        until(() -> request("GET", "/rest/v1/appearances?minecraft_uuid=eq." + ALEX, null).contains("halo"));
    }

    @Test
    @Order(5)
    void aNewcomersAppearanceReachesThoseAlreadyOnTheChannelOnceJoined() throws Exception {
        // Shutting down and initializing again makes the client rejoin while the peer stays on the
        // channel.
        TreeNetworkManager.instance().shutdown();
        peerFrames.clear();
        TreeNetworkManager.instance().initializeAsync();
        until(() -> TreeNetworkManager.instance().realtimeStatus() == TreeRealtimeStatus.JOINED);
        // On joining, the client broadcasts its appearance, so the peer already on the channel
        // receives Alex's halo.
        assertEquals("[\"halo\"]", nextBroadcast("appearance_update").get("cosmetics").toString());
    }

    @Test
    @Order(6)
    void aPlayerListChangeResyncs() throws Exception {
        // A random id has no appearance until this upsert, so only a new fetch can bring the
        // rainbow nametag.
        UUID ash = UUID.randomUUID();
        request("POST", "/rest/v1/appearances?on_conflict=minecraft_uuid",
            "{\"minecraft_uuid\":\"" + ash + "\",\"cosmetics\":[],\"nametag\":\"rainbow_nametag\"}");
        RemotePlayer player = new RemotePlayer(new GameProfile(ash, "Ash"));
        // Adding a player changes the level's player list. The wait passes once a resync has
        // fetched Ash's nametag.
        client.level.players().add(player);
        until(() -> ClientEmoteState.getCosmetic(player.getId(), EmoteType.RAINBOW_NAMETAG, 0L) != null);
    }

    @Test
    @Order(7)
    void aFailedPersistSetsOffline() throws Exception {
        // With the services down, repeating test 4's first click leads to a persist that cannot
        // connect.
        services.stop();
        client.click(317, 67);
        until(() -> TreeNetworkManager.instance().status() == TreeNetworkStatus.OFFLINE);
        // The connection failure must reach lastError, which also serves as the assertion's
        // message.
        assertTrue(TreeNetworkManager.instance().lastError().contains("ConnectException"), TreeNetworkManager.instance().lastError());
    }

    @Test
    @Order(8)
    void theChannelReconnectsWithBackOffAndJoinsAgain() throws Exception {
        // The services are still down from test 7, so the channel keeps retrying.
        until(() -> TreeNetworkManager.instance().reconnectAttempts() >= 1);
        assertEquals(TreeRealtimeStatus.RECONNECTING, TreeNetworkManager.instance().realtimeStatus());
        services = ServicesMain.start(dir.resolve("services"), Integer.parseInt(base.substring(base.lastIndexOf(':') + 1)), "testkey");
        until(() -> TreeNetworkManager.instance().realtimeStatus() == TreeRealtimeStatus.JOINED);
        // A successful join brings the attempt count back to zero.
        assertEquals(0, TreeNetworkManager.instance().reconnectAttempts());
    }

    @Test
    @Order(9)
    void initializingAgainWhileOfflineJoinsTheChannelAgain() throws Exception {
        TreeNetworkManager.instance().initializeAsync();
        until(() -> TreeNetworkManager.instance().realtimeStatus() == TreeRealtimeStatus.JOINED);
    }

    /**
     * Throws NoSuchElementException if no player in the level has the UUID.
     */
    private static AbstractClientPlayer player(UUID uuid) {
        return client.level.players().stream().filter(p -> p.getUUID().equals(uuid)).findFirst().orElseThrow();
    }

    /**
     * Whether the open screen shows the text there: each pixel that the text alone covers fully has
     * its color.
     */
    private static boolean shows(String text, int x, int y, int color) {
        BufferedImage frame = client.renderFrame();
        BufferedImage alone = new BufferedImage(frame.getWidth(), frame.getHeight(), BufferedImage.TYPE_INT_ARGB);
        // Draws the text alone on a blank image of the frame's size and GUI scale, so its pixels
        // line up with the frame.
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(alone, Minecraft.GUI_SCALE);
        graphics.text(client.font, text, x, y, color);
        graphics.dispose();
        int covered = 0;
        for (int py = 0; py < frame.getHeight(); py++) {
            for (int px = 0; px < frame.getWidth(); px++) {
                // A pixel that the lone text paints in the colour but the frame lacks means the
                // text is not shown there.
                if (alone.getRGB(px, py) == color && frame.getRGB(px, py) != color) {
                    return false;
                }
                covered += alone.getRGB(px, py) == color ? 1 : 0;
            }
        }
        // Requiring at least one covered pixel stops text that covers nothing, such as text placed
        // off the image, from passing.
        return covered > 0;
    }

    /**
     * Builds one suggestion row. id goes out as a JSON string, and day fills the day of month of
     * created_at.
     */
    private static String suggestion(int id, String status, String title, int score, String day) {
        return "{\"id\":\"" + id + "\",\"type\":\"idea\",\"status\":\"" + status + "\",\"title\":\"" + title
            + "\",\"author_name\":\"Steve\",\"score\":" + score + ",\"comment_count\":0,\"created_at\":\"2026-12-" + day + "T10:00:00Z\"}";
    }

    private static JsonObject nextBroadcast(String event) throws InterruptedException {
        // Waits up to 10 s for each frame, skipping join replies, presence frames and other
        // events. It returns the first broadcast of the wanted event.
        for (JsonObject frame; (frame = peerFrames.poll(10, TimeUnit.SECONDS)) != null; ) {
            if ("broadcast".equals(frame.get("event").getAsString())
                && event.equals(frame.getAsJsonObject("payload").get("event").getAsString())) {
                // The event's own payload sits inside the broadcast frame's payload.
                return frame.getAsJsonObject("payload").getAsJsonObject("payload");
            }
        }
        throw new AssertionError("no " + event);
    }

    private static void broadcast(String event, String payload) {
        send("broadcast", "{\"type\":\"broadcast\",\"event\":\"" + event + "\",\"payload\":" + payload + "}");
    }

    /**
     * Serialized because Java's WebSocket refuses a sendText while an earlier one is still
     * pending. join waits for each send to finish.
     */
    private static synchronized void send(String event, String payload) {
        peer.sendText("{\"topic\":\"" + topic + "\",\"event\":\"" + event + "\",\"payload\":" + payload + ",\"ref\":\"p\"}", true).join();
    }

    private static String request(String method, String path, String body) {
        // The merge-duplicates preference makes the on_conflict POSTs upsert rather than fail on
        // an existing row.
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(base + path)).header("apikey", "testkey")
            .header("Content-Type", "application/json").header("Prefer", "resolution=merge-duplicates");
        if (token != null) {
            builder.header("Authorization", "Bearer " + token);
        }
        builder.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        // Blocks for the body. The status code is not checked.
        return HTTP.sendAsync(builder.build(), HttpResponse.BodyHandlers.ofString()).join().body();
    }

    private static void until(BooleanSupplier condition) throws InterruptedException {
        // Allows 20 s and ticks without drawing, unlike TestClient.until. A timeout reports the
        // manager's last error.
        long end = System.currentTimeMillis() + 20_000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached; last error: " + TreeNetworkManager.instance().lastError());
            }
            client.tick();
            Thread.sleep(20L);
        }
    }

    private static final class Peer implements WebSocket.Listener {
        private final StringBuilder text = new StringBuilder();

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            // A message can arrive in parts. They are joined until last is set, then parsed as one
            // JSON object.
            this.text.append(data);
            if (last) {
                peerFrames.add(JsonParser.parseString(this.text.toString()).getAsJsonObject());
                this.text.setLength(0);
            }
            // Asks for the next message, since the socket delivers one more message only after
            // each request.
            webSocket.request(1);
            return null;
        }
    }
}
