/*
 * Keeps other players' cosmetic appearance and emotes in step across a shared server, through a
 * backend client and a realtime channel. initializeAsync loads the config, builds the backend,
 * realtime manager and identity provider, then authenticates and upserts a profile. Once READY,
 * tick resolves the server context, rejoins the realtime channel when the context hash changes,
 * and refetches appearances whenever the set of players in the level changes. Incoming realtime
 * updates and fetch results are moved onto the client thread with client.execute before they touch
 * player entities or emote state. Appearance states live in one cache, cleared on each context
 * switch and trimmed to present players on each resync.
 */
package com.example.emoteselect.client.treenetwork;

import com.example.emoteselect.EmoteType;
import com.example.emoteselect.client.ActiveEmote;
import com.example.emoteselect.client.ClientEmoteState;
import com.example.emoteselect.client.treenetwork.appearance.TreeAppearanceManager;
import com.example.emoteselect.client.treenetwork.appearance.TreeAppearanceState;
import com.example.emoteselect.client.treenetwork.auth.DevelopmentTreeIdentityProvider;
import com.example.emoteselect.client.treenetwork.auth.TreeIdentity;
import com.example.emoteselect.client.treenetwork.auth.TreeIdentityProvider;
import com.example.emoteselect.client.treenetwork.backend.NoopTreeBackendClient;
import com.example.emoteselect.client.treenetwork.backend.SupabaseBackendClient;
import com.example.emoteselect.client.treenetwork.backend.TreeBackendClient;
import com.example.emoteselect.client.treenetwork.cache.TreeNetworkCache;
import com.example.emoteselect.client.treenetwork.context.TreeNetworkContext;
import com.example.emoteselect.client.treenetwork.context.TreeServerContextResolver;
import com.example.emoteselect.client.treenetwork.emote.TreeEmoteEvent;
import com.example.emoteselect.client.treenetwork.realtime.TreeRealtimeManager;
import com.example.emoteselect.client.treenetwork.realtime.TreeRealtimeStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletionException;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Single shared instance reached through instance(); its fields are written both from tick and
 * from future callbacks.
 */
public final class TreeNetworkManager {
    private static final TreeNetworkManager INSTANCE = new TreeNetworkManager();
    /**
     * Sent with the protocol version in the profile upsert that follows authentication.
     */
    private static final String CLIENT_VERSION = "tree-client";

    /**
     * Appearance states looked up by player UUID; cleared on context change and shutdown, and
     * trimmed to the players present on each resync.
     */
    private final TreeNetworkCache cache = new TreeNetworkCache();
    /**
     * Reloaded on every initializeAsync call, so a client stuck in DISABLED picks up a changed
     * config on a later tick.
     */
    private TreeNetworkConfig config = TreeNetworkConfig.load();
    /**
     * Starts as a no-op client so backend() has a value before initialization, and is replaced
     * once a usable config arrives.
     */
    private TreeBackendClient backend = new NoopTreeBackendClient();
    /**
     * Null until the first initialization gets past its guards; each use is null-checked, and the
     * realtime getters return defaults while it is null.
     */
    private TreeRealtimeManager realtime;
    private TreeIdentityProvider identityProvider;
    /**
     * Set when authentication completes; tick, publishLocalAppearance and resyncCurrentContext do
     * nothing while it is null.
     */
    private TreeIdentity identity;
    private TreeNetworkContext context = TreeNetworkContext.none();
    private TreeNetworkStatus status = TreeNetworkStatus.DISABLED;
    /**
     * An empty string means no error; it goes back to empty only when initialization reaches
     * READY.
     */
    private String lastError = "";
    /**
     * True from the start of an initialization attempt until its future chain completes, which
     * blocks overlapping attempts.
     */
    private boolean initializing;
    /**
     * Stops the disabled-config diagnostics from being logged on every tick; reset once the config
     * becomes usable.
     */
    private boolean disabledLogged;
    /**
     * Sorted, pipe-joined UUIDs of the players last seen; tick resyncs whenever the freshly built
     * key differs.
     */
    private String lastPlayerListKey = "";
    /**
     * Remembers the last context announced in the log, so returning to the same hash does not log
     * the join again.
     */
    private String lastLoggedContextHash = "";

    private TreeNetworkManager() {}

    public static TreeNetworkManager instance() {
        return INSTANCE;
    }

