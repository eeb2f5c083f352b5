/*
 * Unchecked AuthServerException subtype; only this message constructor is offered, so no cause can
 * be chained.
 */
package com.lanlafen.authn.exception;

public class InvalidAuthorizationCode extends AuthServerException {

  public InvalidAuthorizationCode(String message) {
    super(message);
  }
}
