/*
 * The library's example: an external SSO client against the identity provider stand-in. It follows
 * the sign-in URL to an authorization code, exchanges the code, verifies the access token and
 * prints its subject and roles, refreshes the tokens and revokes the refresh token.
 */
package com.lanlafen.authn.example;

import com.lanlafen.authn.AuthNClient;
import com.lanlafen.authn.ClientCredentials;
import com.lanlafen.authn.standin.IdentityProviderStandIn;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.regex.Pattern;

public class SsoExample {

  public static void main(String[] args) throws Exception {
    var redirectUri = "https://app.example/callback";
    try (var idp = IdentityProviderStandIn.start();
         var client = AuthNClient
             .buildExternalSsoClient(ClientCredentials.fromClientIdAndSecret(idp.clientId(), idp.clientSecret()))
             .wellKnownUri(idp.wellKnownUri())
             .build()) {
      // The browser goes to the login URL; the stand-in signs alice in at once and redirects back.
      var loginUrl = client.loginUrl(redirectUri, "example-state");
      System.out.println("Login URL: " + loginUrl);
      var response = HttpClient.newHttpClient().send(
          HttpRequest.newBuilder(URI.create(loginUrl + "&login_hint=alice")).build(),
          HttpResponse.BodyHandlers.discarding());
      var location = response.headers().firstValue("Location").orElseThrow();
      var matcher = Pattern.compile("[?&]code=([^&]+)").matcher(location);
      if (!matcher.find()) {
        throw new IllegalStateException("No code in redirect: " + location);
      }

      var tokens = client.exchangeAuthorizationCode(matcher.group(1), redirectUri);
      var accessToken = client.jwtVerifier().verify(tokens.accessToken());
      System.out.println("Signed in: " + accessToken.getSubject()
          + ", roles " + accessToken.getClaim("roles").asList(String.class));

      var refreshed = client.exchangeRefreshToken(tokens.refreshToken());
      System.out.println("Refreshed, new token expires in " + refreshed.expiresIn() + " s");

      client.revoke(refreshed.refreshToken());
      System.out.println("Refresh token revoked");
    }
  }
}
