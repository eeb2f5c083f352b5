/*
 * Holds the active flag from a token introspection response, which Jackson binds through the
 * annotated constructor.
 */
package com.lanlafen.authn;

import com.fasterxml.jackson.annotation.JsonProperty;

public class IntrospectionResult {
  @JsonProperty("active")
  private final boolean active;

  public IntrospectionResult(@JsonProperty("active") boolean active) {
    this.active = active;
  }

  @JsonProperty("active")
  public boolean isActive() {
    return active;
  }
}
