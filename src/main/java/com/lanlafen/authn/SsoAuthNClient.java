package com.lanlafen.authn;

import java.net.URI;

import javax.annotation.Nullable;

import lombok.NonNull;

/**
 * Interface for any SSO client as opposed to client credentials
 */
public interface SsoAuthNClient extends OAuthNClient {

    /**
     * Creates url which starts authn, ie authorization code flow
     */
    URI loginUrl(@NonNull String redirectUri, @Nullable String state);
    
    /**
     * Create logout url which ends session
     */
    URI logoutUrl(@NonNull String idToken, @NonNull String postLogoutRedirectUri, @Nullable String state);
    
    /**
     * Request token endpoint of oauth issuer to exchange authorization_code for refresh
     * and access tokens.
     */
    ExchangeResponse exchangeAuthorizationCode(@NonNull String authorizationCode, @NonNull String postLoginRedirectUri);

}
