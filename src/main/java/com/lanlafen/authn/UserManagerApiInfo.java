/*
 * Pairs the User Manager API's base URI with the admin credentials used to sign in to it; Lombok
 * generates the constructor, getters, equals and hashCode.
 */
package com.lanlafen.authn;

import javax.annotation.Nonnull;

import lombok.Data;

/**
 * Contains the User Manager API location and its admin credentials
 */
@Data
public class UserManagerApiInfo {
    @Nonnull
    private final String uri;
    @Nonnull
    private final ClientCredentials credentials;
}
