/*
 * Client credentials kept in Secrets Manager: read, re-read after the refresh interval, and
 * re-read by the client after a 401 once the secret was rotated at the identity provider.
 */
package com.lanlafen.authn;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanlafen.authn.standin.AwsStandIn;
import com.lanlafen.authn.standin.IdentityProviderStandIn;

import java.time.Duration;
import java.util.Map;

import org.junit.jupiter.api.Test;

import software.amazon.awssdk.services.secretsmanager.SecretsManagerClient;

/**
 * The AWS environment is started once for the class. Each test writes its own secret names, so the
 * tests do not read each other's secrets.
 */
class AwsSecretClientCredentialsTest {

  private static final AwsStandIn AWS = AwsStandIn.start();

  @Test
  void readsCredentialsByNameAndByTemplate() {
    AWS.putSecret("orders/client", secret("orders-client", "s3cret"));
    AWS.putSecret("orders/uat/client", secret("orders-uat-client", "uat-s3cret"));

    // The secret's JSON must hold clientId and clientSecret fields, the layout that the secret()
    // helper writes.
    var byName = ClientCredentials.fromAwsSecret("orders/client");
    assertEquals("orders-client", byName.clientId());
    assertEquals("s3cret", byName.clientSecret());
    // With environment UAT the template resolves to the secret orders/uat/client, so {ENV} is
    // filled with the environment in lower case.
    assertEquals("orders-uat-client", ClientCredentials.fromAwsSecretTemplate("orders/{ENV}/client", "UAT").clientId());
  }

  @Test
  void reReadsTheSecretOnlyAfterTheRefreshInterval() {
    AWS.putSecret("billing/client", secret("billing", "first"));
    // The clock is moved by hand, so the refresh interval is tested without waiting.
    var clock = new TestSupport.MutableClock();
    try (var secretsManager = SecretsManagerClient.create()) {
      var credentials = ClientCredentials.fromAwsSecret(clock, secretsManager, "billing/client");
      assertEquals("first", credentials.clientSecret());

      AWS.putSecret("billing/client", secret("billing", "second"));
      // At exactly one hour the cached value "first" is still returned. One millisecond later the
      // secret is read again and "second" appears, so the interval is one hour and ends only
      // strictly after that hour.
      clock.advance(Duration.ofHours(1));
      assertEquals("first", credentials.clientSecret());
      clock.advance(Duration.ofMillis(1));
      assertEquals("second", credentials.clientSecret());
    }
  }

  @Test
  void clientReReadsRotatedCredentialsAfterAnUnauthorizedResponse() {
    try (var idp = IdentityProviderStandIn.start()) {
      AWS.putSecret("sso/client", secret(idp.clientId(), idp.clientSecret()));
      // A null second argument builds the client without admin credentials.
      try (var client = AuthNClient.buildApiClient(ClientCredentials.fromAwsSecret("sso/client"), null)
          .wellKnownUri(idp.wellKnownUri()).build()) {
        var tokens = client.login("alice", "alice-password");

        // rotateClientSecret replaces the secret at the identity provider and returns the new
        // value. The new value is written to Secrets Manager, while the client still holds the old
        // one.
        AWS.putSecret("sso/client", secret(idp.clientId(), idp.rotateClientSecret()));
        // The refresh first fails with 401 under the old secret. The client then re-reads Secrets
        // Manager and retries, so the refresh succeeds.
        var refreshed = client.exchangeRefreshToken(tokens.refreshToken());
        assertEquals("alice", client.jwtVerifier().verify(refreshed.accessToken()).getSubject());
      }
    }
  }

  private static String secret(String clientId, String clientSecret) {
    return Utils.writeAsJsonString(Map.of("clientId", clientId, "clientSecret", clientSecret));
  }
}
