/*
 * Unchecked and carries only a message; it can be caught as AuthServerException, AuthNException or
 * RuntimeException.
 */
package com.lanlafen.authn.exception;

public class InsufficientPrivilegeException extends AuthServerException {

  public InsufficientPrivilegeException(String message) {
    super(message);
  }
}
