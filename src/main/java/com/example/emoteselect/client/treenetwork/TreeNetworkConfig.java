/*
 * Reads the network's base URL and publishable key once through load, and reports through
 * disabledReason whether both are present. The private flag present separates a missing file from
 * one that exists but gave no values, and usable is just disabledReason being empty.
 */
package com.example.emoteselect.client.treenetwork;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.client.Minecraft;

/**
 * Supabase URL and publishable key from config/tree_network.json in the game directory.
 */
public final class TreeNetworkConfig {
    private final boolean present;
    private final String supabaseUrl;
    private final String publicKey;

    private TreeNetworkConfig(boolean present, String supabaseUrl, String publicKey) {
        this.present = present;
        this.supabaseUrl = supabaseUrl;
        this.publicKey = publicKey;
    }

    /**
     * Reads the file; a missing or unreadable file gives a config that is not usable.
     */
    public static TreeNetworkConfig load() {
        Minecraft client = Minecraft.getInstance();
        // Without a client instance there is no game directory, so this counts as a missing file.
        if (client == null) {
            return new TreeNetworkConfig(false, "", "");
        }
        Path file = client.gameDirectory.toPath().resolve("config").resolve("tree_network.json");
        if (!Files.isRegularFile(file)) {
            return new TreeNetworkConfig(false, "", "");
        }
        try (Reader reader = Files.newBufferedReader(file)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            // The JSON key publishableKey fills publicKey.
            return new TreeNetworkConfig(true, string(json, "supabaseUrl"), string(json, "publishableKey"));
        } catch (Exception exception) {
            // An unreadable or non-object file still counts as present, with both values blank, so
            // the reported reason becomes that both values are missing.
            return new TreeNetworkConfig(true, "", "");
        }
    }

    public boolean usable() {
        return disabledReason().isEmpty();
    }

    /**
     * What is missing, or empty when the config is usable.
     */
    public Optional<String> disabledReason() {
        if (!this.present) {
            return Optional.of("config/tree_network.json not found");
        }
        // The case where both are blank is reported in one message before the single checks, and
        // this order decides which text a caller shows.
        if (this.supabaseUrl.isBlank() && this.publicKey.isBlank()) {
            return Optional.of("supabaseUrl and publishableKey missing");
        }
        if (this.supabaseUrl.isBlank()) {
            return Optional.of("supabaseUrl missing");
        }
        if (this.publicKey.isBlank()) {
            return Optional.of("publishableKey missing");
        }
        return Optional.empty();
    }

    public String supabaseUrl() {
        return this.supabaseUrl;
    }

    public String publicKey() {
        return this.publicKey;
    }

    private static String string(JsonObject json, String key) {
        // A missing key or a non-primitive value (object, array or JSON null) gives ""; a value of
        // only spaces trims to "" and counts as missing.
        return json.has(key) && json.get(key).isJsonPrimitive() ? json.get(key).getAsString().trim() : "";
    }
}
