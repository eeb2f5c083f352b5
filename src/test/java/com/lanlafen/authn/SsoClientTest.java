/*
 * The external SSO client against the identity provider stand-in: discovery, sign-in, code
 * exchange, refresh, revocation, introspection and sign-out.
 */
package com.lanlafen.authn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanlafen.authn.exception.AuthNException;
import com.lanlafen.authn.exception.InvalidAuthorizationCode;
import com.lanlafen.authn.exception.InvalidClientCredentials;
import com.lanlafen.authn.exception.InvalidRefreshToken;
import com.lanlafen.authn.exception.MissingIntrospectionEndpoint;
import com.lanlafen.authn.exception.MissingRevocationEndpoint;
import com.lanlafen.authn.standin.IdentityProviderStandIn;

import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SsoClientTest {

  private static final String REDIRECT_URI = "https://app.example/callback";
  private static IdentityProviderStandIn idp;
  private static SsoAuthNClient client;

  @BeforeAll
  static void start() {
    idp = IdentityProviderStandIn.start();
    client = client(idp.wellKnownUri(), idp.clientSecret());
  }

  @AfterAll
  static void stop() {
    client.close();
    idp.close();
  }

  @Test
  void buildFailsWhenTheDiscoveryDocumentCannotBeRead() {
    assertThrows(AuthNException.class, () -> client(idp.issuer() + "/nowhere", idp.clientSecret()));
  }

  @Test
  void signsInAndExchangesTheCodeOnce() throws Exception {
    var redirect = signIn("alice", "state-1");
    assertEquals("state-1", redirect.get("state"));

    var tokens = client.exchangeAuthorizationCode(redirect.get("code"), REDIRECT_URI);
    assertEquals("alice", client.jwtVerifier().verify(tokens.accessToken()).getSubject());
    assertEquals(3600, tokens.expiresIn());

    assertThrows(InvalidAuthorizationCode.class,
        () -> client.exchangeAuthorizationCode(redirect.get("code"), REDIRECT_URI));
  }

  @Test
  void refreshesUntilTheRefreshTokenIsRevoked() throws Exception {
    var tokens = client.exchangeAuthorizationCode(signIn("bob", null).get("code"), REDIRECT_URI);
    var refreshed = client.exchangeRefreshToken(tokens.refreshToken());
    assertEquals("bob", client.jwtVerifier().verify(refreshed.accessToken()).getSubject());

    client.revoke(refreshed.refreshToken());
    assertThrows(InvalidRefreshToken.class, () -> client.exchangeRefreshToken(refreshed.refreshToken()));
  }

  @Test
  void introspectsAndRevokesAccessTokens() throws Exception {
    var tokens = client.exchangeAuthorizationCode(signIn("alice", null).get("code"), REDIRECT_URI);
    assertTrue(client.supportsIntrospection() && client.supportsRevocation());
    assertTrue(client.introspect(tokens.accessToken()).isActive());
    client.revoke(tokens.accessToken());
    assertFalse(client.introspect(tokens.accessToken()).isActive());

    try (var minimal = client(idp.wellKnownUriWithoutRevocation(), idp.clientSecret())) {
      assertFalse(minimal.supportsRevocation() || minimal.supportsIntrospection());
      assertThrows(MissingRevocationEndpoint.class, () -> minimal.revoke(tokens.refreshToken()));
      assertThrows(MissingIntrospectionEndpoint.class, () -> minimal.introspect(tokens.accessToken()));
    }
  }

  @Test
  void aWrongClientSecretIsRefusedWithoutRetry() throws Exception {
    var tokens = client.exchangeAuthorizationCode(signIn("alice", null).get("code"), REDIRECT_URI);
    try (var wrongSecret = client(idp.wellKnownUri(), "not-the-secret")) {
      assertThrows(InvalidClientCredentials.class, () -> wrongSecret.exchangeRefreshToken(tokens.refreshToken()));
    }
  }

  @Test
  void logoutUrlPointsAtTheEndSessionEndpoint() {
    var url = client.logoutUrl("id-token", "https://app.example/bye", "s");
    assertEquals(idp.issuer() + "/logout", url.toString().substring(0, url.toString().indexOf('?')));
    assertEquals(Map.of("id_token_hint", "id-token", "post_logout_redirect_uri", "https://app.example/bye",
        "state", "s"), query(url));
  }

  private static SsoAuthNClient client(String wellKnownUri, String clientSecret) {
    return AuthNClient.buildExternalSsoClient(ClientCredentials.fromClientIdAndSecret(idp.clientId(), clientSecret))
        .wellKnownUri(wellKnownUri)
        .build();
  }

  /** Follows the login URL as a browser would, with the stand-in signing the user in at once. */
  private static Map<String, String> signIn(String user, String state) throws Exception {
    var loginUrl = client.loginUrl(REDIRECT_URI, state);
    assertEquals(idp.clientId(), query(loginUrl).get("client_id"));
    var response = java.net.http.HttpClient.newHttpClient().send(
        HttpRequest.newBuilder(URI.create(loginUrl + "&login_hint=" + user)).build(),
        HttpResponse.BodyHandlers.discarding());
    assertEquals(302, response.statusCode());
    var location = URI.create(response.headers().firstValue("Location").orElseThrow());
    assertTrue(location.toString().startsWith(REDIRECT_URI));
    return query(location);
  }

  private static Map<String, String> query(URI uri) {
    var params = new HashMap<String, String>();
    for (var pair : uri.getRawQuery().split("&")) {
      var parts = pair.split("=", 2);
      params.put(parts[0], URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
    }
    return params;
  }
}
