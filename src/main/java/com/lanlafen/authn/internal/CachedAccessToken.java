/*
 * Holds one access token with its expiry in epoch milliseconds, so a client reuses the token until
 * the clock reaches the expiry; clear drops it so the next call fetches a new one.
 */
package com.lanlafen.authn.internal;

import java.time.Clock;

import javax.annotation.Nullable;

public class CachedAccessToken {

  private @Nullable String accessToken;
  private long expiresAtMillis;

  public synchronized boolean isValid(Clock clock) {
    return accessToken != null && clock.millis() < expiresAtMillis;
  }

  public synchronized void update(String accessToken, long expiresAtMillis) {
    this.accessToken = accessToken;
    this.expiresAtMillis = expiresAtMillis;
  }

  public synchronized @Nullable String getAccessToken() {
    return accessToken;
  }

  public synchronized void clear() {
    accessToken = null;
    expiresAtMillis = 0;
  }
}
