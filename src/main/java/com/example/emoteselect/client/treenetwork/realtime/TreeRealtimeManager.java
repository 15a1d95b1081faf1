/*
 * Keeps one WebSocket to the Realtime service and joins one channel per context on it. connect
 * stores the identity and context, then either opens the socket, whose completion joins, or joins
 * at once. The reply to that join, matched by joinRef, sets JOINED, tracks presence and resends
 * the stored appearance. broadcast sends only while JOINED, so anything published earlier is
 * dropped except the latest appearance. A lost socket goes to closed, which schedules reopen with
 * back-off while a context remains, and outgoing frames are chained on sending so that only one is
 * in flight.
 */
package com.example.emoteselect.client.treenetwork.realtime;

import com.example.emoteselect.client.treenetwork.TreeNetworkConfig;
import com.example.emoteselect.client.treenetwork.TreeNetworkManager;
import com.example.emoteselect.client.treenetwork.TreeNetworkProtocol;
import com.example.emoteselect.client.treenetwork.appearance.TreeAppearanceState;
import com.example.emoteselect.client.treenetwork.auth.TreeIdentity;
import com.example.emoteselect.client.treenetwork.context.TreeNetworkContext;
import com.example.emoteselect.client.treenetwork.emote.TreeEmoteEvent;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The context's channel on Supabase Realtime (Phoenix JSON frames over a WebSocket): join with
 * presence, broadcasts of appearances and emotes, heartbeat, and reconnect with back-off while a
 * context is joined.
 */
public final class TreeRealtimeManager {
    /**
     * Sets the interval between heartbeat frames and the delay before the first one.
     */
    private static final long HEARTBEAT_SECONDS = 25L;
    private static final long MAX_BACKOFF_SECONDS = 30L;

    private final TreeNetworkManager manager;
    private final TreeNetworkConfig config;
    private final HttpClient http = HttpClient.newHttpClient();
    /**
     * A daemon thread runs the heartbeats and reconnect timers and does not keep the JVM alive.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "tree-realtime");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Holds the presence keys of the joined channel. The set is concurrent because receive fills
     * it on the socket's callbacks while presenceCount reads it from callers.
     */
    private final Set<String> presence = ConcurrentHashMap.newKeySet();
    private final AtomicInteger refs = new AtomicInteger();
    /**
     * Collects text fragments until the last fragment of a message arrives.
     */
    private final StringBuilder partial = new StringBuilder();
    /**
     * Tail of the chain of pending sends; it is reset for each new socket.
     */
    private CompletableFuture<?> sending = CompletableFuture.completedFuture(null);
    private volatile WebSocket socket;
    private volatile TreeRealtimeStatus status = TreeRealtimeStatus.DISCONNECTED;
    private volatile TreeIdentity identity;
    private volatile TreeNetworkContext context;
    private volatile String topic;
    /**
     * Ref of the latest phx_join; only a phx_reply carrying this ref counts as the join answer.
     */
    private volatile String joinRef;
    private volatile String lastEvent = "";
    private volatile JsonObject localAppearance;
    /**
     * Counts failed attempts since the last confirmed join; it sets the back-off delay and whether
     * open reports RECONNECTING.
     */
    private volatile int reconnectAttempts;
    /**
     * Set while buildAsync runs, so a second open does not start another socket.
     */
    private volatile boolean opening;
    /**
     * Set only by shutdown; open and closed then do nothing further.
     */
    private volatile boolean stopped;
    private ScheduledFuture<?> heartbeat;

    public TreeRealtimeManager(TreeNetworkManager manager, TreeNetworkConfig config) {
        this.manager = manager;
        this.config = config;
    }

    /**
     * Joins the context's channel, opening the socket first when needed.
     */
    public synchronized void connect(TreeIdentity identity, TreeNetworkContext context) {
        this.identity = identity;
        this.context = context;
        this.topic = "realtime:tree:" + context.hash();
        // Presence of the previous context no longer applies; the new channel's presence_state
        // refills it.
        this.presence.clear();
        // When a socket is still being opened, open returns at once, and its completion joins with
        // these new fields.
        if (this.socket == null) {
            open();
        } else {
            join();
        }
    }

    /**
     * Leaves the joined channel; the socket stays open for the next context.
     */
    public synchronized void leave() {
        // phx_leave is sent only when a context is set and a socket exists.
        if (this.context != null && this.socket != null) {
            send(this.topic, "phx_leave", new JsonObject(), nextRef());
        }
        this.context = null;
        this.presence.clear();
        // With DISCONNECTED, broadcast stops sending, though the socket stays up.
        this.status = TreeRealtimeStatus.DISCONNECTED;
    }

