/*
 * Holds a success message or an error message; each flag only checks that its own field is
 * non-blank, so both can be true or both false.
 */
package com.lanlafen.authn;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.Nullable;

public record CreateOrUpdateUserResponse(
    @JsonProperty("message") @Nullable String message,
    @JsonProperty("errorMessage") @Nullable String errorMessage) {

  public boolean isSuccess() {
    return message != null && !message.isBlank();
  }

  public boolean isError() {
    return errorMessage != null && !errorMessage.isBlank();
  }
}
