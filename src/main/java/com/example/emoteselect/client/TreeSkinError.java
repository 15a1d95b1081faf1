package com.example.emoteselect.client;

/**
 * Why an account skin change failed.
 */
public enum TreeSkinError
{
  AUTHENTICATION_FAILED,
  SESSION_EXPIRED,
  INVALID_SKIN,
  NETWORK_ERROR,
  RATE_LIMITED,
  SERVICE_UNAVAILABLE,
  UNKNOWN
}
