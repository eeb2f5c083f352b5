/*
 * UserInfo reads each standard field from its first key and falls back to the alternative one.
 */
package com.lanlafen.authn;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class UserInfoTest {

  @Test
  void firstKeyWinsAndAlternativeKeysFillTheGaps() {
    var directory = new UserInfo(Map.of("id", 42, "givenName", "Ada", "surname", "Lovelace",
        "mail", "ada@example.com"));
    assertEquals("42", directory.getUID());
    assertEquals("Ada", directory.getFirstName());
    assertEquals("Lovelace", directory.getLastName());
    assertEquals("ada@example.com", directory.getEmail());
    assertEquals(List.of(), directory.getApps());

    var userManager = new UserInfo(Map.of("uid", "ada", "id", "ignored", "email", "a@example.com",
        "mail", "ignored", "apps", List.of("APP1")));
    assertEquals("ada", userManager.getUID());
    assertEquals("a@example.com", userManager.getEmail());
    assertEquals(List.of("APP1"), userManager.getApps());
  }
}
