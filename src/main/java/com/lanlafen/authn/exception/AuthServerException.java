/*
 * Unchecked base that carries only a message; several server-side errors extend it, and it is
 * itself an AuthNException.
 */
package com.lanlafen.authn.exception;

public class AuthServerException extends AuthNException {

  public AuthServerException(String message) {
    super(message);
  }
}
