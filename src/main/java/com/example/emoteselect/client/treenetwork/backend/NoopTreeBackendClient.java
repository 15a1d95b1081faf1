/*
 * Answers every backend call at once without network access: the two upserts complete with null
 * and the two fetches with empty immutable lists, so chained callers carry on normally. Only
 * signInAnonymously fails, so work that needs a session stops at authentication.
 */
package com.example.emoteselect.client.treenetwork.backend;

import com.example.emoteselect.client.TreeSuggestion;
import com.example.emoteselect.client.treenetwork.appearance.TreeAppearanceState;
import com.example.emoteselect.client.treenetwork.auth.TreeIdentity;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * The backend while the network is disabled: nothing is sent, reads are empty and sign-in fails.
 */
public final class NoopTreeBackendClient implements TreeBackendClient {
    @Override
    public CompletableFuture<Session> signInAnonymously() {
        // The returned future has already failed; join or get on it throws with this
        // IllegalStateException as the cause.
        return CompletableFuture.failedFuture(new IllegalStateException("Tree Network disabled"));
    }

    @Override
    public CompletableFuture<Void> upsertProfile(TreeIdentity identity, String clientVersion, int protocolVersion) {
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletableFuture<Void> upsertAppearance(TreeIdentity identity, TreeAppearanceState state) {
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletableFuture<List<TreeAppearanceState>> fetchAppearance(TreeIdentity identity, List<UUID> uuids) {
        return CompletableFuture.completedFuture(List.of());
    }

    @Override
    public CompletableFuture<List<TreeSuggestion>> fetchSuggestions(TreeIdentity identity) {
        return CompletableFuture.completedFuture(List.of());
    }
}
