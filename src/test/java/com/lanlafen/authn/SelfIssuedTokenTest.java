/*
 * Self-issued tokens of the internal API client, signed and checked with a fixed key pair.
 */
package com.lanlafen.authn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.auth0.jwt.exceptions.SignatureVerificationException;
import com.auth0.jwt.exceptions.TokenExpiredException;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.time.Clock;
import java.time.Duration;

import org.junit.jupiter.api.Test;

class SelfIssuedTokenTest {

  private static final String ISSUER = "https://service.example/self";

  @Test
  void issuesAndValidatesItsOwnTokens() throws Exception {
    KeyPair keys = newKeyPair();
    try (var client = client(Clock.systemUTC(), keys)) {
      var token = client.issueJWT("role", "client-7", "orders-api", Duration.ofMinutes(5));
      var decoded = client.validateSelfIssuedJWT(token);
      assertEquals(ISSUER, decoded.getIssuer());
      assertEquals("role", decoded.getSubject());
      assertEquals("orders-api", decoded.getClaim("scope").asString());
    }
  }

  @Test
  void refusesExpiredTokensAndTokensOfAnotherKey() throws Exception {
    KeyPair keys = newKeyPair();
    try (var client = client(Clock.systemUTC(), keys);
         var stranger = client(Clock.systemUTC(), newKeyPair());
         var pastClient = client(Clock.offset(Clock.systemUTC(), Duration.ofHours(-2)), keys)) {
      var expired = pastClient.issueJWT("role", "client", "api", Duration.ofMinutes(5));
      assertThrows(TokenExpiredException.class, () -> client.validateSelfIssuedJWT(expired));

      var foreign = stranger.issueJWT("role", "client", "api", Duration.ofMinutes(5));
      assertThrows(SignatureVerificationException.class, () -> client.validateSelfIssuedJWT(foreign));
    }
  }

  private static InternalApiAuthNClient client(Clock clock, KeyPair keys) {
    var builder = AuthNClient.buildInternalApiClient();
    builder.clock(clock);
    return builder.selfIssuedTokenIssuer(ISSUER)
        .selfIssuedTokenIssuer((RSAPublicKey) keys.getPublic(), (RSAPrivateKey) keys.getPrivate())
        .build();
  }

  private static KeyPair newKeyPair() throws Exception {
    var generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    return generator.generateKeyPair();
  }
}
