// Services stand-in for Supabase (not Supabase): anonymous sign-up, the PostgREST subset the mod
// uses over in-memory tables, and Realtime channels (Phoenix JSON frames) with broadcast and
// presence.
package com.example.standin.services;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import io.javalin.Javalin;
import io.javalin.http.Context;
import io.javalin.websocket.WsContext;

final class SupabaseStandIn {
    private final String key;
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, List<JsonObject>> tables = new ConcurrentHashMap<>();
    private final Map<String, Map<String, WsContext>> channels = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> presences = new ConcurrentHashMap<>();

    SupabaseStandIn(String key) {
        this.key = key;
    }

    void routes(Javalin app) {
        app.post("/auth/v1/signup", this::signup);
        app.post("/rest/v1/{table}", this::upsert);
        app.get("/rest/v1/{table}", this::select);
        app.ws("/realtime/v1/websocket", ws -> {
            ws.onConnect(ctx -> {
                if (!this.key.equals(ctx.queryParam("apikey"))) {
                    ctx.closeSession(4001, "Invalid API key");
                }
            });
            ws.onMessage(ctx -> frame(ctx, JsonParser.parseString(ctx.message()).getAsJsonObject()));
            ws.onClose(ctx -> {
                for (String topic : this.channels.keySet()) {
                    leave(ctx, topic);
                }
            });
        });
    }

    private void signup(Context ctx) {
        if (!this.key.equals(ctx.header("apikey"))) {
            error(ctx, 401, "Invalid API key");
            return;
        }
        String userId = UUID.randomUUID().toString();
        // The access token is two random UUIDs in hex, not a signed JWT as Supabase issues, and no
        // refresh token comes back; it stays valid until the process stops even though expires_in
        // says 3600.
        String token = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
        this.tokens.put(token, userId);
        JsonObject user = new JsonObject();
        user.addProperty("id", userId);
        user.addProperty("is_anonymous", true);
        JsonObject reply = new JsonObject();
        reply.addProperty("access_token", token);
        reply.addProperty("token_type", "bearer");
        reply.addProperty("expires_in", 3600);
        reply.add("user", user);
        json(ctx, 200, reply);
    }

    private boolean authorized(Context ctx) {
        String bearer = ctx.header("Authorization");
        if (!this.key.equals(ctx.header("apikey")) || bearer == null || !this.tokens.containsKey(bearer.replaceFirst("^Bearer ", ""))) {
            error(ctx, 401, "JWT invalid or missing");
            return false;
        }
        return true;
    }

    /** Insert; a row equal to one already there on the on_conflict columns is merged into it. */
    private void upsert(Context ctx) {
        if (!authorized(ctx)) {
            return;
        }
        JsonElement body = JsonParser.parseString(ctx.body());
        List<JsonObject> rows = new ArrayList<>();
        if (body.isJsonArray()) {
            body.getAsJsonArray().forEach(row -> rows.add(row.getAsJsonObject()));
        } else {
            rows.add(body.getAsJsonObject());
        }
        String[] conflict = (ctx.queryParam("on_conflict") == null ? "id" : ctx.queryParam("on_conflict")).split(",");
        // A table is created on its first insert, where PostgREST answers an unknown table with an
        // error. Prefer headers are ignored, so a row that matches on the conflict columns is
        // always merged (PostgREST without resolution=merge-duplicates rejects it), and no body is
        // returned.
        List<JsonObject> table = this.tables.computeIfAbsent(ctx.pathParam("table"), name -> new ArrayList<>());
        synchronized (table) {
            for (JsonObject row : rows) {
                JsonObject existing = table.stream().filter(old -> sameKey(old, row, conflict)).findFirst().orElse(null);
                if (existing == null) {
                    table.add(row.deepCopy());
                } else {
                    row.entrySet().forEach(entry -> existing.add(entry.getKey(), entry.getValue().deepCopy()));
                }
            }
        }
        ctx.status(201);
    }

    /** Filters col=eq.v and col=in.(a,b), order=col.asc|desc. */
    private void select(Context ctx) {
        if (!authorized(ctx)) {
            return;
        }
        // An unknown table reads as an empty array here rather than as an error.
        List<JsonObject> table = this.tables.getOrDefault(ctx.pathParam("table"), List.of());
        List<JsonObject> rows;
        synchronized (table) {
            rows = new ArrayList<>(table);
        }
        for (Map.Entry<String, List<String>> param : ctx.queryParamMap().entrySet()) {
            String column = param.getKey();
            String filter = param.getValue().get(0);
            if (Set.of("select", "order", "on_conflict").contains(column)) {
                continue;
            }
            // Operators other than eq and in, and parameters such as limit, are skipped silently,
            // where PostgREST rejects unknown operators; select is ignored, so every column comes
            // back.
            if (filter.startsWith("eq.")) {
                rows.removeIf(row -> !filter.substring(3).equals(text(row, column)));
            } else if (filter.startsWith("in.(") && filter.endsWith(")")) {
                Set<String> values = Set.of(filter.substring(4, filter.length() - 1).split(","));
                rows.removeIf(row -> !values.contains(text(row, column)));
            }
        }
        String order = ctx.queryParam("order");
        if (order != null) {
            String[] parts = order.split("\\.");
            // Values are compared as text, so ascending order puts 10 before 9, unlike PostgREST's
            // typed ordering; a missing or null value reads as an empty string and sorts first.
            Comparator<JsonObject> comparator = Comparator.comparing(row -> text(row, parts[0]));
            rows.sort(parts.length > 1 && parts[1].equals("desc") ? comparator.reversed() : comparator);
        }
        JsonArray reply = new JsonArray();
        rows.forEach(reply::add);
        ctx.contentType("application/json").result(reply.toString());
    }

