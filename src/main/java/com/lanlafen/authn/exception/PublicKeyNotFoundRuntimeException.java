package com.lanlafen.authn.exception;

/**
 * This Exception occurs when not able to find the requested public key.
 */
public class PublicKeyNotFoundRuntimeException extends ConfigurationException {

  /**
   * Extends ConfigurationException, not AuthServerException, so configuration handlers catch it.
   */
  public PublicKeyNotFoundRuntimeException(String message) {
    super(message);
  }
}
