/*
 * Holds an OAuth/OpenID discovery document mapped from its JSON keys, plus extra issuers that are
 * added locally and never set from JSON. loadFrom fetches the document through the project's
 * HttpClient and, on request, runs validate. Validation requires the issuer, authorization
 * endpoint, token endpoint and jwks uri; the remaining endpoints are not checked.
 */
package com.lanlafen.authn;

import static com.markit.n6platform.util.basic.Guards.notBlank;
import static com.markit.n6platform.util.basic.Guards.notNull;
import static com.markit.n6platform.util.basic.StringUtils.isBlank;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.lanlafen.authn.exception.AuthNException;

import java.net.URI;
import java.net.http.HttpRequest;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Lombok generates fluent accessors such as issuer() and issuer(String), and equals/hashCode over
 * all fields including additionalIssuers.
 */
@Data
@Accessors(fluent = true)
public class WellKnownUris {
    /**
     * Filled by addAdditionalIssuer; because it is a set, adding the same issuer twice keeps one
     * entry.
     */
    private final Set<String> additionalIssuers = new HashSet<>();

    @JsonProperty("issuer") private String issuer;
    @JsonProperty("authorization_endpoint") private String authorizationEndpoint;
    @JsonProperty("token_endpoint") private String tokenEndpoint;
    @Nullable
    @JsonProperty("end_session_endpoint") private String endSessionEndpoint;
    @JsonProperty("jwks_uri") private String jwksUri;
    @JsonProperty("revocation_endpoint") @Nullable private String revocationEndpoint;
    @JsonProperty("userinfo_endpoint") private String userInfoEndpoint;
    @Nullable
    @JsonProperty("introspection_endpoint") private String introspectionEndpoint;
    
    public static WellKnownUris loadFrom(
            @Nonnull HttpClient httpClient,
            @Nonnull String wellKnownUri,
            boolean validate)
    {
        notBlank(wellKnownUri, "wellKnownUri");
        notNull(httpClient, "httpClient");

        var request = HttpRequest.newBuilder(URI.create(wellKnownUri));
        var wellKnownUris = httpClient.executeRequest(request, false, WellKnownUris.class);

        // A null result means no document could be read, and it becomes an AuthNException naming
        // the URI.
        if (wellKnownUris == null) {
            throw new AuthNException("well_known configuration invalid: endpoints could not be loaded from: " + wellKnownUri);
        }
        
        // With validate false the caller gets whatever fields were present, possibly blank.
        if (validate) {
            wellKnownUris.validate();
        }
        
        return wellKnownUris;
    }
    
    /**
     * Checks run in a fixed order and stop at the first blank field, so the message names only one
     * missing value.
     */
    public void validate() {
        if (isBlank(issuer)) {
            throw new AuthNException("well_known configuration invalid: Issuer is empty");
        }
        if (isBlank(authorizationEndpoint)) {
            throw new AuthNException("well_known configuration invalid: Authorization endpoint is empty");
        }
        if (isBlank(tokenEndpoint)) {
            throw new AuthNException("well_known configuration invalid: Token endpoint is empty");
        }        
        if (isBlank(jwksUri)) {
            throw new AuthNException("well_known configuration invalid: jwks uri is empty");
        }        
    }    
    
    public void addAdditionalIssuer(@Nonnull String issuer) {
        // Blank issuers are rejected before they reach the set.
        notBlank(issuer, "issuer");
        additionalIssuers.add(issuer);
    }
}
