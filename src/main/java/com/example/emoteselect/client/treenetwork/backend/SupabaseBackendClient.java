/*
 * Sends each backend call as one HTTP request and maps the JSON answer to the mod's records.
 * Writes go through upsert and reads through select. Both build their request with rest, which
 * adds the publishable key and the identity's access token. Every request passes through send,
 * which turns any non-2xx status into a failed future. Parsing happens inside thenApply, so a
 * missing or mistyped field makes the returned future fail rather than throw at the caller.
 */
package com.example.emoteselect.client.treenetwork.backend;

import com.example.emoteselect.client.TreeSuggestion;
import com.example.emoteselect.client.treenetwork.TreeNetworkConfig;
import com.example.emoteselect.client.treenetwork.appearance.TreeAppearanceState;
import com.example.emoteselect.client.treenetwork.auth.TreeIdentity;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.stream.Collectors;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Supabase: anonymous sign-in (Auth) and the profiles, appearances and suggestions tables
 * (PostgREST), over Java's HttpClient with the publishable key and the session's bearer token.
 */
public final class SupabaseBackendClient implements TreeBackendClient {
    private final HttpClient http = HttpClient.newHttpClient();
    private final String url;
    private final String key;

    public SupabaseBackendClient(TreeNetworkConfig config) {
        String base = config.supabaseUrl();
        // One trailing slash is cut so that paths can be joined with "/"; a base ending in "//"
        // keeps one slash.
        this.url = base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
        this.key = config.publicKey();
    }

