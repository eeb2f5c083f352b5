/*
 * Adds internal-SSO lookups to SsoAuthNClient: group and role claims for tokens, and user info and
 * user search by object ID.
 */
package com.lanlafen.authn;

import com.auth0.jwt.interfaces.DecodedJWT;

import java.util.List;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public interface InternalSsoAuthNClient extends SsoAuthNClient {

  List<String> loadGroupsForToken(@NonNull String accessToken);

  List<String> loadGroupsForInternalSsoUser(@NonNull String objectId, Integer pageSize, Integer fromRow);

  default List<String> getRolesClaim(@NonNull String accessToken) {
    // The raw token is verified with jwtVerifier() before its roles are read, so an invalid token
    // fails here instead of yielding roles.
    final DecodedJWT decodedAccessToken = jwtVerifier().verify(accessToken);
    return getRolesClaim(decodedAccessToken);
  }

  List<String> getRolesClaim(@NonNull DecodedJWT decodedAccessToken);

  @Nullable
  UserInfo getInternalSsoUserInfo(@NonNull String objectId);

  List<String> searchInternalSsoUsers(@NonNull String keyword, Integer limit);
}
