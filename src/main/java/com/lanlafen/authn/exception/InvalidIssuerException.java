/*
 * Unchecked ConfigurationException subtype carrying only a message; catching AuthServerException
 * will not catch it.
 */
package com.lanlafen.authn.exception;

public class InvalidIssuerException extends ConfigurationException {

  public InvalidIssuerException(String message) {
    super(message);
  }
}
