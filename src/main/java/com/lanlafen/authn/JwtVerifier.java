/*
 * Defines the contract for checking JWTs against trusted key sources, plus a fluent builder that
 * gathers those sources and then creates the implementation. The builder collects two kinds of
 * trust. The first is discovery documents fetched over HTTP, each kept as a WellKnownUris with any
 * extra accepted issuers. The second is issuer/secret-name pairs to be read from AWS Secrets
 * Manager. Expiration checking, its leeway and the key cache duration have defaults, but the clock
 * has none and must be set before build, which hands all collected state to JwtVerifierImpl.
 */
package com.lanlafen.authn;

import static com.markit.n6platform.util.basic.Guards.notBlank;
import static com.markit.n6platform.util.basic.Guards.notNull;

import com.auth0.jwt.interfaces.DecodedJWT;
import com.lanlafen.authn.internal.JwtVerifierImpl;

import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import lombok.Setter;
import lombok.experimental.Accessors;

import software.amazon.awssdk.services.secretsmanager.SecretsManagerClient;

/**
 * Verifies JWT tokens using provided trusted key sources.
 * <p>
 * Builder provides methods for commonly used trusted sources.
 * </p>
 */
public interface JwtVerifier {
    /**
     * Initial value of the builder's expirationLeeway, passed on unchanged unless overridden.
     */
    Duration DEFAULT_LEEWAY = Duration.ofMinutes(5);
    /**
     * Initial value of the builder's keysCacheDuration.
     */
    Duration DEFAULT_KEYS_CACHE_DURATION = Duration.ofHours(12);

    /**
     * Each call returns a fresh builder with empty source lists.
     */
    static Builder builder() {
        return new Builder();
    }

    /**
     * Verifies a JWT token.
     */
    DecodedJWT verify(String token);

    /**
     * Verifies a parsed JWT token.
     */
    DecodedJWT verify(DecodedJWT token);

    /**
     * Does this verifier have a JwtVerifier that can verify the signature on this token 
     */
    boolean canVerify(String token);
    
    /**
     * Does this verifier have a JwtVerifier that can verify the signature on this token 
     */
    boolean canVerify(DecodedJWT token);
    
    /**
     * Fluent accessors name each Lombok setter after its field and return the builder for
     * chaining, e.g. builder().clock(c).validateExpiration(false).
     */
    @Accessors(fluent = true)
    public static class Builder {
        /**
         * Discovery documents in the order added; those added through trustSource(HttpClient, ...)
         * are already fetched and validated by the time they land here.
         */
        private final List<WellKnownUris> trustedSourceWellKnownUris = new ArrayList<>();
        /**
         * Issuer/secret-name pairs; a non-empty list makes secretsManagerCLient mandatory at build
         * time.
         */
        private final List<TrustedSecret> trustedSecrets = new ArrayList<>();
        
        @Setter
        private boolean validateExpiration = true;
        @Setter
        private Duration expirationLeeway = DEFAULT_LEEWAY;
        @Setter
        private Duration keysCacheDuration = DEFAULT_KEYS_CACHE_DURATION;
        /**
         * May stay null when no secret sources were added, because build checks it only when
         * trustedSecrets is non-empty.
         */
        @Setter
        private SecretsManagerClient secretsManagerCLient;
        /**
         * No default is given, and build passes it through notNull, so callers must supply one,
         * e.g. Clock.systemUTC().
         */
        @Setter
        private Clock clock;

        /**
         * @see #trustSource(HttpClient, String, String[]) 
         */
        public Builder trustEntraID(HttpClient httpClient) {
            // Registers a fixed discovery document plus one extra accepted issuer; the network
            // fetch happens now, not at build.
            return trustSource(httpClient,
                    "https://login.microsoftonline.com/00000000-0000-0000-0000-000000000000/v2.0/.well-known/openid-configuration",
                    "https://sts.windows.net/00000000-0000-0000-0000-000000000000/");
        }
        
