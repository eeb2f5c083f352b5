/*
 * Unchecked AuthServerException subtype; callers pass a message, and no underlying cause can be
 * attached.
 */
package com.lanlafen.authn.exception;

public class InvalidRefreshToken extends AuthServerException {

  public InvalidRefreshToken(String message) {
    super(message);
  }
}
