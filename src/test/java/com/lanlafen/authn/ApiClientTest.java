/*
 * The API client against the identity provider stand-in and its User Manager API: password login
 * and the user calls.
 */
package com.lanlafen.authn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanlafen.authn.exception.AuthNException;
import com.lanlafen.authn.exception.InvalidUsernamePassword;
import com.lanlafen.authn.standin.IdentityProviderStandIn;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Starts one identity provider and one client for the whole class, and all tests share the
 * provider's user data. The user carol created in one test therefore stays visible to the tests
 * that run after it.
 */
class ApiClientTest {

  private static IdentityProviderStandIn idp;
  private static ApiAuthNClient client;

  @BeforeAll
  static void start() {
    idp = IdentityProviderStandIn.start();
    // The same admin credentials are passed to the builder and to UserManagerApiInfo, next to the
    // User Manager API URI from IdentityProviderStandIn.
    var admin = ClientCredentials.fromClientIdAndSecret(idp.userManagerAdminId(), idp.userManagerAdminSecret());
    client = AuthNClient.buildApiClient(ClientCredentials.fromClientIdAndSecret(idp.clientId(), idp.clientSecret()), admin)
        .wellKnownUri(idp.wellKnownUri())
        .userManagerApiInfo(new UserManagerApiInfo(idp.userManagerApiUri(), admin))
        .build();
  }

  @AfterAll
  static void stop() {
    client.close();
    idp.close();
  }

  @Test
  void logsInWithUserNameAndPassword() {
    // The subject is checked with the client's own jwtVerifier, so this also shows that the
    // verifier trusts the issuer of the tokens that login returns.
    var tokens = client.login("alice", "alice-password");
    assertEquals("alice", client.jwtVerifier().verify(tokens.accessToken()).getSubject());
    // A wrong password comes back as the specific InvalidUsernamePassword type, not as a plain
    // AuthNException.
    assertThrows(InvalidUsernamePassword.class, () -> client.login("alice", "wrong"));
  }

  @Test
  void readsUsersAndTheirGroups() {
    assertEquals(List.of("Engineering", "Security", "Staff"), client.loadGroupsForUser("alice"));
    var alice = client.getUserInfo("alice");
    assertEquals("alice@example.com", alice.getEmail());
    assertEquals(List.of("APP1", "APP2"), alice.getApps());
    // An unknown user yields null rather than an exception.
    assertNull(client.getUserInfo("nobody"));
  }

  @Test
  void searchesUsersByPrefixAndApps() {
    // The prefix "al" matches albert and alice, and an empty app list filters nothing. A null app
    // list behaves the same here. A limit of 1 keeps only albert, and a null limit keeps both
    // matches.
    assertEquals(List.of("albert", "alice"), client.searchUsers("al", List.of(), 10));
    // Only alice holds APP1 (her apps are APP1 and APP2, as checked above), so the app filter
    // drops albert.
    assertEquals(List.of("alice"), client.searchUsers("al", List.of("APP1"), 10));
    assertEquals(List.of("albert"), client.searchUsers("al", null, 1));
    assertEquals(List.of("albert", "alice"), client.searchUsers("al", null, null));
  }

  @Test
  void createsAndUpdatesUsersAndReportsARefusal() {
    var create = UserCreateRequest.builder().uid("carol@example.com").firstName("Carol").lastName("Dale")
        .apps(List.of("APP3")).groups(List.of("Support")).build();
    assertEquals("User carol@example.com created", client.createOrUpdateUser(create).message());
    assertEquals(List.of("Support"), client.loadGroupsForUser("carol@example.com"));

    // The same uid a second time is reported as an update. The update names only groups, yet
    // firstName stays Carol afterwards, so fields left out of an update are kept.
    var update = UserCreateRequest.builder().uid("carol@example.com").groups(List.of("Support", "Sales")).build();
    assertEquals("User carol@example.com updated", client.createOrUpdateUser(update).message());
    assertEquals("Carol", client.getUserInfo("carol@example.com").getFirstName());

    var refused = UserCreateRequest.builder().uid("dan@example.com").apps(List.of("UNKNOWN")).build();
    // The API refuses the unknown app, and the client raises that refusal as an AuthNException.
    assertThrows(AuthNException.class, () -> client.createOrUpdateUser(refused));
  }
}
