package com.lanlafen.authn.exception;

/**
 * The AuthNException super class used as a base class for all
 * AuthNException
 *
 */
public class AuthNException extends RuntimeException {

  /**
   * Unchecked, so callers need not declare it; catching it covers every exception here.
   */
  public AuthNException(String message) {
    super(message);
  }

  /**
   * Keeps the wrapped exception as the cause; the subclasses here accept only a message.
   */
  public AuthNException(String message, Exception exception) {
    super(message, exception);
  }
}
