/*
 * The internal SSO client against the identity provider stand-in: token verification with the
 * additional issuer, roles, and the directory lookups.
 */
package com.lanlafen.authn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.auth0.jwt.exceptions.TokenExpiredException;
import com.lanlafen.authn.exception.InvalidIssuerException;
import com.lanlafen.authn.standin.IdentityProviderStandIn;

import java.time.Duration;
import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * All tests share one client built with expiration enforced. The lenient client is built only
 * inside the test that needs it.
 */
class InternalSsoClientTest {

  private static IdentityProviderStandIn idp;
  private static InternalSsoAuthNClient client;

  @BeforeAll
  static void start() {
    idp = IdentityProviderStandIn.start();
    client = client(false);
  }

  @AfterAll
  static void stop() {
    client.close();
    idp.close();
  }

  @Test
  void verifiesTokensOfBothIssuersAndReadsRoles() {
    var inOneHour = Instant.now().plus(Duration.ofHours(1));
    // getRolesClaim verifies the token and returns its roles claim, which for alice holds Reader
    // and Writer.
    assertEquals(List.of("Reader", "Writer"), client.getRolesClaim(idp.signToken("alice", idp.issuer(), inOneHour)));

    // A token naming ENTRA_ID_STS_ISSUER also verifies, so the client trusts that issuer next to
    // the one in the discovery document.
    var stsToken = idp.signToken("albert", AuthNClient.Builder.ENTRA_ID_STS_ISSUER, inOneHour);
    assertEquals(List.of("Reader"), client.getRolesClaim(stsToken));

    var unknownIssuer = idp.signToken("alice", "https://elsewhere.example/", inOneHour);
    // An issuer outside both is refused with InvalidIssuerException.
    assertThrows(InvalidIssuerException.class, () -> client.jwtVerifier().verify(unknownIssuer));
  }

  @Test
  void expiredTokensAreRefusedUnlessExpirationIsIgnored() {
    // The token expired ten minutes before the check.
    var expired = idp.signToken("alice", idp.issuer(), Instant.now().minus(Duration.ofMinutes(10)));
    assertThrows(TokenExpiredException.class, () -> client.jwtVerifier().verify(expired));
    // A client built with ignoreExpiration set to true accepts the same expired token. The try
    // block closes that extra client.
    try (var lenient = client(true)) {
      assertEquals("alice", lenient.jwtVerifier().verify(expired).getSubject());
    }
  }

  @Test
  void loadsGroupsByTokenAndByUserWithPaging() {
    var token = idp.signToken("alice", idp.issuer(), Instant.now().plus(Duration.ofHours(1)));
    // loadGroupsForToken takes the user from the token itself.
    assertEquals(List.of("Engineering", "Security", "Staff"), client.loadGroupsForToken(token));
    // Arguments (1, 1) return only Security, which is the second of alice's three groups listed
    // above.
    assertEquals(List.of("Security"), client.loadGroupsForInternalSsoUser(idp.user("alice").objectId(), 1, 1));
  }

  @Test
  void readsAndSearchesDirectoryUsers() {
    var alice = client.getInternalSsoUserInfo("alice@example.com");
    // getUID returns the directory object id, not the email used for the lookup.
    assertEquals(idp.user("alice").objectId(), alice.getUID());
    assertEquals("Alice", alice.getFirstName());
    assertEquals("Archer", alice.getLastName());
    assertNull(client.getInternalSsoUserInfo("nobody@example.com"));

    // A null limit returns every match.
    assertEquals(List.of("albert@example.com", "alice@example.com"), client.searchInternalSsoUsers("al", null));
    // The uppercase prefix "AL" still matches, so the search ignores case, and a limit of 1 keeps
    // only albert.
    assertEquals(List.of("albert@example.com"), client.searchInternalSsoUsers("AL", 1));
  }

  private static InternalSsoAuthNClient client(boolean ignoreExpiration) {
    // graphApiUri points the directory lookups at the identity provider's directory API.
    return AuthNClient.buildInternalSsoClient(ClientCredentials.fromClientIdAndSecret(idp.clientId(), idp.clientSecret()))
        .wellKnownUri(idp.wellKnownUri())
        .graphApiUri(idp.directoryApiUri())
        .ignoreExpiration(ignoreExpiration)
        .build();
  }
}
