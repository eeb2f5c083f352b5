/*
 * Extends the OAuth client contract with password login, group lookup, user details, user search
 * and user creation or update; getUserInfo and createOrUpdateUser may return null.
 */
package com.lanlafen.authn;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface ApiAuthNClient extends OAuthNClient {

    ExchangeResponse login(@Nonnull String username, @Nonnull String password);

    List<String> loadGroupsForUser(@Nonnull String id);

    @Nullable
    UserInfo getUserInfo(@Nonnull String userId);

    List<String> searchUsers(String user, @Nullable List<String> appCodes, Integer limit);

    @Nullable
    CreateOrUpdateUserResponse createOrUpdateUser(@Nonnull UserCreateRequest userCreateRequest);
}
