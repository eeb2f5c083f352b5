/*
 * Unchecked base that carries only a message; it sits beside AuthServerException under
 * AuthNException, so catching one misses the other.
 */
package com.lanlafen.authn.exception;

public class ConfigurationException extends AuthNException {

  public ConfigurationException(String message) {
    super(message);
  }
}
