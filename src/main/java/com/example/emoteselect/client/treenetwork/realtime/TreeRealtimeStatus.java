package com.example.emoteselect.client.treenetwork.realtime;

/**
 * State of the realtime channel.
 */
public enum TreeRealtimeStatus {
    DISABLED,
    DISCONNECTED,
    CONNECTING,
    JOINED,
    RECONNECTING,
    ERROR
}