    public void initializeAsync() {
        this.config = TreeNetworkConfig.load();
        // An unusable config leaves status DISABLED, and tick keeps calling back here to retry.
        if (!this.config.usable()) {
            this.status = TreeNetworkStatus.DISABLED;
            // Empty when the config gives no reason.
            this.lastError = this.config.disabledReason().orElse("");
            if (!this.disabledLogged) {
                this.disabledLogged = true;
                log("Supabase URL configured: " + !blank(this.config.supabaseUrl()));
                log("Publishable key configured: " + !blank(this.config.publicKey()));
                log("Config present: false");
                log("Supabase configuration missing; Tree Network disabled");
                log("Disabled: " + this.lastError);
            }
            return;
        }
        this.disabledLogged = false;

        // Guards against creating a second backend and realtime manager while one is starting or
        // already running. A call in ERROR or OFFLINE state shuts the old realtime manager down and
        // builds fresh ones; the context is dropped so that the next tick joins its channel again.
        if (this.initializing || this.status == TreeNetworkStatus.READY || this.status == TreeNetworkStatus.AUTHENTICATING) {
            return;
        }

        this.initializing = true;
        this.status = TreeNetworkStatus.INITIALIZING;
        log("Initializing");
        log("Supabase URL configured: true");
        log("Publishable key configured: true");
        log("Config present: true");
        log("Starting backend client");
        // The identity provider below is built on this backend, so the backend has to be replaced
        // first.
        this.backend = new SupabaseBackendClient(this.config);
        log("Starting realtime manager");
        // Stops the previous realtime manager before its reference is dropped.
        if (this.realtime != null) {
            this.realtime.shutdown();
        }
        this.context = TreeNetworkContext.none();
        this.realtime = new TreeRealtimeManager(this, this.config);
        this.identityProvider = new DevelopmentTreeIdentityProvider(this.backend);
        this.status = TreeNetworkStatus.AUTHENTICATING;
        log("Starting anonymous authentication");

        // Status moves AUTHENTICATING to SYNCING to READY. READY is reached only after the profile
        // upsert succeeds, and not once shutdown has set another status in between. Callbacks run
        // on whichever thread completes each future.
        this.identityProvider.authenticate()
            .thenCompose(auth -> {
                this.identity = auth;
                log("Anonymous auth ready");
                // Advances only from AUTHENTICATING, so a status set meanwhile is not overwritten.
                if (this.status == TreeNetworkStatus.AUTHENTICATING) {
                    this.status = TreeNetworkStatus.SYNCING;
                }
                return this.backend.upsertProfile(auth, CLIENT_VERSION, TreeNetworkProtocol.VERSION);
            })
            .thenRun(() -> {
                if (this.status == TreeNetworkStatus.SYNCING) {
                    this.status = TreeNetworkStatus.READY;
                    this.lastError = "";
                    log("Backend initialization complete");
                }
            })
            .exceptionally(error -> {
                // Any failure in authentication or in the profile upsert ends here in ERROR; tick
                // does not retry from ERROR, only from DISABLED.
                this.status = TreeNetworkStatus.ERROR;
                this.lastError = safeError(error);
                log("Initialization failed: " + this.lastError);
                return null;
            })
            .whenComplete((ignored, error) -> {
                if (error != null) {
                    this.status = TreeNetworkStatus.ERROR;
                    this.lastError = safeError(error);
                    log("Initialization failed: " + this.lastError);
                }
                // Cleared on success and on failure alike, which lets a later initializeAsync call
                // run again.
                this.initializing = false;
            });
    }

    public void tick(Minecraft client) {
        // Only DISABLED is retried automatically; ERROR and OFFLINE wait for an explicit
        // initializeAsync call.
        if (this.status == TreeNetworkStatus.DISABLED) {
            initializeAsync();
        }
        // Appearance ticking runs even while the network is not ready.
        TreeAppearanceManager.tick(client);
        if (this.identity == null || this.status != TreeNetworkStatus.READY || client == null) {
            return;
        }

        TreeNetworkContext resolved = TreeServerContextResolver.resolve(client);
        // Contexts are compared by hash: a change leaves the old channel, clears cached
        // appearances and, if the new context is active, joins its channel, resyncs and
        // republishes the local appearance.
        if (!Objects.equals(resolved.hash(), this.context.hash())) {
            if (this.realtime != null) {
                this.realtime.leave();
            }
            this.context = resolved;
            this.cache.clear();
            // Reset so the stored key belongs to the new context.
            this.lastPlayerListKey = "";
            if (this.context.active()) {
                if (!Objects.equals(this.lastLoggedContextHash, this.context.hash())) {
                    this.lastLoggedContextHash = this.context.hash();
                    log("Minecraft server joined");
                    log("Context resolved");
                }
                log("Joining context channel");
                if (this.realtime != null) {
                    this.realtime.connect(this.identity, this.context);
                }
                resyncCurrentContext();
                // The local appearance is pushed right after joining, so players already in the
                // context receive it.
                publishLocalAppearance(TreeAppearanceManager.snapshotLocal(client));
            }
        }
        if (!this.context.active()) {
            return;
        }
        String playerListKey = playerListKey(client);
        // The key ignores list order because the UUID strings are sorted: two players listed in
        // either order give the same key, while a join or leave changes it and triggers a resync.
        if (!playerListKey.equals(this.lastPlayerListKey)) {
            this.lastPlayerListKey = playerListKey;
            resyncCurrentContext();
        }
    }

