/*
 * Serves tree suggestions that are fetched from the backend in the background and cached between
 * fetches. Each call to suggestions() checks whether a refresh is due and, if the network is READY
 * with an identity and no fetch is already running, starts one asynchronously. The call itself
 * never waits and returns whatever list is cached: empty until the first fetch succeeds, then the
 * latest successful result. The AtomicBoolean and the two volatile fields are the only state
 * shared with the completion callback.
 */
package com.example.emoteselect.client.treenetwork.suggestions;

import com.example.emoteselect.client.TreeSuggestion;
import com.example.emoteselect.client.TreeSuggestionService;
import com.example.emoteselect.client.treenetwork.TreeNetworkManager;
import com.example.emoteselect.client.treenetwork.TreeNetworkStatus;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Suggestions read from the backend once the network is READY, refreshed every minute; empty
 * before.
 */
public final class RemoteTreeSuggestionService implements TreeSuggestionService {
    private static final long REFRESH_MILLIS = 60_000L;
    private final AtomicBoolean loading = new AtomicBoolean();
    private volatile List<TreeSuggestion> suggestions = List.of();
    private volatile long loadedAt;

    @Override
    public List<TreeSuggestion> suggestions() {
        TreeNetworkManager network = TreeNetworkManager.instance();
        // A zero loadedAt means no fetch has completed yet, so the first eligible call fetches at
        // once. For example, with loadedAt at 1,000 the next fetch is due from time 61,000 (61,000
        // - 1,000 = 60,000); at 60,999 the gap is 59,999 and nothing is started.
        boolean due = this.loadedAt == 0L || System.currentTimeMillis() - this.loadedAt >= REFRESH_MILLIS;
        // compareAndSet is checked last, so the flag is claimed only when a fetch will really
        // start, and at most one fetch runs at a time across threads.
        if (due && network.status() == TreeNetworkStatus.READY && network.identity() != null && this.loading.compareAndSet(false, true)) {
            network.backend().fetchSuggestions(network.identity()).whenComplete((list, error) -> {
                if (error == null) {
                    this.suggestions = List.copyOf(list);
                } else {
                    network.log("Suggestions unavailable: " + error.getMessage());
                }
                // The timestamp is stamped on failure too, so a failing backend is retried at most
                // once per minute rather than on every call.
                this.loadedAt = System.currentTimeMillis();
                // The flag is cleared only after the timestamp is written, so a caller that wins
                // the next compareAndSet already sees the fresh loadedAt.
                this.loading.set(false);
            });
        }
        return this.suggestions;
    }
}
