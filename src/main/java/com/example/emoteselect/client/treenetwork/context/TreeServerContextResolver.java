/*
 * Turns the current server's address into a context. No server, a blank address or no level gives
 * the inactive none(); otherwise a hash of the address marks the context as active.
 */
package com.example.emoteselect.client.treenetwork.context;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;

/**
 * Resolves the context from the current server. The address is hashed, so it is never sent.
 */
public final class TreeServerContextResolver {
    private TreeServerContextResolver() {}

    public static TreeNetworkContext resolve(Minecraft client) {
        ServerData server = client.getCurrentServer();
        if (server == null || server.ip == null || server.ip.isBlank() || client.level == null) {
            return TreeNetworkContext.none();
        }
        try {
            // The address is trimmed and lower-cased first, so case and surrounding spaces do not
            // change the hash.
            byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(server.ip.trim().toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8));
            // Only the first 16 of the 32 digest bytes are kept, giving 32 hex characters.
            return new TreeNetworkContext(HexFormat.of().formatHex(digest, 0, 16), true);
        } catch (NoSuchAlgorithmException exception) {
            // Every Java platform must provide SHA-256, so this exception is not expected.
            throw new IllegalStateException(exception);
        }
    }
}