    @Override
    public CompletableFuture<Session> signInAnonymously() {
        // Only the publishable key is sent here, because there is no session token yet.
        HttpRequest request = HttpRequest.newBuilder(URI.create(this.url + "/auth/v1/signup"))
            .header("apikey", this.key)
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString("{\"data\":{}}"))
            .build();
        return send(request).thenApply(body -> {
            JsonObject json = JsonParser.parseString(body).getAsJsonObject();
            // A body without user.id or access_token throws inside thenApply and fails the future.
            return new Session(json.getAsJsonObject("user").get("id").getAsString(), json.get("access_token").getAsString());
        });
    }

    @Override
    public CompletableFuture<Void> upsertProfile(TreeIdentity identity, String clientVersion, int protocolVersion) {
        JsonObject row = new JsonObject();
        row.addProperty("id", identity.userId());
        row.addProperty("minecraft_uuid", identity.minecraftUuid().toString());
        row.addProperty("minecraft_name", identity.minecraftName());
        row.addProperty("client_version", clientVersion);
        row.addProperty("protocol_version", protocolVersion);
        // A conflict on id updates the existing profile row.
        return upsert(identity, "profiles", "id", row);
    }

    @Override
    public CompletableFuture<Void> upsertAppearance(TreeIdentity identity, TreeAppearanceState state) {
        JsonObject row = new JsonObject();
        row.addProperty("minecraft_uuid", state.minecraftUuid().toString());
        row.addProperty("user_id", identity.userId());
        JsonArray cosmetics = new JsonArray();
        state.cosmetics().forEach(cosmetics::add);
        row.add("cosmetics", cosmetics);
        row.addProperty("aura", state.aura());
        row.addProperty("particle", state.particle());
        row.addProperty("arrowtrail", state.arrowtrail());
        row.addProperty("nametag", state.nametag());
        // The time comes from the client's clock, in ISO-8601 form.
        row.addProperty("updated_at", Instant.now().toString());
        // Keeps one appearance row per Minecraft uuid; a later upsert replaces its values.
        return upsert(identity, "appearances", "minecraft_uuid", row);
    }

    @Override
    public CompletableFuture<List<TreeAppearanceState>> fetchAppearance(TreeIdentity identity, List<UUID> uuids) {
        // An empty list returns at once, without building an empty in.() filter or sending a
        // request.
        if (uuids.isEmpty()) {
            return CompletableFuture.completedFuture(List.of());
        }
        // Two uuids a and b give in.(a,b), which is URL-encoded before it goes into the query.
        String in = uuids.stream().map(UUID::toString).collect(Collectors.joining(",", "in.(", ")"));
        return select(identity, "appearances?select=*&minecraft_uuid=" + URLEncoder.encode(in, StandardCharsets.UTF_8))
            .thenApply(rows -> {
                List<TreeAppearanceState> states = new ArrayList<>();
                for (JsonElement element : rows) {
                    JsonObject row = element.getAsJsonObject();
                    List<String> cosmetics = new ArrayList<>();
                    // A row without a cosmetics array gets an empty, mutable list; a missing
                    // minecraft_uuid throws and fails the whole fetch.
                    if (row.has("cosmetics") && row.get("cosmetics").isJsonArray()) {
                        row.getAsJsonArray("cosmetics").forEach(id -> cosmetics.add(id.getAsString()));
                    }
                    states.add(new TreeAppearanceState(UUID.fromString(row.get("minecraft_uuid").getAsString()), cosmetics,
                        text(row, "aura"), text(row, "particle"), text(row, "arrowtrail"), text(row, "nametag")));
                }
                return states;
            });
    }

    @Override
    public CompletableFuture<List<TreeSuggestion>> fetchSuggestions(TreeIdentity identity) {
        // Rows come newest first.
        return select(identity, "suggestions?select=*&order=created_at.desc").thenApply(rows -> {
            List<TreeSuggestion> suggestions = new ArrayList<>();
            for (JsonElement element : rows) {
                JsonObject row = element.getAsJsonObject();
                // Missing or unknown values fall back: type IDEA, status PENDING, score and
                // comment count 0, and time Instant.EPOCH.
                suggestions.add(new TreeSuggestion(
                    enumOf(TreeSuggestion.Type.class, text(row, "type"), TreeSuggestion.Type.IDEA),
                    enumOf(TreeSuggestion.Status.class, text(row, "status"), TreeSuggestion.Status.PENDING),
                    text(row, "title"), text(row, "author_name"),
                    row.has("score") ? row.get("score").getAsInt() : 0,
                    row.has("comment_count") ? row.get("comment_count").getAsInt() : 0,
                    row.has("created_at") ? Instant.parse(row.get("created_at").getAsString()) : Instant.EPOCH));
            }
            return suggestions;
        });
    }

    private CompletableFuture<Void> upsert(TreeIdentity identity, String table, String conflict, JsonObject row) {
        // on_conflict names the unique column, and with merge-duplicates PostgREST updates that
        // row instead of failing on a duplicate; return=minimal asks for no row in the answer.
        HttpRequest request = rest(identity, table + "?on_conflict=" + conflict)
            .header("Content-Type", "application/json")
            .header("Prefer", "resolution=merge-duplicates,return=minimal")
            .POST(HttpRequest.BodyPublishers.ofString(row.toString()))
            .build();
        // The body is dropped; success rests on the 2xx status alone.
        return send(request).thenApply(body -> null);
    }

    private CompletableFuture<JsonArray> select(TreeIdentity identity, String query) {
        // A body that is not a JSON array throws inside thenApply and fails the future.
        return send(rest(identity, query).GET().build()).thenApply(body -> JsonParser.parseString(body).getAsJsonArray());
    }

    private HttpRequest.Builder rest(TreeIdentity identity, String pathAndQuery) {
        return HttpRequest.newBuilder(URI.create(this.url + "/rest/v1/" + pathAndQuery))
            .header("apikey", this.key)
            .header("Authorization", "Bearer " + identity.accessToken());
    }

    /**
     * The body of a 2xx answer; any other answer fails the future with its status.
     */
    private CompletableFuture<String> send(HttpRequest request) {
        // Status 201 gives 201 / 100 = 2 and passes; 404 gives 4 and fails.
        return this.http.sendAsync(request, HttpResponse.BodyHandlers.ofString()).thenApply(response -> {
            if (response.statusCode() / 100 != 2) {
                // A CompletionException thrown here is used as the future's failure as it stands,
                // so callers see the IOException as its direct cause.
                throw new CompletionException(new IOException("HTTP " + response.statusCode() + " from "
                    + request.uri().getPath()));
            }
            return response.body();
        });
    }

    private static String text(JsonObject row, String key) {
        // Absent keys and JSON null both give "".
        return row.has(key) && !row.get(key).isJsonNull() ? row.get(key).getAsString() : "";
    }

    private static <E extends Enum<E>> E enumOf(Class<E> type, String name, E fallback) {
        try {
            // Locale.ROOT keeps upper-casing the same in every locale. "in_review" becomes
            // IN_REVIEW, while "" or an unknown name throws and gives the fallback.
            return Enum.valueOf(type, name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            return fallback;
        }
    }
}
