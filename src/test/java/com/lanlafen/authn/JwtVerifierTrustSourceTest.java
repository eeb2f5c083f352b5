/*
 * A standalone JwtVerifier trusting a discovery document and an extra issuer name.
 */
package com.lanlafen.authn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanlafen.authn.standin.IdentityProviderStandIn;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;

import org.junit.jupiter.api.Test;

class JwtVerifierTrustSourceTest {

  @Test
  void verifiesTokensOfTheDocumentsIssuerAndTheExtraOne() {
    var extraIssuer = "https://extra.example/issuer";
    // The verifier fetches the discovery document and signing keys through the library's
    // HttpClient. Both the provider and the client are closed at the end.
    try (var idp = IdentityProviderStandIn.start(); var httpClient = new HttpClient()) {
      // Keys come from the discovery document. Tokens naming the extra issuer are accepted when
      // signed with those same keys.
      var verifier = JwtVerifier.builder().clock(Clock.systemUTC())
          .trustSource(httpClient, idp.wellKnownUri(), extraIssuer).build();
      var expiresAt = Instant.now().plus(Duration.ofHours(1));

      var token = idp.signToken("alice", idp.issuer(), expiresAt);
      // canVerify is true for a token whose issuer the verifier trusts.
      assertTrue(verifier.canVerify(token));
      assertEquals("alice", verifier.verify(token).getSubject());

      var extra = idp.signToken("bob", extraIssuer, expiresAt);
      // The extra issuer's token is signed by the same provider key, so it verifies as well.
      assertEquals("bob", verifier.verify(extra).getSubject());

      // For an untrusted issuer, canVerify returns false instead of throwing.
      assertFalse(verifier.canVerify(idp.signToken("alice", "https://elsewhere.example/", expiresAt)));
    }
  }
}
