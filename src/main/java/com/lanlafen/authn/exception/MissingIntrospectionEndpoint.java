/*
 * Unchecked ConfigurationException subtype carrying only a message; catching AuthServerException
 * will not catch it.
 */
package com.lanlafen.authn.exception;

public class MissingIntrospectionEndpoint extends ConfigurationException {

  public MissingIntrospectionEndpoint(String message) {
    super(message);
  }
}
