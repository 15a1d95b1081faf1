/*
 * Constants shared by the tree network: the protocol version sent with the profile upsert, size
 * limits and realtime message type names.
 */
package com.example.emoteselect.client.treenetwork;

public final class TreeNetworkProtocol {
    public static final int VERSION = 1;
    public static final int MAX_ID_LENGTH = 96;
    public static final int MAX_COSMETICS = 24;
    public static final String MSG_PRESENCE = "presence";
    public static final String MSG_APPEARANCE_UPDATE = "appearance_update";
    public static final String MSG_EMOTE_START = "emote_start";
    public static final String MSG_EMOTE_STOP = "emote_stop";

    private TreeNetworkProtocol() {}
}
