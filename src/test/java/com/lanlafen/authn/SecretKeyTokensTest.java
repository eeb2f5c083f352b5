/*
 * Tokens signed with a key pair from Secrets Manager by JwtCreator and verified by a JwtVerifier
 * that trusts the same secret, including the re-read of rotated keys.
 */
package com.lanlafen.authn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanlafen.authn.exception.PublicKeyNotFoundRuntimeException;
import com.lanlafen.authn.standin.AwsStandIn;

import java.time.Duration;

import org.junit.jupiter.api.Test;

import software.amazon.awssdk.services.secretsmanager.SecretsManagerClient;

class SecretKeyTokensTest {

  private static final String ISSUER = "https://tokens.example";
  private static final Duration KEYS_CACHE = Duration.ofMinutes(10);

  @Test
  void signsWithTheSecretsKeyAndReReadsRotatedKeysAfterTheCacheDuration() throws Exception {
    var aws = AwsStandIn.start();
    aws.putSecret("tokens/dev/jwt-keys", TestSupport.newKeySecret("key-1"));
    var clock = new TestSupport.MutableClock();
    try (var secretsManager = SecretsManagerClient.create()) {
      var creator = JwtCreator.create(secretsManager, ISSUER, "tokens/{ENV}/jwt-keys", "DEV", KEYS_CACHE, clock);
      var verifier = JwtVerifier.builder().clock(clock).keysCacheDuration(KEYS_CACHE)
          .secretsManagerCLient(secretsManager).trustSource(ISSUER, "tokens/{ENV}/jwt-keys", "Dev").build();

      var token = creator.builder().subject("alice").audience("orders-api").addClaim("scope", "read")
          .issuedAt(clock.instant()).expiresAt(clock.instant().plus(Duration.ofDays(1))).jwtId("t-1").sign();
      var decoded = verifier.verify(token);
      assertEquals("key-1", decoded.getKeyId());
      assertEquals(ISSUER, decoded.getIssuer());
      assertEquals("read", decoded.getClaim("scope").asString());

      aws.putSecret("tokens/dev/jwt-keys", TestSupport.newKeySecret("key-2"));
      clock.advance(KEYS_CACHE.minusSeconds(1));
      verifier.verify(token);
      clock.advance(Duration.ofSeconds(1));
      assertThrows(PublicKeyNotFoundRuntimeException.class, () -> verifier.verify(token));
      assertEquals("key-2", verifier.verify(creator.builder().subject("bob").sign()).getKeyId());
    }
  }
}
