/*
 * Helpers the tests share: a clock that tests move on, and key secrets in the format that the
 * README documents.
 */
package com.lanlafen.authn;

import java.security.KeyPairGenerator;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Base64;
import java.util.Map;

final class TestSupport {

  private TestSupport() {}

  /** A key secret with a new RSA key pair: the public key as bare Base64, the private key as PEM. */
  static String newKeySecret(String keyId) throws Exception {
    var generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    var keys = generator.generateKeyPair();
    var privatePem = "-----BEGIN PRIVATE KEY-----\n"
        + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(keys.getPrivate().getEncoded())
        + "\n-----END PRIVATE KEY-----\n";
    return Utils.writeAsJsonString(Map.of("keyId", keyId,
        "publicKey", Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()),
        "privateKey", privatePem));
  }

  static final class MutableClock extends Clock {
    private Instant now = Instant.now();

    void advance(Duration duration) {
      now = now.plus(duration);
    }

    @Override
    public Instant instant() {
      return now;
    }

    @Override
    public ZoneId getZone() {
      return ZoneOffset.UTC;
    }

    @Override
    public Clock withZone(ZoneId zone) {
      return this;
    }
  }
}
