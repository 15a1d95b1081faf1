// Services stand-in for Mojang's API and session server, the Minecraft services' skin endpoints, a
// skin gallery, textures and Modrinth (none of them the real service). Players and gallery skins
// come from FOLDER/skins, packs from FOLDER/content/<type>; uploads replace a player's skin.
package com.example.standin.services;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import io.javalin.Javalin;
import io.javalin.http.Context;
import io.javalin.http.UploadedFile;

final class GameServicesStandIn {
    private final Path dir;
    private final Map<String, byte[]> textures = new ConcurrentHashMap<>();
    private final Map<UUID, Skin> uploads = new ConcurrentHashMap<>();
    private final Map<String, Integer> downloads = new ConcurrentHashMap<>();

    GameServicesStandIn(Path dir) {
        this.dir = dir;
    }

    private record Skin(UUID uuid, String name, byte[] bytes, boolean slim) {
    }

    void routes(Javalin app) {
        app.get("/users/profiles/minecraft/{name}", this::profileByName);
        app.get("/session/minecraft/profile/{id}", this::sessionProfile);
        app.get("/texture/{hash}", ctx -> {
            byte[] bytes = this.textures.get(ctx.pathParam("hash"));
            if (bytes == null) {
                SupabaseStandIn.error(ctx, 404, "No such texture");
            } else {
                ctx.contentType("image/png").result(bytes);
            }
        });
        app.get("/v2/skins", this::gallery);
        app.post("/minecraft/profile/skins", this::uploadSkin);
        app.delete("/minecraft/profile/skins/active", ctx -> {
            UUID owner = owner(ctx);
            if (owner != null) {
                this.uploads.remove(owner);
                ctx.status(200);
            }
        });
        app.get("/v2/search", this::search);
        app.get("/v2/project/{id}/version", this::versions);
        app.get("/files/{id}/{file}", this::file);
    }

    /** The folder's skins, with a player's upload in place of the folder's file. */
    private List<Skin> skins() {
        List<Skin> skins = new ArrayList<>();
        for (Path file : list(this.dir.resolve("skins"))) {
            String fileName = file.getFileName().toString();
            if (!fileName.toLowerCase(Locale.ROOT).endsWith(".png")) {
                continue;
            }
            boolean slim = fileName.toLowerCase(Locale.ROOT).endsWith(".slim.png");
            String name = fileName.substring(0, fileName.length() - (slim ? 9 : 4));
            // Ids are derived here from the file name as version 3 offline-player UUIDs, whereas
            // the real Mojang API returns each account's own id.
            UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
            Skin uploaded = this.uploads.get(uuid);
            try {
                skins.add(uploaded != null ? new Skin(uuid, name, uploaded.bytes(), uploaded.slim())
                    : new Skin(uuid, name, Files.readAllBytes(file), slim));
            } catch (IOException ignored) {
                // an unreadable file is no player
            }
        }
        for (Skin upload : this.uploads.values()) {
            if (skins.stream().noneMatch(skin -> skin.uuid().equals(upload.uuid()))) {
                skins.add(upload);
            }
        }
        skins.sort(Comparator.comparing(skin -> skin.name().toLowerCase(Locale.ROOT)));
        return skins;
    }