    public void publishLocalAppearance(TreeAppearanceState state) {
        // The update is dropped unless the client is authenticated, READY and in an active
        // context.
        if (state == null || this.identity == null || this.status != TreeNetworkStatus.READY || !this.context.active()) {
            return;
        }
        // The local state is cached first, then sent both over the realtime channel and through
        // the backend upsert.
        this.cache.accept(state);
        if (this.realtime != null) {
            this.realtime.publishAppearance(state);
        }
        this.backend.upsertAppearance(this.identity, state)
            .exceptionally(error -> {
                this.lastError = safeError(error);
                // A failed upsert sets OFFLINE, which halts publishing, context handling and
                // resync until initializeAsync runs again.
                this.status = TreeNetworkStatus.OFFLINE;
                log("Appearance publish failed: " + this.lastError);
                return null;
            });
    }

    public void publishLocalEmote(TreeEmoteEvent event) {
        // Emotes go only over realtime, so the identity is not checked here, unlike appearance.
        if (event == null || this.realtime == null || this.status != TreeNetworkStatus.READY || !this.context.active()) {
            return;
        }
        this.realtime.publishEmote(event);
    }

    public void handleRealtimeAppearance(TreeAppearanceState state) {
        var client = Minecraft.getInstance();
        // Updates about the local player are ignored, as are all updates while there is no local
        // player.
        if (state == null || state.minecraftUuid() == null || client.player == null || state.minecraftUuid().equals(client.player.getUUID())) {
            return;
        }
        // Entity work is deferred to the client thread; the player may have left before it runs,
        // so the lookup happens inside.
        client.execute(() -> {
            AbstractClientPlayer player = playerByUuid(client, state.minecraftUuid());
            if (player == null) {
                return;
            }
            // Cached only for players currently present in the level.
            this.cache.accept(state);
            applyRemoteAppearance(client, player, state);
            log("Appearance realtime update: " + state.minecraftUuid());
        });
    }

    public void handleRealtimeEmote(TreeEmoteEvent event) {
        var client = Minecraft.getInstance();
        if (event == null || event.minecraftUuid() == null || client.player == null || event.minecraftUuid().equals(client.player.getUUID())) {
            return;
        }
        client.execute(() -> {
            AbstractClientPlayer player = playerByUuid(client, event.minecraftUuid());
            EmoteType emote = EmoteType.byId(event.emoteId());
            // Cosmetic types are driven by appearance state through applyRemoteAppearance, so
            // emote events for them are ignored.
            if (player == null || emote == null || ClientEmoteState.isCosmetic(emote)) {
                return;
            }
            if (event.stop()) {
                ClientEmoteState.stop(player.getId(), emote);
            } else {
                // Game time falls back to 0 when no level is loaded.
                long gameTime = client.level == null ? 0L : client.level.getGameTime();
                ClientEmoteState.play(player.getId(), emote, gameTime);
            }
            log("Emote realtime event: " + event.minecraftUuid());
        });
    }

    public void resyncCurrentContext() {
        var client = Minecraft.getInstance();
        if (this.identity == null || this.status != TreeNetworkStatus.READY || client.level == null || !this.context.active()) {
            return;
        }
        List<UUID> uuids = currentPlayerUuids(client);
        // Cache entries for players no longer in the level are dropped before the current ones are
        // fetched.
        this.cache.retainOnly(uuids);
        this.backend.fetchAppearance(this.identity, uuids)
            .thenAccept(states -> client.execute(() -> {
                for (TreeAppearanceState state : states) {
                    this.cache.accept(state);
                    AbstractClientPlayer player = playerByUuid(client, state.minecraftUuid());
                    if (player != null && (client.player == null || !state.minecraftUuid().equals(client.player.getUUID()))) {
                        applyRemoteAppearance(client, player, state);
                    }
                }
            }))
            .exceptionally(error -> {
                // Unlike a failed appearance publish, a failed sync keeps status READY and only
                // records the error.
                this.lastError = safeError(error);
                log("Context sync failed: " + this.lastError);
                return null;
            });
    }

    public TreeAppearanceState appearance(UUID uuid) {
        return this.cache.get(uuid);
    }

    public TreeBackendClient backend() {
        return this.backend;
    }

    public TreeIdentity identity() {
        return this.identity;
    }

    public TreeNetworkStatus status() {
        return this.status;
    }

    public TreeNetworkContext context() {
        return this.context;
    }

