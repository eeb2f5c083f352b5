/*
 * Hands out preconfigured builders for each client kind: internal SSO, external SSO for production
 * or UAT, API clients with optional user-manager credentials, and internal API clients. Each
 * factory seeds a Builder with a discovery URI, scope and credentials. Callers then adjust fluent
 * settings and call build(), which checks the settings and constructs an AuthNClientImpl cast to
 * the requested interface. The internal API builder instead yields an InternalApiAuthNClientImpl
 * that carries a self-issued token issuer and an RSA-256 signing algorithm. Clock, retry and
 * timeout defaults shared by both builders live in BaseBuilder.
 */
package com.lanlafen.authn;

import com.auth0.jwt.algorithms.Algorithm;
import com.markit.n6platform.util.basic.AssertionUtils;
import com.markit.n6platform.util.retry.RetryConfig;
import com.lanlafen.authn.internal.AuthNClientImpl;
import com.lanlafen.authn.internal.AwsSecretIssuerKeyProvider;
import com.lanlafen.authn.internal.InternalApiAuthNClientImpl;

import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.experimental.Accessors;

import software.amazon.awssdk.services.secretsmanager.SecretsManagerClient;

public interface AuthNClient extends AutoCloseable {

    /**
     * Besides the discovery URI and scope, this registers ENTRA_ID_STS_ISSUER as an additional
     * accepted issuer, which the external factories do not.
     */
    static Builder<InternalSsoAuthNClient> buildInternalSsoClient(ClientCredentials clientCredentials) {
        return new Builder<InternalSsoAuthNClient>().wellKnownUri(Builder.ENTRA_ID_WELL_KNOWN_URI)
                .scope(Builder.ENTRA_ID_DEFAULT_SCOPE)
                .additionalIssuer(Builder.ENTRA_ID_STS_ISSUER)
                .clientCredentials(clientCredentials);
    }

    static Builder<SsoAuthNClient> buildExternalSsoClient(ClientCredentials clientCredentials) {
        return new Builder<SsoAuthNClient>().wellKnownUri(Builder.OKTA_EXTERNAL_WELL_KNOWN_URI)
                .scope(Builder.OKTA_EXTERNAL_DEFAULT_SCOPE)
                .clientCredentials(clientCredentials);
    }

    static Builder<SsoAuthNClient> buildExternalSsoClientUat(ClientCredentials clientCredentials) {
        return new Builder<SsoAuthNClient>().wellKnownUri(Builder.OKTA_EXTERNAL_WELL_KNOWN_URI_UAT)
                .scope(Builder.OKTA_EXTERNAL_DEFAULT_SCOPE)
                .clientCredentials(clientCredentials);
    }

    /**
     * Passing null admin credentials leaves userManagerApiInfo unset, so the built client gets
     * null for it.
     */
    static Builder<ApiAuthNClient> buildApiClient(ClientCredentials clientCredentials, @Nullable ClientCredentials apiAdminCredentials) {
        return buildApiClient(clientCredentials, Builder.OKTA_EXTERNAL_WELL_KNOWN_URI, Builder.USER_MANAGER_API_URI, apiAdminCredentials);
    }

    static Builder<ApiAuthNClient> buildApiClientUat(ClientCredentials clientCredentials, @Nullable ClientCredentials apiAdminCredentials) {
        return buildApiClient(clientCredentials, Builder.OKTA_EXTERNAL_WELL_KNOWN_URI_UAT, Builder.USER_MANAGER_API_URI_UAT, apiAdminCredentials);
    }

    static InternalApiAuthNClientBuilder buildInternalApiClient() {
        return new InternalApiAuthNClientBuilder();
    }

    private static Builder<ApiAuthNClient> buildApiClient(ClientCredentials clientCredentials,
                                                          String wellKnownUri,
                                                          String userManagerApiUri,
                                                          @Nullable ClientCredentials userManagerApiCredentials) {
        // The mapped value ignores the Optional's content and pairs the URI with the credentials
        // only when they are non-null.
        var userManagerApiInfo = Optional.ofNullable(userManagerApiCredentials)
                .map(ignored -> new UserManagerApiInfo(userManagerApiUri, userManagerApiCredentials))
                .orElse(null);
        // Starts from the production external SSO builder and then overrides its discovery URI.
        // The double cast through the raw type is needed because Java does not convert between
        // differently parameterised Builder types; the type argument only steers the unchecked
        // cast in build().
        return (Builder<ApiAuthNClient>) (Builder) buildExternalSsoClient(clientCredentials)
                .wellKnownUri(wellKnownUri)
                .userManagerApiInfo(userManagerApiInfo);
    }

    /**
     * Redeclared without a throws clause, so try-with-resources on a client needs no catch for
     * checked exceptions.
     */
    @Override
    void close();

    /**
     * Fluent accessors mean setters are named like the fields and return this, so settings chain,
     * for example clock(c).timeout(d).
     */
    @Data
    @Accessors(fluent = true)
    static class BaseBuilder {

        protected Clock clock = Clock.systemUTC();
        protected RetryConfig retryConfig = HttpClient.DEFAULT_RETRY_CONFIG;
        protected Duration timeout = HttpClient.DEFAULT_CONNECT_TIMEOUT;
    }

    /**
     * The private constructor confines creation to the static factory methods of AuthNClient, so
     * every Builder starts from one of the preset configurations.
     */
    @Data
    @Accessors(fluent = true)
    @EqualsAndHashCode(callSuper = true)
    static class Builder<T extends AuthNClient> extends BaseBuilder {

