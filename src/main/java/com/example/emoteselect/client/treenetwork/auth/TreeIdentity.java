package com.example.emoteselect.client.treenetwork.auth;

import java.util.UUID;

/**
 * The backend user (anonymous sign-in) joined with the Minecraft user it stands for.
 */
public record TreeIdentity(String userId, String accessToken, UUID minecraftUuid, String minecraftName) {
}
