package com.example.emoteselect.client.treenetwork.auth;

import java.util.concurrent.CompletableFuture;

/**
 * Gives the identity the network acts as.
 */
public interface TreeIdentityProvider {
    CompletableFuture<TreeIdentity> authenticate();
}