    /**
     * Kept as the latest local appearance and sent again once a join is confirmed, so what is
     * published before the join still goes out.
     */
    public void publishAppearance(TreeAppearanceState state) {
        JsonObject payload = new JsonObject();
        payload.addProperty("minecraft_uuid", state.minecraftUuid().toString());
        JsonArray cosmetics = new JsonArray();
        state.cosmetics().forEach(cosmetics::add);
        payload.add("cosmetics", cosmetics);
        payload.addProperty("aura", state.aura());
        payload.addProperty("particle", state.particle());
        payload.addProperty("arrowtrail", state.arrowtrail());
        payload.addProperty("nametag", state.nametag());
        // The payload is stored before broadcast, so a join confirmed later still resends it.
        this.localAppearance = payload;
        broadcast(TreeNetworkProtocol.MSG_APPEARANCE_UPDATE, payload);
    }

    public void publishEmote(TreeEmoteEvent event) {
        JsonObject payload = new JsonObject();
        payload.addProperty("minecraft_uuid", event.minecraftUuid().toString());
        payload.addProperty("emote_id", event.emoteId());
        // Emotes are not stored: one published while not JOINED is dropped.
        broadcast(event.stop() ? TreeNetworkProtocol.MSG_EMOTE_STOP : TreeNetworkProtocol.MSG_EMOTE_START, payload);
    }

    public TreeRealtimeStatus status() {
        return this.status;
    }

    public int presenceCount() {
        return this.presence.size();
    }

    public String lastEvent() {
        return this.lastEvent;
    }

    public int reconnectAttempts() {
        return this.reconnectAttempts;
    }

    public synchronized void shutdown() {
        // leave runs first, while the socket can still carry phx_leave.
        leave();
        this.stopped = true;
        WebSocket open = this.socket;
        // The field is cleared before closing, so the listener's onClose no longer matches this
        // socket and closed is not called.
        this.socket = null;
        if (open != null) {
            open.sendClose(WebSocket.NORMAL_CLOSURE, "shutdown");
        }
        // Drops the heartbeat and any pending reopen.
        this.scheduler.shutdownNow();
    }

    private void open() {
        if (this.opening || this.stopped) {
            return;
        }
        this.opening = true;
        this.status = this.reconnectAttempts > 0 ? TreeRealtimeStatus.RECONNECTING : TreeRealtimeStatus.CONNECTING;
        // The http prefix becomes ws, so https turns into wss.
        String base = this.config.supabaseUrl().replaceFirst("^http", "ws");
        // The key is URL-encoded into the query, and a trailing slash of the base is cut.
        URI uri = URI.create((base.endsWith("/") ? base.substring(0, base.length() - 1) : base)
            + "/realtime/v1/websocket?apikey=" + URLEncoder.encode(this.config.publicKey(), StandardCharsets.UTF_8) + "&vsn=1.0.0");
        this.http.newWebSocketBuilder().buildAsync(uri, new Listener()).whenComplete((webSocket, error) -> {
            // The completion takes this object's lock, so it is ordered with connect, leave and
            // shutdown.
            synchronized (this) {
                this.opening = false;
                if (error != null) {
                    // A failed open counts as a lost socket, so closed schedules the next attempt.
                    closed(error);
                    return;
                }
                this.socket = webSocket;
                // A fresh chain, so sends on the new socket never wait on a future of the old one.
                this.sending = CompletableFuture.completedFuture(null);
                // The heartbeat goes on the phoenix topic; each new socket schedules its own, and
                // closed cancels it.
                this.heartbeat = this.scheduler.scheduleAtFixedRate(
                    () -> send("phoenix", "heartbeat", new JsonObject(), nextRef()), HEARTBEAT_SECONDS, HEARTBEAT_SECONDS, TimeUnit.SECONDS);
                join();
            }
        });
    }

    private synchronized void join() {
        if (this.context == null || this.socket == null) {
            return;
        }
        JsonObject presenceConfig = new JsonObject();
        // The presence key is the Minecraft uuid, so presence keys name players by uuid.
        presenceConfig.addProperty("key", this.identity.minecraftUuid().toString());
        JsonObject broadcastConfig = new JsonObject();
        // self false asks the server not to echo this client's own broadcasts back to it.
        broadcastConfig.addProperty("self", false);
        JsonObject channelConfig = new JsonObject();
        channelConfig.add("broadcast", broadcastConfig);
        channelConfig.add("presence", presenceConfig);
        JsonObject payload = new JsonObject();
        payload.add("config", channelConfig);
        payload.addProperty("access_token", this.identity.accessToken());
        // The ref is kept so that receive can tell this join's reply from replies to other frames.
        this.joinRef = nextRef();
        send(this.topic, "phx_join", payload, this.joinRef);
    }

