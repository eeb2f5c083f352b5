/*
 * Unchecked AuthServerException subtype; callers pass a message, and no underlying cause can be
 * attached.
 */
package com.lanlafen.authn.exception;

public class InvalidUsernamePassword extends AuthServerException {

  public InvalidUsernamePassword(String message) {
    super(message);
  }
}
