/*
 * Extends the basic authentication client with OAuth token operations: JWT verification,
 * refresh-token exchange, revocation and introspection. Callers should check supportsRevocation
 * and supportsIntrospection before calling revoke or introspect.
 */
package com.lanlafen.authn;

import javax.annotation.Nonnull;

import lombok.NonNull;

/**
 * Interface for any OAuth sso (including client credentials) client 
 */
public interface OAuthNClient extends AuthNClient {
    /**
     * @return jwt verifier configured with trusted sources from well known uri
     */
    JwtVerifier jwtVerifier();
    
    /**
     * Revoke refresh token
     */
    void revoke(@Nonnull String refreshToken);

    /**
     * Call 'introspect endpoint' of OAuth N client
     * @return Introspection response
     */
    IntrospectionResult introspect(@Nonnull String accessToken);

    /**
     * Does this OAuthN client support token revocation
     * @return true if we can call revoke
     */
    boolean supportsRevocation();
    
    /**
     * Does this OAuthN client support token introspection
     * @return true if we can call introspect
     */
    boolean supportsIntrospection();
    
    /**
     * Trades a refresh token for a new ExchangeResponse.
     */
    ExchangeResponse exchangeRefreshToken(@NonNull String refreshToken);

    String getClientId();

}