    private void profileByName(Context ctx) {
        Skin skin = skins().stream().filter(s -> s.name().equalsIgnoreCase(ctx.pathParam("name"))).findFirst().orElse(null);
        if (skin == null) {
            SupabaseStandIn.error(ctx, 404, "Couldn't find any profile with name " + ctx.pathParam("name"));
            return;
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("id", skin.uuid().toString().replace("-", ""));
        reply.addProperty("name", skin.name());
        SupabaseStandIn.json(ctx, 200, reply);
    }

    /** The profile with its base64 textures property: skin url and, for slim skins, the model. */
    private void sessionProfile(Context ctx) {
        String id = ctx.pathParam("id").replace("-", "");
        Skin skin = skins().stream().filter(s -> s.uuid().toString().replace("-", "").equals(id)).findFirst().orElse(null);
        if (skin == null) {
            ctx.status(204);
            return;
        }
        JsonObject texture = new JsonObject();
        texture.addProperty("url", textureUrl(ctx, skin.bytes()));
        if (skin.slim()) {
            JsonObject metadata = new JsonObject();
            metadata.addProperty("model", "slim");
            texture.add("metadata", metadata);
        }
        JsonObject textureMap = new JsonObject();
        textureMap.add("SKIN", texture);
        JsonObject value = new JsonObject();
        value.addProperty("timestamp", System.currentTimeMillis());
        value.addProperty("profileId", id);
        value.addProperty("profileName", skin.name());
        value.add("textures", textureMap);
        JsonObject property = new JsonObject();
        property.addProperty("name", "textures");
        // The textures property is never signed here, whatever the request asks. The real session
        // server adds a signature when called with unsigned=false.
        property.addProperty("value", Base64.getEncoder().encodeToString(value.toString().getBytes(StandardCharsets.UTF_8)));
        JsonArray properties = new JsonArray();
        properties.add(property);
        JsonObject reply = new JsonObject();
        reply.addProperty("id", id);
        reply.addProperty("name", skin.name());
        reply.add("properties", properties);
        SupabaseStandIn.json(ctx, 200, reply);
    }

    /** Skins whose name contains the filter, by name, one page at a time. */
    private void gallery(Context ctx) {
        String filter = ctx.queryParam("filter") == null ? "" : ctx.queryParam("filter").toLowerCase(Locale.ROOT);
        int page = Integer.parseInt(ctx.queryParam("page") == null ? "0" : ctx.queryParam("page"));
        int size = Integer.parseInt(ctx.queryParam("size") == null ? "12" : ctx.queryParam("size"));
        List<Skin> matches = skins().stream().filter(skin -> skin.name().toLowerCase(Locale.ROOT).contains(filter)).toList();
        JsonArray skins = new JsonArray();
        for (Skin skin : matches.subList(Math.min(matches.size(), page * size), Math.min(matches.size(), (page + 1) * size))) {
            JsonObject row = new JsonObject();
            row.addProperty("uuid", skin.uuid().toString());
            row.addProperty("name", skin.name());
            row.addProperty("variant", skin.slim() ? "slim" : "classic");
            row.addProperty("url", textureUrl(ctx, skin.bytes()));
            skins.add(row);
        }
        JsonObject reply = new JsonObject();
        reply.add("skins", skins);
        reply.addProperty("hasMore", (page + 1) * size < matches.size());
        SupabaseStandIn.json(ctx, 200, reply);
    }

    /** The token owner's new skin: a 64x64 or 64x32 PNG, else 400. */
    private void uploadSkin(Context ctx) throws IOException {
        UUID owner = owner(ctx);
        if (owner == null) {
            return;
        }
        UploadedFile file = ctx.uploadedFile("file");
        byte[] bytes = file == null ? new byte[0] : file.content().readAllBytes();
        BufferedImage image = bytes.length == 0 ? null : ImageIO.read(new ByteArrayInputStream(bytes));
        if (image == null || image.getWidth() != 64 || (image.getHeight() != 64 && image.getHeight() != 32)) {
            SupabaseStandIn.error(ctx, 400, "Invalid skin: a 64x64 or 64x32 PNG is required");
            return;
        }
        String name = skins().stream().filter(skin -> skin.uuid().equals(owner)).map(Skin::name).findFirst().orElse("");
        boolean slim = "slim".equalsIgnoreCase(ctx.formParam("variant"));
        this.uploads.put(owner, new Skin(owner, name, bytes, slim));
        System.out.println("[SERVICES] skin of " + owner + " replaced (" + bytes.length + " bytes, " + (slim ? "slim" : "classic") + ")");
        // Answers only id and skinUrl. The real skin upload answers with the full profile,
        // including its skins list.
        JsonObject reply = new JsonObject();
        reply.addProperty("id", owner.toString().replace("-", ""));
        reply.addProperty("skinUrl", textureUrl(ctx, bytes));
        SupabaseStandIn.json(ctx, 200, reply);
    }

    /**
     * The sign-in service is not rebuilt: a bearer token is taken as its owner's profile id (the
     * launcher's default token), anything else is refused with 401.
     */
    private UUID owner(Context ctx) {
        String header = ctx.header("Authorization");
        String token = header == null ? "" : header.replaceFirst("^Bearer ", "").trim();
        try {
            return UUID.fromString(token.length() == 32
                ? token.replaceFirst("(.{8})(.{4})(.{4})(.{4})(.{12})", "$1-$2-$3-$4-$5") : token);
        } catch (IllegalArgumentException exception) {
            SupabaseStandIn.error(ctx, 401, "Unauthorized");
            return null;
        }
    }

    /** Modrinth search: one project a file of the facet's folder, the query matched in the title. */
    private void search(Context ctx) {
        String facets = ctx.queryParam("facets") == null ? "[]" : ctx.queryParam("facets");
        String type = facets.contains("shader") ? "shader" : facets.contains("datapack") ? "datapack" : "resourcepack";
        String query = ctx.queryParam("query") == null ? "" : ctx.queryParam("query").toLowerCase(Locale.ROOT);
        int offset = Integer.parseInt(ctx.queryParam("offset") == null ? "0" : ctx.queryParam("offset"));
        int limit = Integer.parseInt(ctx.queryParam("limit") == null ? "10" : ctx.queryParam("limit"));
        // Matches a plain substring of the file name, in file-name order. Modrinth's search ranks
        // its hits by relevance by default.
        List<Path> matches = list(this.dir.resolve("content").resolve(type)).stream()
            .filter(file -> title(file).toLowerCase(Locale.ROOT).contains(query)).toList();
        JsonArray hits = new JsonArray();
        for (Path file : matches.subList(Math.min(offset, matches.size()), Math.min(matches.size(), offset + limit))) {
            JsonObject hit = new JsonObject();
            hit.addProperty("project_id", type + "-" + file.getFileName().toString().replaceAll("[^A-Za-z0-9]", "_"));
            hit.addProperty("project_type", type);
            hit.addProperty("title", title(file));
            hit.addProperty("author", owner(file));
            hit.addProperty("downloads", this.downloads.getOrDefault(hit.get("project_id").getAsString(), 0));
            hits.add(hit);
        }
        JsonObject reply = new JsonObject();
        reply.add("hits", hits);
        reply.addProperty("offset", offset);
        reply.addProperty("limit", limit);
        reply.addProperty("total_hits", matches.size());
        SupabaseStandIn.json(ctx, 200, reply);
    }

    private void versions(Context ctx) {
        Path file = project(ctx.pathParam("id"));
        if (file == null) {
            SupabaseStandIn.error(ctx, 404, "Project not found");
            return;
        }
        JsonObject primary = new JsonObject();
        primary.addProperty("url", base(ctx) + "/files/" + ctx.pathParam("id") + "/" + file.getFileName());
        primary.addProperty("filename", file.getFileName().toString());
        primary.addProperty("primary", true);
        JsonArray files = new JsonArray();
        files.add(primary);
        JsonObject version = new JsonObject();
        version.addProperty("project_id", ctx.pathParam("id"));
        version.addProperty("name", title(file));
        version.add("files", files);
        JsonArray reply = new JsonArray();
        reply.add(version);
        SupabaseStandIn.json(ctx, 200, reply);
    }

    private void file(Context ctx) throws IOException {
        Path file = project(ctx.pathParam("id"));
        if (file == null || !file.getFileName().toString().equals(ctx.pathParam("file"))) {
            SupabaseStandIn.error(ctx, 404, "File not found");
            return;
        }
        this.downloads.merge(ctx.pathParam("id"), 1, Integer::sum);
        ctx.contentType("application/octet-stream").result(Files.readAllBytes(file));
    }

    private Path project(String id) {
        String[] parts = id.split("-", 2);
        if (parts.length < 2) {
            return null;
        }
        return list(this.dir.resolve("content").resolve(parts[0])).stream()
            .filter(file -> file.getFileName().toString().replaceAll("[^A-Za-z0-9]", "_").equals(parts[1])).findFirst().orElse(null);
    }

    private String textureUrl(Context ctx, byte[] bytes) {
        try {
            String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
            this.textures.put(hash, bytes);
            return base(ctx) + "/texture/" + hash;
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
    }

    private static String base(Context ctx) {
        return ctx.scheme() + "://" + ctx.host();
    }

    private static String title(Path file) {
        String name = file.getFileName().toString();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private static String owner(Path file) {
        try {
            return Files.getOwner(file).getName();
        } catch (IOException exception) {
            return "";
        }
    }

    private static List<Path> list(Path folder) {
        if (!Files.isDirectory(folder)) {
            return List.of();
        }
        try (Stream<Path> stream = Files.list(folder)) {
            return stream.filter(Files::isRegularFile).sorted().toList();
        } catch (IOException exception) {
            return List.of();
        }
    }
}
