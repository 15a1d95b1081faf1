package com.example.emoteselect.client.treenetwork.auth;

import com.example.emoteselect.client.treenetwork.backend.TreeBackendClient;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;

/**
 * Anonymous sign-in at the backend, joined with the Minecraft user's uuid and name as the client
 * states them (not verified).
 */
public final class DevelopmentTreeIdentityProvider implements TreeIdentityProvider {
    private final TreeBackendClient backend;

    public DevelopmentTreeIdentityProvider(TreeBackendClient backend) {
        this.backend = backend;
    }

    @Override
    public CompletableFuture<TreeIdentity> authenticate() {
        User user = Minecraft.getInstance().getUser();
        return this.backend.signInAnonymously()
            .thenApply(session -> new TreeIdentity(session.userId(), session.accessToken(), user.getProfileId(), user.getName()));
    }
}
