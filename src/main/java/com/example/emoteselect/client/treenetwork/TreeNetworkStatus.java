package com.example.emoteselect.client.treenetwork;

/**
 * Where the Tree Network stands; actions need READY.
 */
public enum TreeNetworkStatus {
    DISABLED,
    INITIALIZING,
    AUTHENTICATING,
    SYNCING,
    READY,
    OFFLINE,
    ERROR
}