    /**
     * The socket is gone: while a context is joined, try again after 1, 2, 4 ... at most 30 seconds.
     */
    private synchronized void closed(Throwable error) {
        this.socket = null;
        if (this.heartbeat != null) {
            this.heartbeat.cancel(false);
        }
        if (error != null) {
            this.manager.recordRealtimeError(error);
        }
        if (this.context == null || this.stopped) {
            this.status = TreeRealtimeStatus.DISCONNECTED;
            return;
        }
        this.reconnectAttempts++;
        this.status = TreeRealtimeStatus.RECONNECTING;
        // Attempts 1 to 5 wait 1, 2, 4, 8 and 16 seconds; the sixth gives 32, which is capped to
        // 30. The inner min holds the shift at 5, so later attempts stay at 30 and the shift never
        // overflows.
        long delay = Math.min(MAX_BACKOFF_SECONDS, 1L << Math.min(this.reconnectAttempts - 1, 5));
        this.manager.log("Realtime connection lost; reconnecting in " + delay + "s");
        // reopen checks again when the timer fires, since the context may be gone by then.
        this.scheduler.schedule(this::reopen, delay, TimeUnit.SECONDS);
    }

    private synchronized void reopen() {
        if (this.context != null && this.socket == null) {
            open();
        }
    }

    private void broadcast(String event, JsonObject payload) {
        // Reads the volatile status without the lock; before a confirmed join nothing is queued.
        if (this.status != TreeRealtimeStatus.JOINED) {
            return;
        }
        JsonObject message = new JsonObject();
        message.addProperty("type", "broadcast");
        message.addProperty("event", event);
        message.add("payload", payload);
        send(this.topic, "broadcast", message, nextRef());
    }

    private synchronized void send(String frameTopic, String event, JsonObject payload, String ref) {
        WebSocket open = this.socket;
        // With no socket the frame is dropped, not queued.
        if (open == null) {
            return;
        }
        JsonObject frame = new JsonObject();
        frame.addProperty("topic", frameTopic);
        frame.addProperty("event", event);
        frame.add("payload", payload);
        frame.addProperty("ref", ref);
        // handle turns a failed earlier send into null, so one failure does not stop every later
        // frame.
        String text = frame.toString();
        // A WebSocket takes one send at a time, so each waits for the one before
        this.sending = this.sending.handle((ignored, error) -> null).thenCompose(ignored -> open.sendText(text, true));
    }

    private String nextRef() {
        return Integer.toString(this.refs.incrementAndGet());
    }

    private void receive(String text) {
        // Runs in the socket's listener callback without this object's lock; a frame that is not a
        // JSON object or has no event throws, and onText records the error.
        JsonObject frame = JsonParser.parseString(text).getAsJsonObject();
        String event = frame.get("event").getAsString();
        JsonObject payload = frame.has("payload") && frame.get("payload").isJsonObject() ? frame.getAsJsonObject("payload") : new JsonObject();
        String ref = frame.has("ref") && !frame.get("ref").isJsonNull() ? frame.get("ref").getAsString() : "";
        // Replies to heartbeats and other frames are left out of lastEvent, so it shows the latest
        // meaningful event.
        if (!"phx_reply".equals(event) || ref.equals(this.joinRef)) {
            this.lastEvent = event;
        }
        switch (event) {
            case "phx_reply" -> {
                if (!ref.equals(this.joinRef) || this.context == null) {
                    return;
                }
                if ("ok".equals(payload.has("status") ? payload.get("status").getAsString() : "")) {
                    // JOINED is set before broadcast, which needs that status to send the stored
                    // appearance.
                    this.status = TreeRealtimeStatus.JOINED;
                    // A successful join resets the back-off to 1 second.
                    this.reconnectAttempts = 0;
                    this.manager.log("Realtime channel joined");
                    track();
                    if (this.localAppearance != null) {
                        broadcast(TreeNetworkProtocol.MSG_APPEARANCE_UPDATE, this.localAppearance);
                    }
                } else {
                    this.status = TreeRealtimeStatus.ERROR;
                    this.manager.recordRealtimeError(new IOException("Channel join refused: " + payload.get("response")));
                }
            }
            case "presence_state" -> {
                this.presence.clear();
                this.presence.addAll(payload.keySet());
            }
            case "presence_diff" -> {
                if (payload.has("joins")) {
                    this.presence.addAll(payload.getAsJsonObject("joins").keySet());
                }
                if (payload.has("leaves")) {
                    // presence_diff carries only changes; joins are added before leaves are
                    // removed.
                    this.presence.removeAll(payload.getAsJsonObject("leaves").keySet());
                }
            }
            case "broadcast" -> {
                String name = payload.has("event") ? payload.get("event").getAsString() : "";
                JsonObject body = payload.has("payload") ? payload.getAsJsonObject("payload") : new JsonObject();
                this.lastEvent = name;
                receiveBroadcast(name, body);
            }
            case "phx_error" -> {
                this.status = TreeRealtimeStatus.ERROR;
                this.manager.recordRealtimeError(new IOException("Channel error"));
            }
            default -> {
            }
        }
    }