    public int cachedPlayers() {
        return this.cache.size();
    }

    public TreeRealtimeStatus realtimeStatus() {
        // These realtime getters return neutral defaults until a realtime manager exists.
        return this.realtime == null ? TreeRealtimeStatus.DISABLED : this.realtime.status();
    }

    public int presenceCount() {
        return this.realtime == null ? 0 : this.realtime.presenceCount();
    }

    public String lastRealtimeEvent() {
        return this.realtime == null ? "" : this.realtime.lastEvent();
    }

    public int reconnectAttempts() {
        return this.realtime == null ? 0 : this.realtime.reconnectAttempts();
    }

    public String lastError() {
        return this.lastError;
    }

    public void shutdown() {
        if (this.realtime != null) {
            this.realtime.shutdown();
        }
        this.cache.clear();
        this.context = TreeNetworkContext.none();
        // A usable config gives OFFLINE rather than DISABLED, so tick does not restart the network
        // by itself; identity is kept.
        this.status = this.config.usable() ? TreeNetworkStatus.OFFLINE : TreeNetworkStatus.DISABLED;
    }

    public void recordRealtimeError(Throwable error) {
        this.lastError = safeError(error);
    }

    public void log(String message) {
        System.out.println("[TREE_NETWORK] " + message);
    }

    private static boolean blank(String value) {
        return value == null || value.isBlank();
    }

    private List<UUID> currentPlayerUuids(Minecraft client) {
        if (client.level == null) {
            return List.of();
        }
        // Includes the local player; callers filter it out where needed.
        return client.level.players()
            .stream()
            .map(Entity::getUUID)
            .toList();
    }

    private String playerListKey(Minecraft client) {
        return currentPlayerUuids(client)
            .stream()
            .map(UUID::toString)
            .sorted()
            .collect(Collectors.joining("|"));
    }

    private AbstractClientPlayer playerByUuid(Minecraft client, UUID uuid) {
        if (client.level == null || uuid == null) {
            return null;
        }
        // Linear scan of the level's players; null when no player has the UUID.
        for (AbstractClientPlayer player : client.level.players()) {
            if (uuid.equals(player.getUUID())) {
                return player;
            }
        }
        return null;
    }

    /**
     * Reconciles the entity's running cosmetics with the state: types missing from the desired set
     * are stopped, and desired types not yet running are started at the current game time, while
     * ones already running are left as they are.
     */
    private void applyRemoteAppearance(Minecraft client, AbstractClientPlayer player, TreeAppearanceState state) {
        long gameTime = client.level == null ? 0L : client.level.getGameTime();
        int entityId = player.getId();
        Set<EmoteType> desired = desiredCosmetics(state);
        // Iterates a copy, so stopping entries cannot disturb the iteration.
        Collection<ActiveEmote> current = new ArrayList<>(ClientEmoteState.getCosmetics(entityId, gameTime));
        for (ActiveEmote active : current) {
            if (!desired.contains(active.type())) {
                ClientEmoteState.stop(entityId, active.type());
            }
        }
        // Started in enum ordinal order, so the start sequence does not depend on HashSet
        // iteration order.
        for (EmoteType emote : desired.stream().sorted(Comparator.comparingInt(Enum::ordinal)).toList()) {
            if (ClientEmoteState.getCosmetic(entityId, emote, gameTime) == null) {
                ClientEmoteState.play(entityId, emote, gameTime);
            }
        }
    }

    /**
     * Merges the cosmetics list with the aura, particle, arrowtrail and nametag slots into one
     * set; duplicates collapse, and ids that are unknown or not cosmetic are skipped.
     */
    private Set<EmoteType> desiredCosmetics(TreeAppearanceState state) {
        Set<EmoteType> desired = new HashSet<>();
        for (String id : state.cosmetics()) {
            addKnownCosmetic(desired, id);
        }
        addKnownCosmetic(desired, state.aura());
        addKnownCosmetic(desired, state.particle());
        addKnownCosmetic(desired, state.arrowtrail());
        addKnownCosmetic(desired, state.nametag());
        return desired;
    }

    private void addKnownCosmetic(Set<EmoteType> desired, String id) {
        EmoteType emote = EmoteType.byId(id);
        if (emote != null && ClientEmoteState.isCosmetic(emote)) {
            desired.add(emote);
        }
    }

    private static String safeError(Throwable error) {
        // Unwrap the CompletionException added by the future chain to report the real cause.
        Throwable cause = error instanceof CompletionException && error.getCause() != null ? error.getCause() : error;
        // Formats as the simple class name, a colon and the message: an IOException with message
        // "timeout" gives "IOException: timeout", and a null error gives an empty string.
        return cause == null ? "" : cause.getClass().getSimpleName() + ": " + cause.getMessage();
    }
}
