package com.example.emoteselect.client.treenetwork.context;

/**
 * The server the client is on, as a hash of its address; inactive off multiplayer servers.
 */
public record TreeNetworkContext(String hash, boolean active) {
    public static TreeNetworkContext none() {
        return new TreeNetworkContext("", false);
    }
}
