/*
 * Unchecked AuthServerException subtype; it can be caught as AuthNException, and only a message
 * can be given.
 */
package com.lanlafen.authn.exception;

public class UserNotAssignedToApplication extends AuthServerException {

  public UserNotAssignedToApplication(String message) {
    super(message);
  }
}
