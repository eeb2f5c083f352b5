/*
 * Unchecked AuthServerException subtype; only this message constructor is offered, so no cause can
 * be chained.
 */
package com.lanlafen.authn.exception;

public class InvalidClientCredentials extends AuthServerException {

  public InvalidClientCredentials(String message) {
    super(message);
  }
}