        /**
         * @see #trustSource(HttpClient, String, String[]) 
         */
        public Builder trustOktaExternal(HttpClient httpClient) {
            // Same path with a different discovery document and no extra issuers.
            return trustSource(httpClient, "https://sso.corp.example/oauth2/default/.well-known/oauth-authorization-server");
        }
        
        /**
         * @see #trustSource(HttpClient, String, String[])
         */
        public Builder trustOktaExternalUat(HttpClient httpClient) {
            return trustSource(httpClient, "https://sso-uat.corp.example/oauth2/default/.well-known/oauth-authorization-server");
        }

        /**
         * Trust the source onto which the wellKnownUri is pointing.
         * 
         * @param httpClient the http client
         * @param wellKnownUri the well known uri
         * @param additionalIssuers additional issuers to accept
         * @throws com.lanlafen.authn.exception.AuthNException if the configuration at wellKnownUri cannot be loaded or is invalid
         */
        public Builder trustSource(
                @Nonnull HttpClient httpClient,
                @Nonnull String wellKnownUri,
                String... additionalIssuers)
        {
            notNull(httpClient, "httpClient");
            notBlank(wellKnownUri, "wellKnownUri");

            // Fetches and validates the document immediately, so an unreachable or incomplete
            // source fails here rather than later at build or verify time.
            var wellKnown = WellKnownUris.loadFrom(httpClient, wellKnownUri, true);
            // The varargs array is null when a caller passes an explicit null; any blank entry is
            // rejected by addAdditionalIssuer.
            if (additionalIssuers != null) {
                for (var additionalIssuer : additionalIssuers) {
                    wellKnown.addAdditionalIssuer(additionalIssuer);
                }
            }

            return trustSource(wellKnown);
        }

        /**
         * Accepts an already-built document as is and does not call validate on it.
         */
        public Builder trustSource(WellKnownUris wellKnownUri) {
            notNull(wellKnownUri, "wellKnownUri");
            trustedSourceWellKnownUris.add(wellKnownUri);
            return this;
        }

        /**
         * Adds a trusted source obtained from AWS Secrets Manager.
         * 
         * The secret name is built by replacing {ENV} by the lower-cased env in secretNameTemplate.
         */
        public Builder trustSource(
                @Nonnull String issuer,
                @Nonnull String secretNameTemplate,
                @Nonnull String env)
        {
            notBlank(issuer, "issuer");
            notBlank(secretNameTemplate, "secretNameTemplate");
            notBlank(env, "env");
            
            // Every occurrence of the exact token {ENV} is replaced, e.g. template app-{ENV}-jwt
            // with env PROD gives app-prod-jwt; a template without the token is used unchanged.
            String secretName = secretNameTemplate.replace("{ENV}", env.toLowerCase());
            
            return trustSource(issuer, secretName);
        }
        
        /**
         * Adds a trusted source obtained from AWS Secrets Manager.
         */
        public Builder trustSource(
                @Nonnull String issuer,
                @Nonnull String secretName)
        {
            notBlank(issuer, "issuer");
            notBlank(secretName, "secretName");
            
            // Duplicates are not filtered, so adding the same pair twice leaves two entries.
            trustedSecrets.add(new TrustedSecret(issuer, secretName));
            return this;
        }
        
        public JwtVerifier build() {
            // The client check happens only here, so the setters and trustSource calls may come in
            // any order before build.
            if (!trustedSecrets.isEmpty()) {
                notNull(secretsManagerCLient, "secretsManagerClient must be set if trustedSecrets are configured");
            }
            notNull(clock, "clock");
            
            // The builder's live lists are handed over rather than copied here; whether later
            // additions reach the built verifier depends on JwtVerifierImpl.
            return new JwtVerifierImpl(
                    trustedSourceWellKnownUris,
                    trustedSecrets,
                    validateExpiration,
                    expirationLeeway,
                    keysCacheDuration,
                    secretsManagerCLient,
                    clock);
        }
    }
}
