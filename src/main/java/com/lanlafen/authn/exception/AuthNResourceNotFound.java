/*
 * Unchecked and carries only a message; handlers that catch AuthServerException or AuthNException
 * also receive it.
 */
package com.lanlafen.authn.exception;

public class AuthNResourceNotFound extends AuthServerException {

  public AuthNResourceNotFound(String message) {
    super(message);
  }
}