    /**
     * Announces this player on the channel's presence with uuid and name; it is sent after each
     * confirmed join.
     */
    private void track() {
        JsonObject meta = new JsonObject();
        meta.addProperty("minecraft_uuid", this.identity.minecraftUuid().toString());
        meta.addProperty("name", this.identity.minecraftName());
        JsonObject message = new JsonObject();
        message.addProperty("type", TreeNetworkProtocol.MSG_PRESENCE);
        message.addProperty("event", "track");
        message.add("payload", meta);
        send(this.topic, TreeNetworkProtocol.MSG_PRESENCE, message, nextRef());
    }

    /**
     * Drops messages with an id field longer than MAX_ID_LENGTH; a cosmetic id that long is left
     * out of the list, and cosmetics past MAX_COSMETICS are cut.
     */
    private void receiveBroadcast(String name, JsonObject body) {
        UUID uuid = uuid(body);
        // emote_id is checked for every message. An appearance update without it passes, since an
        // absent id gives "", but one with an overlong emote_id is dropped.
        if (uuid == null || Stream.of("aura", "particle", "arrowtrail", "nametag", "emote_id").anyMatch(key -> id(body, key) == null)) {
            return;
        }
        if (TreeNetworkProtocol.MSG_APPEARANCE_UPDATE.equals(name)) {
            List<String> cosmetics = new ArrayList<>();
            if (body.has("cosmetics") && body.get("cosmetics").isJsonArray()) {
                for (JsonElement id : body.getAsJsonArray("cosmetics")) {
                    String value = id.getAsString();
                    // A non-string element may throw from getAsString, which onText catches and
                    // records, and this message is then lost.
                    if (value.length() <= TreeNetworkProtocol.MAX_ID_LENGTH && cosmetics.size() < TreeNetworkProtocol.MAX_COSMETICS) {
                        cosmetics.add(value);
                    }
                }
            }
            this.manager.handleRealtimeAppearance(new TreeAppearanceState(uuid, List.copyOf(cosmetics),
                id(body, "aura"), id(body, "particle"), id(body, "arrowtrail"), id(body, "nametag")));
        } else if (TreeNetworkProtocol.MSG_EMOTE_START.equals(name) || TreeNetworkProtocol.MSG_EMOTE_STOP.equals(name)) {
            String emote = id(body, "emote_id");
            if (!emote.isEmpty()) {
                this.manager.handleRealtimeEmote(new TreeEmoteEvent(uuid, emote, TreeNetworkProtocol.MSG_EMOTE_STOP.equals(name)));
            }
        }
    }

    private static UUID uuid(JsonObject body) {
        String value = id(body, "minecraft_uuid");
        try {
            // An absent, overlong or malformed uuid gives null, and the message is dropped.
            return value == null || value.isEmpty() ? null : UUID.fromString(value);
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    /**
     * The id, "" when absent, or null when longer than MAX_ID_LENGTH.
     */
    private static String id(JsonObject body, String key) {
        // Numbers and booleans count, in their string form; objects, arrays and JSON null give "".
        String value = body.has(key) && body.get(key).isJsonPrimitive() ? body.get(key).getAsString() : "";
        return value.length() > TreeNetworkProtocol.MAX_ID_LENGTH ? null : value;
    }

    private final class Listener implements WebSocket.Listener {
        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            // One message may arrive in several fragments; only the fragment with last set to true
            // triggers parsing.
            partial.append(data);
            if (last) {
                String text = partial.toString();
                // The buffer is cleared before parsing, so a bad message does not stay in it.
                partial.setLength(0);
                try {
                    receive(text);
                } catch (RuntimeException exception) {
                    manager.recordRealtimeError(exception);
                }
            }
            // Asks for the next fragment; without this call the socket delivers no more messages.
            webSocket.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            // Only the current socket counts; a close of an older socket, or one after shutdown
            // has cleared the field, changes nothing.
            if (webSocket == socket) {
                closed(null);
            }
            return null;
        }

        @Override
        public void onError(WebSocket webSocket, Throwable error) {
            if (webSocket == socket) {
                closed(error);
            }
        }
    }
}
