package com.example.emoteselect.client.treenetwork.appearance;

import java.util.List;
import java.util.UUID;

/**
 * A player's cosmetics as the network shares them: the list, and one id per single slot ("" for
 * none).
 */
public record TreeAppearanceState(UUID minecraftUuid, List<String> cosmetics, String aura, String particle,
                                  String arrowtrail, String nametag) {
}
