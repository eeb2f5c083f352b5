/*
 * The builders refuse a missing setting at build time, before any request is made.
 */
package com.lanlafen.authn;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Clock;

import org.junit.jupiter.api.Test;

class BuilderValidationTest {

  private static final ClientCredentials CREDENTIALS =
      ClientCredentials.fromClientIdAndSecret("client", "secret");

  @Test
  void authNClientBuildFailsFastOnAMissingSetting() {
    // build() validates its settings before any request and names the missing one in an
    // IllegalArgumentException. Here null credentials yield a message that mentions
    // clientCredentials.
    var noCredentials = assertThrows(IllegalArgumentException.class,
        () -> AuthNClient.buildExternalSsoClient(null).build());
    assertTrue(noCredentials.getMessage().contains("clientCredentials"));

    // A scope of only whitespace counts as missing.
    var noScope = assertThrows(IllegalArgumentException.class,
        () -> AuthNClient.buildInternalSsoClient(CREDENTIALS).scope(" ").build());
    assertTrue(noScope.getMessage().contains("scope"));
  }

  @Test
  void jwtVerifierWithTrustedSecretsNeedsASecretsManagerClient() {
    // A trust source given as an issuer, a secret template and an environment needs Secrets
    // Manager to load keys, so building it without a secretsManagerClient fails.
    var builder = JwtVerifier.builder().clock(Clock.systemUTC()).trustSource("issuer", "secret/{ENV}", "dev");
    var error = assertThrows(IllegalArgumentException.class, builder::build);
    assertTrue(error.getMessage().contains("secretsManagerClient"));
  }
}