    private void frame(WsContext ctx, JsonObject frame) {
        String topic = frame.get("topic").getAsString();
        String event = frame.get("event").getAsString();
        JsonObject payload = frame.has("payload") && frame.get("payload").isJsonObject() ? frame.getAsJsonObject("payload") : new JsonObject();
        String ref = frame.has("ref") && !frame.get("ref").isJsonNull() ? frame.get("ref").getAsString() : null;
        switch (event) {
            case "phx_join" -> {
                JsonObject presence = payload.has("config") ? payload.getAsJsonObject("config").getAsJsonObject("presence") : null;
                ctx.attribute("presence:" + topic, presence != null && presence.has("key") ? presence.get("key").getAsString() : ctx.sessionId());
                this.channels.computeIfAbsent(topic, name -> new ConcurrentHashMap<>()).put(ctx.sessionId(), ctx);
                reply(ctx, topic, ref, "ok");
                send(ctx, topic, "presence_state", presenceState(topic), null);
            }
            case "phx_leave" -> {
                leave(ctx, topic);
                reply(ctx, topic, ref, "ok");
            }
            case "broadcast" -> {
                for (WsContext member : members(topic)) {
                    if (member != ctx) {
                        send(member, topic, "broadcast", payload, null);
                    }
                }
                reply(ctx, topic, ref, "ok");
            }
            case "presence" -> {
                String presenceKey = ctx.attribute("presence:" + topic);
                if (presenceKey != null && "track".equals(payload.has("event") ? payload.get("event").getAsString() : "")) {
                    JsonObject meta = payload.has("payload") ? payload.getAsJsonObject("payload") : new JsonObject();
                    this.presences.put(topic + "|" + presenceKey, meta);
                    reply(ctx, topic, ref, "ok");
                    send(ctx, topic, "presence_state", presenceState(topic), null);
                    JsonObject diff = diff(presenceKey, meta, true);
                    for (WsContext member : members(topic)) {
                        if (member != ctx) {
                            send(member, topic, "presence_diff", diff, null);
                        }
                    }
                } else {
                    reply(ctx, topic, ref, "error");
                }
            }
            case "heartbeat" -> reply(ctx, topic, ref, "ok");
            default -> reply(ctx, topic, ref, "error");
        }
    }

    private void leave(WsContext ctx, String topic) {
        Map<String, WsContext> members = this.channels.get(topic);
        if (members == null || members.remove(ctx.sessionId()) == null) {
            return;
        }
        String presenceKey = ctx.attribute("presence:" + topic);
        JsonObject meta = presenceKey == null ? null : this.presences.remove(topic + "|" + presenceKey);
        if (meta != null) {
            for (WsContext member : members(topic)) {
                send(member, topic, "presence_diff", diff(presenceKey, meta, false), null);
            }
        }
    }

    private List<WsContext> members(String topic) {
        return new ArrayList<>(this.channels.getOrDefault(topic, Map.of()).values());
    }

    private JsonObject presenceState(String topic) {
        JsonObject state = new JsonObject();
        this.presences.forEach((key, meta) -> {
            if (key.startsWith(topic + "|")) {
                state.add(key.substring(topic.length() + 1), metas(meta));
            }
        });
        return state;
    }

    private static JsonObject diff(String presenceKey, JsonObject meta, boolean join) {
        JsonObject changed = new JsonObject();
        changed.add(presenceKey, metas(meta));
        JsonObject diff = new JsonObject();
        diff.add("joins", join ? changed : new JsonObject());
        diff.add("leaves", join ? new JsonObject() : changed);
        return diff;
    }

    private static JsonObject metas(JsonObject meta) {
        JsonArray list = new JsonArray();
        list.add(meta);
        JsonObject wrapper = new JsonObject();
        wrapper.add("metas", list);
        return wrapper;
    }

    private static void reply(WsContext ctx, String topic, String ref, String status) {
        JsonObject payload = new JsonObject();
        payload.addProperty("status", status);
        payload.add("response", new JsonObject());
        send(ctx, topic, "phx_reply", payload, ref);
    }

    private static void send(WsContext ctx, String topic, String event, JsonObject payload, String ref) {
        JsonObject frame = new JsonObject();
        frame.addProperty("topic", topic);
        frame.addProperty("event", event);
        frame.add("payload", payload);
        frame.addProperty("ref", ref);
        synchronized (ctx) {
            if (ctx.session.isOpen()) {
                ctx.send(frame.toString());
            }
        }
    }

    private static boolean sameKey(JsonObject a, JsonObject b, String[] columns) {
        for (String column : columns) {
            if (!text(a, column).equals(text(b, column))) {
                return false;
            }
        }
        return true;
    }

    private static String text(JsonObject row, String column) {
        JsonElement value = row.get(column);
        return value == null || value.isJsonNull() ? "" : value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }

    static void json(Context ctx, int status, JsonElement body) {
        ctx.status(status).contentType("application/json").result(body.toString());
    }

    static void error(Context ctx, int status, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("message", message);
        json(ctx, status, body);
    }
}