        /**
         * A cache duration of 12 hours, also used as the default by the two-argument
         * selfIssuedTokenSetup.
         */
        public static final Duration DEFAULT_KEYS_CACHE_DURATION = Duration.ofHours(12);
        public static final String ENTRA_ID_WELL_KNOWN_URI = "https://login.microsoftonline.com/00000000-0000-0000-0000-000000000000/v2.0/.well-known/openid-configuration";
        public static final String ENTRA_ID_STS_ISSUER = "https://sts.windows.net/00000000-0000-0000-0000-000000000000/";
        /**
         * Passed to AuthNClientImpl unchanged, including the {CLIENT_ID} placeholder.
         */
        public static final String ENTRA_ID_DEFAULT_SCOPE = "{CLIENT_ID}/.default profile openid email offline_access";
        public static final String ENTRA_ID_GRAPH_API_URI = "https://graph.microsoft.com/v1.0";
        public static final String ENTRA_ID_GRAPH_API_SCOPE = "User.Read Group.Read.All User.Read.All profile openid";
        public static final String OKTA_EXTERNAL_WELL_KNOWN_URI = "https://sso.company.example/oauth2/default/.well-known/oauth-authorization-server";
        public static final String OKTA_EXTERNAL_WELL_KNOWN_URI_UAT = "https://sso-preview.company.example/oauth2/default/.well-known/oauth-authorization-server";
        public static final String OKTA_EXTERNAL_DEFAULT_SCOPE = "openid offline_access profile email groups";
        public static final String USER_MANAGER_API_URI = "https://api.login.company.example";
        public static final String USER_MANAGER_API_URI_UAT = "https://api.uat.company.example";

        private String wellKnownUri;
        private String graphApiUri = ENTRA_ID_GRAPH_API_URI;
        private String scope;
        private ClientCredentials clientCredentials;
        private Duration keysCacheDuration = DEFAULT_KEYS_CACHE_DURATION;
        private boolean ignoreExpiration = false;
        private UserManagerApiInfo userManagerApiInfo;

        /**
         * Final, so Lombok generates only a getter; entries can be added only through
         * additionalIssuer, and each call appends even if the issuer is already present.
         */
        private final List<String> additionalIssuers = new ArrayList<>();

        public Builder<T> additionalIssuer(@Nonnull String issuer) {
            // Rejects a blank issuer before it is added to the list.
            AssertionUtils.notBlank(issuer, "issuer");
            additionalIssuers.add(issuer);
            return this;
        }

        private Builder() {}

        /**
         * Checks every required setting before constructing; graphApiUri is checked even for the
         * external SSO and API builders, which keep its default. userManagerApiInfo is not checked
         * and may be null.
         */
        public T build() {
            AssertionUtils.notBlank(graphApiUri(), "graphApiUri");
            AssertionUtils.notNull(clock(), "clock");
            AssertionUtils.notNull(timeout(), "timeout");
            AssertionUtils.notNull(keysCacheDuration(), "keysCacheDuration");
            AssertionUtils.notNull(retryConfig(), "retryConfig");
            AssertionUtils.notNull(clientCredentials(), "clientCredentials");
            AssertionUtils.notBlank(wellKnownUri(), "wellKnownUri");
            AssertionUtils.notBlank(scope(), "scope");

            // Unchecked cast to the builder's type parameter, so the requested client interface is
            // decided by the factory method that created this builder.
            return (T) new AuthNClientImpl(
                    wellKnownUri,
                    graphApiUri,
                    scope,
                    clientCredentials,
                    clock,
                    timeout,
                    keysCacheDuration,
                    retryConfig,
                    ignoreExpiration(),
                    userManagerApiInfo,
                    additionalIssuers
            );
        }
    }

    @Data
    @Accessors(fluent = true)
    @EqualsAndHashCode(callSuper = true)
    static class InternalApiAuthNClientBuilder extends BaseBuilder {

        private String selfIssuedTokenIssuer;
        private Algorithm selfIssuedTokenAlgorithm;

        private InternalApiAuthNClientBuilder() {}

        /**
         * Creates a new SecretsManagerClient with the SDK's default configuration on each call and
         * caches keys for DEFAULT_KEYS_CACHE_DURATION.
         */
        public InternalApiAuthNClientBuilder selfIssuedTokenSetup(String issuer, String awsSecretId) {
            return selfIssuedTokenSetup(issuer, Builder.DEFAULT_KEYS_CACHE_DURATION, SecretsManagerClient.builder().build(), awsSecretId);
        }

        public InternalApiAuthNClientBuilder selfIssuedTokenSetup(String issuer, Duration keysCacheDuration, SecretsManagerClient secretsManagerClient, String awsSecretId) {
            // The provider captures the builder's clock at this moment, so a clock set after this
            // call does not reach the key provider; set clock first.
            var awsSecretIssuerKeyProvider = new AwsSecretIssuerKeyProvider(issuer, keysCacheDuration, clock, secretsManagerClient, awsSecretId);
            selfIssuedTokenIssuer(issuer);
            selfIssuedTokenAlgorithm(Algorithm.RSA256(awsSecretIssuerKeyProvider));
            return this;
        }

        /**
         * Despite the name, this sets only the signing algorithm from the given key pair and
         * leaves selfIssuedTokenIssuer as it was.
         */
        public InternalApiAuthNClientBuilder selfIssuedTokenIssuer(@NonNull RSAPublicKey publicKey, @Nonnull RSAPrivateKey privateKey) {
            selfIssuedTokenAlgorithm = Algorithm.RSA256(publicKey, privateKey);
            return this;
        }

        /**
         * Passes settings through with no checks, so an issuer or algorithm never configured
         * reaches the constructor as null.
         */
        public InternalApiAuthNClient build() {
            return new InternalApiAuthNClientImpl(
                    clock,
                    timeout,
                    retryConfig,
                    selfIssuedTokenAlgorithm,
                    selfIssuedTokenIssuer
            );
        }
    }
}
