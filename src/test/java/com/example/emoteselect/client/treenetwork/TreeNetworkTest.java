package com.example.emoteselect.client.treenetwork;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.emoteselect.EmoteType;
import com.example.emoteselect.client.ClientEmoteState;
import com.example.emoteselect.client.EmoteSelectScreen;
import com.example.emoteselect.client.TreeSuggestion;
import com.example.emoteselect.client.treenetwork.context.TreeServerContextResolver;
import com.example.emoteselect.client.treenetwork.realtime.TreeRealtimeStatus;
import com.example.emoteselect.client.treenetwork.suggestions.RemoteTreeSuggestionService;
import com.example.standin.services.ServicesMain;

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
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    @TempDir
    static Path dir;
    private static Javalin services;
    private static String base;
    private static String token;
    private static Minecraft client;
    private static final BlockingQueue<JsonObject> peerFrames = new LinkedBlockingQueue<>();
    private static WebSocket peer;
    private static String topic;

    @BeforeAll
    static void start() throws Exception {
        services = ServicesMain.start(dir.resolve("services"), 0, "testkey");
        base = "http://127.0.0.1:" + services.port();
        token = JsonParser.parseString(request("POST", "/auth/v1/signup", "{}")).getAsJsonObject().get("access_token").getAsString();
        request("POST", "/rest/v1/appearances?on_conflict=minecraft_uuid",
            "{\"minecraft_uuid\":\"" + STEVE + "\",\"cosmetics\":[\"wings\"],\"aura\":\"flame_aura\"}");
        request("POST", "/rest/v1/suggestions", "[{\"id\":\"1\",\"type\":\"bug\",\"status\":\"in_review\",\"title\":\"Fix\","
            + "\"author_name\":\"Steve\",\"score\":2,\"comment_count\":0,\"created_at\":\"2026-12-01T10:00:00Z\"}]");
        Path config = dir.resolve("game/config/tree_network.json");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "{\"supabaseUrl\":\"" + base + "\",\"publishableKey\":\"testkey\"}");
        client = Main.boot("--gameDir", dir.resolve("game").toString(), "--username", "Alex", "--uuid", ALEX.toString(),
            "--server", "play.example.net", "--players", "Steve=" + STEVE);
    }

    @AfterAll
    static void stop() {
        services.stop();
    }

    @Test
    @Order(1)
    void readyJoinsTheServersChannelAndAppliesTheFetchedAppearances() throws Exception {
        until(() -> TreeNetworkManager.instance().realtimeStatus() == TreeRealtimeStatus.JOINED);
        assertEquals(TreeNetworkStatus.READY, TreeNetworkManager.instance().status());
        int steve = player(STEVE).getId();
        until(() -> ClientEmoteState.getCosmetic(steve, EmoteType.WINGS, 0L) != null);
        assertTrue(ClientEmoteState.getCosmetic(steve, EmoteType.FLAME_AURA, 0L) != null);

        RemoteTreeSuggestionService suggestions = new RemoteTreeSuggestionService();
        until(() -> !suggestions.suggestions().isEmpty());
        TreeSuggestion suggestion = suggestions.suggestions().get(0);
        assertEquals(TreeSuggestion.Status.IN_REVIEW, suggestion.status());
        assertEquals(TreeSuggestion.Type.BUG, suggestion.type());
    }

    @Test
    @Order(2)
    void remoteAppearancesAndEmotesAreAppliedWithinTheProtocolLimits() throws Exception {
        topic = "realtime:tree:" + TreeServerContextResolver.resolve(client).hash();
        peer = HTTP.newWebSocketBuilder().buildAsync(URI.create(base.replace("http", "ws")
            + "/realtime/v1/websocket?apikey=testkey&vsn=1.0.0"), new Peer()).join();
        send("phx_join", "{\"config\":{\"presence\":{\"key\":\"" + STEVE + "\"}}}");
        send("presence", "{\"type\":\"presence\",\"event\":\"track\",\"payload\":{\"name\":\"Steve\"}}");
        until(() -> TreeNetworkManager.instance().presenceCount() == 2);

        StringBuilder cosmetics = new StringBuilder("\"" + "x".repeat(97) + "\"");
        for (int i = 0; i < 30; i++) {
            cosmetics.append(",\"halo\"");
        }
        broadcast("appearance_update", "{\"minecraft_uuid\":\"" + STEVE + "\",\"cosmetics\":[" + cosmetics + "],\"aura\":\"\"}");
        int steve = player(STEVE).getId();
        until(() -> ClientEmoteState.getCosmetic(steve, EmoteType.HALO, 0L) != null);
        assertNull(ClientEmoteState.getCosmetic(steve, EmoteType.WINGS, 0L));
        List<String> cached = TreeNetworkManager.instance().appearance(STEVE).cosmetics();
        assertEquals(24, cached.size());
        assertEquals(List.of("halo"), cached.stream().distinct().toList());

        broadcast("emote_start", "{\"minecraft_uuid\":\"" + STEVE + "\",\"emote_id\":\"" + "w".repeat(97) + "\"}");
        broadcast("emote_start", "{\"minecraft_uuid\":\"" + STEVE + "\",\"emote_id\":\"wave\"}");
        until(() -> ClientEmoteState.getEmote(steve, client.level.getGameTime()) != null);
        assertEquals(EmoteType.WAVE, ClientEmoteState.getEmote(steve, client.level.getGameTime()).type());
    }

    @Test
    @Order(3)
    void localCosmeticsAreBroadcastAndPersistedAndLocalEmotesBroadcast() throws Exception {
        peerFrames.clear();
        client.gui.setScreen(new EmoteSelectScreen(EmoteSelectScreen.Category.EMOTES));
        client.click(317, 67);
        client.click(181, 43);
        JsonObject emote = nextBroadcast("emote_start");
        assertEquals("wave", emote.get("emote_id").getAsString());
        client.tick();
        JsonObject appearance = nextBroadcast("appearance_update");
        assertEquals("[\"halo\"]", appearance.get("cosmetics").toString());
        until(() -> request("GET", "/rest/v1/appearances?minecraft_uuid=eq." + ALEX, null).contains("halo"));
    }

    @Test
    @Order(4)
    void aPlayerListChangeResyncs() throws Exception {
        UUID ash = UUID.randomUUID();
        request("POST", "/rest/v1/appearances?on_conflict=minecraft_uuid",
            "{\"minecraft_uuid\":\"" + ash + "\",\"cosmetics\":[],\"nametag\":\"rainbow_nametag\"}");
        RemotePlayer player = new RemotePlayer(new GameProfile(ash, "Ash"));
        client.level.players().add(player);
        until(() -> ClientEmoteState.getCosmetic(player.getId(), EmoteType.RAINBOW_NAMETAG, 0L) != null);
    }

    @Test
    @Order(5)
    void aFailedPersistSetsOffline() throws Exception {
        services.stop();
        client.click(317, 67);
        until(() -> TreeNetworkManager.instance().status() == TreeNetworkStatus.OFFLINE);
        assertTrue(TreeNetworkManager.instance().lastError().contains("ConnectException"), TreeNetworkManager.instance().lastError());
    }

    @Test
    @Order(6)
    void theChannelReconnectsWithBackOffAndJoinsAgain() throws Exception {
        until(() -> TreeNetworkManager.instance().reconnectAttempts() >= 1);
        assertEquals(TreeRealtimeStatus.RECONNECTING, TreeNetworkManager.instance().realtimeStatus());
        services = ServicesMain.start(dir.resolve("services"), Integer.parseInt(base.substring(base.lastIndexOf(':') + 1)), "testkey");
        until(() -> TreeNetworkManager.instance().realtimeStatus() == TreeRealtimeStatus.JOINED);
        assertEquals(0, TreeNetworkManager.instance().reconnectAttempts());
    }

    private static AbstractClientPlayer player(UUID uuid) {
        return client.level.players().stream().filter(p -> p.getUUID().equals(uuid)).findFirst().orElseThrow();
    }

    private static JsonObject nextBroadcast(String event) throws InterruptedException {
        for (JsonObject frame; (frame = peerFrames.poll(10, TimeUnit.SECONDS)) != null; ) {
            if ("broadcast".equals(frame.get("event").getAsString())
                && event.equals(frame.getAsJsonObject("payload").get("event").getAsString())) {
                return frame.getAsJsonObject("payload").getAsJsonObject("payload");
            }
        }
        throw new AssertionError("no " + event);
    }

    private static void broadcast(String event, String payload) {
        send("broadcast", "{\"type\":\"broadcast\",\"event\":\"" + event + "\",\"payload\":" + payload + "}");
    }

    private static synchronized void send(String event, String payload) {
        peer.sendText("{\"topic\":\"" + topic + "\",\"event\":\"" + event + "\",\"payload\":" + payload + ",\"ref\":\"p\"}", true).join();
    }

    private static String request(String method, String path, String body) {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(base + path)).header("apikey", "testkey")
            .header("Content-Type", "application/json").header("Prefer", "resolution=merge-duplicates");
        if (token != null) {
            builder.header("Authorization", "Bearer " + token);
        }
        builder.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        return HTTP.sendAsync(builder.build(), HttpResponse.BodyHandlers.ofString()).join().body();
    }

    private static void until(BooleanSupplier condition) throws InterruptedException {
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
            this.text.append(data);
            if (last) {
                peerFrames.add(JsonParser.parseString(this.text.toString()).getAsJsonObject());
                this.text.setLength(0);
            }
            webSocket.request(1);
            return null;
        }
    }
}
