// Stand-in for authlib's game profile (not the library).
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID id, String name) {
}
