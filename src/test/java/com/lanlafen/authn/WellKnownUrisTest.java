/*
 * WellKnownUris.validate checks the required fields in order and names the first one missing.
 */
package com.lanlafen.authn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanlafen.authn.exception.AuthNException;

import org.junit.jupiter.api.Test;

class WellKnownUrisTest {

  @Test
  void validateNamesTheFirstMissingField() {
    var uris = new WellKnownUris().issuer("https://issuer").tokenEndpoint(" ");
    assertEquals("well_known configuration invalid: Authorization endpoint is empty",
        assertThrows(AuthNException.class, uris::validate).getMessage());

    uris.authorizationEndpoint("https://issuer/authorize");
    assertEquals("well_known configuration invalid: Token endpoint is empty",
        assertThrows(AuthNException.class, uris::validate).getMessage());

    uris.tokenEndpoint("https://issuer/token");
    assertEquals("well_known configuration invalid: jwks uri is empty",
        assertThrows(AuthNException.class, uris::validate).getMessage());

    uris.jwksUri("https://issuer/keys");
    uris.validate();
  }
}
