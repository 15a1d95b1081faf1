/*
 * Declares the asynchronous backend calls, which NoopTreeBackendClient and SupabaseBackendClient
 * implement. Each call returns a CompletableFuture, and the calls that take a TreeIdentity act as
 * that signed-in user, so a session from signInAnonymously comes first.
 */
package com.example.emoteselect.client.treenetwork.backend;

import com.example.emoteselect.client.TreeSuggestion;
import com.example.emoteselect.client.treenetwork.appearance.TreeAppearanceState;
import com.example.emoteselect.client.treenetwork.auth.TreeIdentity;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * The Tree Network's backend: sign-in, profile, appearances and suggestions.
 */
public interface TreeBackendClient {
    /**
     * A backend session of an anonymous user.
     */
    record Session(String userId, String accessToken) {}

    CompletableFuture<Session> signInAnonymously();

    /**
     * The two upserts complete with null on success.
     */
    CompletableFuture<Void> upsertProfile(TreeIdentity identity, String clientVersion, int protocolVersion);

    CompletableFuture<Void> upsertAppearance(TreeIdentity identity, TreeAppearanceState state);

    CompletableFuture<List<TreeAppearanceState>> fetchAppearance(TreeIdentity identity, List<UUID> uuids);

    CompletableFuture<List<TreeSuggestion>> fetchSuggestions(TreeIdentity identity);
}
