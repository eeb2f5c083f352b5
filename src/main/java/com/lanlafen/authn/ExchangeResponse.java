/*
 * Immutable value holding the id, access and refresh tokens and the expiry from a token exchange
 * response, with value-based equality.
 */
package com.lanlafen.authn;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import javax.annotation.Nullable;

public final class ExchangeResponse {
  @Nullable
  @JsonProperty("id_token")
  private final String idToken;

  @Nullable
  @JsonProperty("access_token")
  private final String accessToken;

  @Nullable
  @JsonProperty("refresh_token")
  private final String refreshToken;

  /**
   * Integer rather than int, so an absent expires_in stays null instead of becoming 0.
   */
  @Nullable
  @JsonProperty("expires_in")
  private final Integer expiresIn;

  /**
   * Every parameter is bound by its snake_case JSON name, so Jackson can build the object through
   * this constructor; missing keys arrive as null.
   */
  public ExchangeResponse(
      @JsonProperty("id_token") @Nullable String idToken,
      @JsonProperty("access_token") @Nullable String accessToken,
      @JsonProperty("refresh_token") @Nullable String refreshToken,
      @JsonProperty("expires_in") @Nullable Integer expiresIn) {
    this.idToken = idToken;
    this.accessToken = accessToken;
    this.refreshToken = refreshToken;
    this.expiresIn = expiresIn;
  }

  /**
   * The getters keep the snake_case names, so serialization writes the same keys that
   * deserialization reads.
   */
  @Nullable
  @JsonProperty("id_token")
  public String idToken() {
    return idToken;
  }

  @Nullable
  @JsonProperty("access_token")
  public String accessToken() {
    return accessToken;
  }

  @Nullable
  @JsonProperty("refresh_token")
  public String refreshToken() {
    return refreshToken;
  }

  @Nullable
  @JsonProperty("expires_in")
  public Integer expiresIn() {
    return expiresIn;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    // The check compares exact classes, and fields are compared with Objects.equals, so two
    // responses that lack the same tokens are equal.
    if (obj == null || obj.getClass() != getClass()) {
      return false;
    }
    final ExchangeResponse that = (ExchangeResponse) obj;
    return Objects.equals(idToken, that.idToken)
        && Objects.equals(accessToken, that.accessToken)
        && Objects.equals(refreshToken, that.refreshToken)
        && Objects.equals(expiresIn, that.expiresIn);
  }

  @Override
  public int hashCode() {
    return Objects.hash(idToken, accessToken, refreshToken, expiresIn);
  }

  @Override
  public String toString() {
    return "ExchangeResponse["
        + "idToken=" + idToken + ", "
        + "accessToken=" + accessToken + ", "
        + "refreshToken=" + refreshToken + ", "
        + "expiresIn=" + expiresIn + ']';
  }
}
