/*
 * Unchecked ConfigurationException subtype; only a message can be given, with no cause chained.
 */
package com.lanlafen.authn.exception;

public class MissingRevocationEndpoint extends ConfigurationException {

  public MissingRevocationEndpoint(String message) {
    super(message);
  }
}
