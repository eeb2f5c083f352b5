/*
 * Implements an OAuth/OpenID Connect client that reads its token, authorization, end-session,
 * revocation and introspection endpoints from a well-known document at construction. It then
 * builds login and logout URLs and posts form-encoded grants to the token endpoint. It also calls
 * Microsoft Graph for user and group lookups, and a separate user manager API for user records and
 * groups. Each of these two APIs has its own access token, cached and fetched on demand before a
 * request. All HTTP traffic goes through one HttpClient that receives two callbacks from this
 * class: one clears both token caches and may refresh credentials after an unauthorized response,
 * and one adds a Basic authorization header.
 */
package com.lanlafen.authn.internal;

import static com.markit.n6platform.util.basic.AssertionUtils.notBlank;
import static com.markit.n6platform.util.basic.AssertionUtils.notNull;
import static java.util.Optional.ofNullable;

import com.auth0.jwt.JWT;
import com.auth0.jwt.interfaces.Claim;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.markit.n6platform.util.basic.Guards;
import com.markit.n6platform.util.retry.RetryConfig;
import com.lanlafen.authn.ApiAuthNClient;
import com.lanlafen.authn.ClientCredentials;
import com.lanlafen.authn.CreateOrUpdateUserResponse;
import com.lanlafen.authn.ExchangeResponse;
import com.lanlafen.authn.HttpClient;
import com.lanlafen.authn.InternalSsoAuthNClient;
import com.lanlafen.authn.IntrospectionResult;
import com.lanlafen.authn.JwtVerifier;
import com.lanlafen.authn.UserCreateRequest;
import com.lanlafen.authn.UserInfo;
import com.lanlafen.authn.UserManagerApiInfo;
import com.lanlafen.authn.Utils;
import com.lanlafen.authn.WellKnownUris;
import com.lanlafen.authn.exception.AuthNException;
import com.lanlafen.authn.exception.AuthNResourceNotFound;
import com.lanlafen.authn.exception.InvalidUsernamePassword;
import com.lanlafen.authn.exception.MissingIntrospectionEndpoint;
import com.lanlafen.authn.exception.MissingRevocationEndpoint;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.jspecify.annotations.Nullable;

@Slf4j
public class AuthNClientImpl implements InternalSsoAuthNClient, ApiAuthNClient {

    /**
     * Scope requested in the client-credentials grant that obtains the Microsoft Graph access
     * token.
     */
    public static final String ENTRA_ID_GROUP_SCOPES = "https://graph.microsoft.com/.default";
    private static final String PARAM_CLIENT_ID = "client_id";

    /**
     * Clock skew allowed when checking token expiry, used unless expiration checks are turned off.
     */
    private static final Duration DEFAULT_LEEWAY = Duration.ofMinutes(5);

    private final String wellKnownUri;
    private final String graphApiUri;
    private final ClientCredentials clientCredentials;
    private final String scope;
    private final HttpClient httpClient;

    private final WellKnownUris endpoints;
    private final JwtVerifier jwtVerifier;
    /**
     * Holds the Graph token between calls; getMSGraphApiAccessToken refreshes it when it is no
     * longer valid, and retryOnUnauthorized clears it.
     */
    private final CachedAccessToken graphApiCachedAccessToken;
    private final Clock clock;

    /**
     * Null when no user manager API is configured; every user manager call then fails in
     * umsRequestBuilder.
     */
    private final @Nullable UserManagerApiInfo userManagerApiInfo;
    /**
     * Kept apart from the Graph cache because the user manager API issues its own tokens through
     * its own login path.
     */
    private final CachedAccessToken userManagerApiCachedAccessToken;

    /**
     * The HttpClient is created first because WellKnownUris.loadFrom needs it. The credentials and
     * both token caches are assigned before loadFrom, so the unauthorized callback finds them set
     * even if it runs during discovery.
     */
    public AuthNClientImpl(String wellKnownUri, String graphApiUri, String scope, ClientCredentials clientCredentials,
                    Clock clock, Duration timeout, Duration keysCacheDuration,
                    RetryConfig retryConfig, boolean ignoreExpiration, @Nullable UserManagerApiInfo userManagerApiInfo,
                    List<String> additionalIssuers) {
        this.httpClient = new HttpClient(retryConfig, timeout, this::retryOnUnauthorized, this::addBasicAuthHeader);
        this.wellKnownUri = wellKnownUri;
        this.graphApiUri = graphApiUri;
        this.scope = scope;
        this.clock = clock;
        this.clientCredentials = clientCredentials;
        this.userManagerApiInfo = userManagerApiInfo;

        notNull(timeout, "timeout");
        notNull(keysCacheDuration, "keysCacheDuration");
        notNull(retryConfig, "retryConfig");
        this.graphApiCachedAccessToken = new CachedAccessToken();
        this.userManagerApiCachedAccessToken = new CachedAccessToken();
        // Any failure while loading discovery metadata or building the verifier is wrapped in
        // AuthNException naming the well-known URI.
        try {
            this.endpoints = WellKnownUris.loadFrom(httpClient, wellKnownUri, true);
            // Extra issuers are registered on the discovered endpoints before the verifier is
            // built, because the verifier takes those endpoints as its trust source.
            if (additionalIssuers != null) {
                for (String issuer : additionalIssuers) {
                    endpoints.addAdditionalIssuer(issuer);
                }
            }

            // With ignoreExpiration, expiry validation is turned off and the leeway is widened to
            // 36500 days, about a hundred years; otherwise expiry is checked with the five-minute
            // default.
            this.jwtVerifier = JwtVerifier.builder().clock(clock).validateExpiration(!ignoreExpiration)
                            .expirationLeeway(ignoreExpiration ? Duration.ofDays(36500) : DEFAULT_LEEWAY)
                            .keysCacheDuration(keysCacheDuration).trustSource(endpoints).build();
        } catch (Exception e) {
            throw new AuthNException("Error initializing AuthN client from well_known uri: " + wellKnownUri, e);
        }
    }

    @Override
    public String getClientId() {
        return clientCredentials.clientId();
    }

    @Override
    public JwtVerifier jwtVerifier() {
        return jwtVerifier;
    }

    /**
     * Callback run by HttpClient after an unauthorized response. Both cached tokens are dropped so
     * that the next Graph or user manager call requests a fresh one. For AwsSecret credentials it
     * reloads the secret and returns true; for any other credentials it returns false.
     */
    private boolean retryOnUnauthorized() {
        graphApiCachedAccessToken.clear();
        userManagerApiCachedAccessToken.clear();
        if (clientCredentials instanceof ClientCredentials.AwsSecret credentials) {
            log.warn("Unauthorized response received from server, refreshing client credentials from secret");
            credentials.refresh();
            return true;
        } else {
            return false;
        }
    }


    @Override
    public void close() {
        httpClient.close();
    }

    /**
     * When getClaim returns null or asList yields null, the Optional is empty and an empty
     * immutable list is returned instead of null.
     */
    @Override
    public List<String> getRolesClaim(@NonNull DecodedJWT accessToken) {
        Claim rolesClaim = accessToken.getClaim("roles");
        //noinspection SimplifyOptionalCallChains
        return ofNullable(rolesClaim).map(claim -> claim.asList(String.class)).orElse(List.of());
    }

    /**
     * Fetches the Graph user resource addressed by email and wraps its raw JSON fields in a
     * UserInfo. An AuthNResourceNotFound from the request becomes null, while any other failure
     * propagates.
     */
    @Override
    public @Nullable UserInfo getInternalSsoUserInfo(@NonNull String email) {
        try {
            var userInfoJson = executeMSGraphRequest(
                            URI.create(graphApiUri + "/users/" + email),
                            String.class);
            var userInfo = Utils.readJsonAs(userInfoJson, new TypeReference<Map<String, Object>>() {
            });
            return new UserInfo(userInfo);
        } catch (AuthNResourceNotFound e) {
            log.info("User with email '{}' not found in Entra ID", email);
            return null;
        }
    }

    /**
     * Searches users through the Microsoft Graph API whose mail starts with the given keyword.
     *
     * @param keyword search key word
     * @param limit   search result limit
     * @return List<String> list of user emails search result
     */
    @Override
    public List<String> searchInternalSsoUsers(@NonNull String keyword, Integer limit) {
        // single quotes are doubled to escape them inside the OData string literal
        var filter = MessageFormat.format("startswith(mail,''{0}'')", keyword.replace("'", "''"));
        // MessageFormat reads two single quotes in the pattern as one literal quote, so keyword
        // o'neil gives startswith(mail,'o''neil'). The limit defaults to 5. Because buildQuery
        // sorts keys and encodes only values, the query reads $filter=...&$select=mail&$top=5 with
        // the dollar signs left literal.
        var queryParams = new HashMap<>(Map.of("$filter", filter, "$select", "mail", "$top",
                        limit == null ? "5" : limit.toString()));
        var uri = buildUrl(graphApiUri + "/users", buildQuery(queryParams));

        var users = executeMSGraphRequest(uri, UserHelper.class);
        // A null body gives an empty list; otherwise UserHelper has collected the mail of each
        // returned user that has one.
        return users == null ? Collections.emptyList() : users.getUsers();
    }

    /**
     * Every Graph call is a GET with a bearer token taken from the Graph cache, fetching a new
     * token first when needed, and passes false as executeRequest's second argument.
     */
    private <T> T executeMSGraphRequest(URI uri, Class<T> clazz) {
        var graphApiAccessToken = getMSGraphApiAccessToken();
        assert graphApiAccessToken != null;
        var request = HttpRequest.newBuilder().uri(uri).header("Accept", "application/json")
                        .setHeader("Authorization", "Bearer " + graphApiAccessToken).GET();
        return httpClient.executeRequest(request, false, clazz);
    }

    /**
     * Joins client id and secret with a colon and Base64-encodes the UTF-8 bytes, so id app and
     * secret pw give Basic YXBwOnB3. setHeader replaces any Authorization header already on the
     * builder.
     */
    private void addBasicAuthHeader(HttpRequest.Builder request) {
        var clientIdClientSecret = clientCredentials.clientId() + ":" + clientCredentials.clientSecret();
        var base64Encoded = Base64.getEncoder().encodeToString(clientIdClientSecret.getBytes(StandardCharsets.UTF_8));
        var authorization = "Basic " + base64Encoded;
        request.setHeader("Authorization", authorization);
    }

    /**
     * Password grant; client id and secret travel in the form body, so exchange passes false as
     * executeRequest's flag.
     */
    @Override
    public ExchangeResponse login(@NonNull String username, @NonNull String password) {
        notBlank(username, "username");
        notBlank(password, "password");
        return exchange(Map.of(
                        "grant_type", "password",
                        "username", username,
                        "password", password,
                        PARAM_CLIENT_ID, clientCredentials.clientId(),
                        "client_secret", clientCredentials.clientSecret(),
                        "scope", this.scope));
    }

    /**
     * Keys are sorted through a TreeMap so the output order is stable, and only values are
     * URL-encoded, with + for spaces; {scope: a b, grant_type: password} becomes
     * grant_type=password&scope=a+b. An empty map yields an empty string.
     */
    private String buildQuery(Map<String, String> queryParams) {
        var builder = new StringBuilder();
        new TreeMap<>(queryParams).forEach((key, value) -> {
            if (!builder.isEmpty()) {
                builder.append("&");
            }
            builder.append(key).append("=").append(URLEncoder.encode(value, StandardCharsets.UTF_8));
        });
        return builder.toString();
    }

    /**
     * Posts the form-encoded grant to the discovered token endpoint. The flag passed to
     * executeRequest is true only when the parameters lack client_id, as for the refresh-token and
     * authorization-code grants. It is false for the password and client-credentials grants, which
     * carry the client id in the body.
     */
    private ExchangeResponse exchange(Map<String, String> queryParams) {
        var uri = URI.create(endpoints.tokenEndpoint());
        var params = buildQuery(queryParams);
        var request = HttpRequest.newBuilder().uri(uri)
                        .header("Content-Type", "application/x-www-form-urlencoded").header("Accept", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(params, StandardCharsets.UTF_8));
        return httpClient.executeRequest(request, !queryParams.containsKey(PARAM_CLIENT_ID), ExchangeResponse.class);
    }

    /**
     * Appends the query after a literal question mark; URI.create throws IllegalArgumentException
     * if the joined string is not a valid URI.
     */
    private URI buildUrl(String endpoint, String query) {
        return URI.create(endpoint + "?" + query);
    }

    /**
     * Throws MissingRevocationEndpoint, naming the issuer and well-known URI, when discovery found
     * no revocation endpoint. The token is posted as a form parameter with true as
     * executeRequest's flag and no response type, so nothing is returned.
     */
    @Override
    public void revoke(@NonNull String token) {
        if (!supportsRevocation()) {
            throw new MissingRevocationEndpoint(String.format(
                            "Issuer '%s' is missing the revocation endpoint in the well_known uri: %s",
                            endpoints.issuer(), wellKnownUri));
        }

        assert endpoints.revocationEndpoint() != null;
        var uri = URI.create(endpoints.revocationEndpoint());
        var params = new HashMap<String, String>();
        params.put("token", token);
        var request = HttpRequest.newBuilder().uri(uri)
                        .header("Content-Type", "application/x-www-form-urlencoded").header("Accept", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(buildQuery(params), StandardCharsets.UTF_8));
        httpClient.executeRequest(request, true, null);
    }

    /**
     * Same flow as revoke, against the introspection endpoint, with the reply read as an
     * IntrospectionResult. The support check comes first because an unsupported issuer has a null
     * endpoint, which URI.create would reject.
     */
    @Override
    public IntrospectionResult introspect(@Nonnull String token) {
        if (!supportsIntrospection()) {
            throw new MissingIntrospectionEndpoint(String.format(
                            "Issuer '%s' is missing the introspection endpoint in the well_known uri: %s",
                            endpoints.issuer(), wellKnownUri));
        }

        assert endpoints.introspectionEndpoint() != null;
        var uri = URI.create(endpoints.introspectionEndpoint());
        var params = new HashMap<String, String>();
        params.put("token", token);
        var request = HttpRequest.newBuilder().uri(uri)
                        .header("Content-Type", "application/x-www-form-urlencoded").header("Accept", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(buildQuery(params), StandardCharsets.UTF_8));
        return httpClient.executeRequest(request, true, IntrospectionResult.class);
    }

    @Override
    public boolean supportsRevocation() {
        return endpoints.revocationEndpoint() != null;
    }

    @Override
    public boolean supportsIntrospection() {
        return endpoints.introspectionEndpoint() != null;
    }

    /**
     * Sends only grant_type and refresh_token; with no client_id in the body, exchange passes true
     * to executeRequest.
     */
    @Override
    public ExchangeResponse exchangeRefreshToken(@NonNull String refreshToken) {
        notBlank(refreshToken, "refreshToken");
        return exchange(Map.of("grant_type", "refresh_token", "refresh_token", refreshToken));
    }

    /**
     * Builds the authorization-code request URL. Any {CLIENT_ID} in the configured scope is
     * replaced by the client id, so scope openid {CLIENT_ID} with client id abc is sent as
     * scope=openid+abc. State is added only when given.
     */
    @Override
    public URI loginUrl(@NonNull String redirectUri, @Nullable String state) {
        Guards.notBlank(redirectUri, "redirectUri");
        var clientId = clientCredentials.clientId();
        var parsedScope = scope.replace("{CLIENT_ID}", clientId);
        var queryParams = new HashMap<>(Map.of(
                        PARAM_CLIENT_ID, clientId,
                        "response_type", "code",
                        "redirect_uri", redirectUri,
                        "scope", parsedScope));

        if (state != null) {
            queryParams.put("state", state);
        }

        var query = buildQuery(queryParams);
        return buildUrl(endpoints.authorizationEndpoint(), query);
    }

    /**
     * Builds the end-session URL with the id token as hint, the post-logout redirect, and state
     * when given; no request is sent.
     */
    @Override
    public URI logoutUrl(@NonNull String idToken, @NonNull String redirectUri, @Nullable String state) {
        Guards.notBlank(idToken, "idToken");
        Guards.notBlank(redirectUri, "redirectUri");
        var queryParams = new HashMap<>(Map.of(
                        "id_token_hint", idToken,
                        "post_logout_redirect_uri", redirectUri));

        if (state != null) {
            queryParams.put("state", state);
        }

        var query = buildQuery(queryParams);
        return buildUrl(endpoints.endSessionEndpoint(), query);
    }

    /**
     * Exchanges an authorization code for tokens; like the refresh grant it sends no client_id, so
     * exchange passes true.
     */
    @Override
    public ExchangeResponse exchangeAuthorizationCode(@NonNull String code, @NonNull String redirectUri) {
        notBlank(redirectUri, "redirectUri");
        notBlank(code, "code");
        return exchange(Map.of("grant_type", "authorization_code", "code", code, "redirect_uri", redirectUri));
    }

    /**
     * JWT.decode only parses the token and does not check its signature. The oid claim becomes the
     * Graph user id, and an absent or blank oid fails notBlank before any request is made. Groups
     * are then loaded with the default page size and no skip.
     */
    @Override
    public List<String> loadGroupsForToken(@NonNull String token) {
        String userId = JWT.decode(token).getClaim("oid").asString();
        notBlank(userId, "Token doesn't contain required 'oid'-claim");
        return loadGroupsForInternalSsoUser(userId, null, null);
    }

    /**
     * Lists display names of the objects the user is a member of. top defaults to 999 and skip is
     * sent only when given, so a caller can page with both. GroupsHelper drops entries without
     * displayName.
     */
    @Override
    public List<String> loadGroupsForInternalSsoUser(@NonNull String userId, Integer top, Integer skip) {
        var queryParams = new HashMap<>(Map.of("$select", "displayName", "$top", top == null ? "999" : top.toString()));
        if (skip != null) {
            queryParams.put("$skip", skip.toString());
        }
        var uri = buildUrl(graphApiUri + "/users/" + userId + "/memberOf", buildQuery(queryParams));
        var result = executeMSGraphRequest(uri, GroupsHelper.class);
        assert result != null;
        return result.getGroups();
    }

    /**
     * Reads the user manager record for userId as an array. Each element's value entries
     * contribute their display names, and distinct removes duplicates across elements while
     * keeping first-seen order.
     */
    @Override
    public List<String> loadGroupsForUser(@Nonnull String userId) {
        var request = umsRequestBuilder("/idm-um-api/user/" + userId).GET();
        GroupsHelper[] groups = httpClient.executeRequest(request, false, GroupsHelper[].class);
        assert groups != null;
        return Arrays.stream(groups)
                        .filter(grp -> grp.getGroups() != null)
                        .flatMap(grp -> grp.getGroups().stream())
                        .distinct()
                        .collect(Collectors.toList());
    }

    /**
     * The user manager returns a JSON array for this path; an empty array yields null, and
     * otherwise only the first element is wrapped.
     */
    @Override
    public UserInfo getUserInfo(@Nonnull String userId) {
        var request = umsRequestBuilder("/idm-um-api/user/" + userId).GET();
        var userInfoJson = httpClient.executeRequest(request, false, String.class);
        var list = Utils.readJsonAs(userInfoJson, new TypeReference<List<Map<String, Object>>>() {
        });
        return list.isEmpty() ? null : new UserInfo(list.get(0));
    }

    /**
     * Posts a search filter holding the uid and, when appCodes is not empty, the app codes. The
     * limit is applied locally after the reply: entries without uid are skipped, and a null limit
     * means no cap.
     */
    @Override
    public List<String> searchUsers(String user, List<String> appCodes, Integer limit) {
        var filter = new HashMap<String, Object>(Map.of("uid", user));
        if (Guards.notEmpty(appCodes)) {
            filter.put("apps", appCodes);
        }
        var body = Utils.writeAsJsonString(filter);
        var request = umsRequestBuilder("/idm-um-api/user/_search").header("Content-Type", "application/json")
                        .header("Accept", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
        var userInfoJson = httpClient.executeRequest(request, false, String.class);
        var userInfoJsonObj = Utils.readJsonAs(userInfoJson, new TypeReference<List<Map<String, Object>>>() {
        });
        return userInfoJson == null ?
                        List.of() :
                        userInfoJsonObj.stream()
                                        .map(it -> it.get("uid"))
                                        .filter(Objects::nonNull)
                                        .map(Object::toString)
                                        .limit(limit == null ? Long.MAX_VALUE : limit)
                                        .toList();
    }

    /**
     * Deserialization target for replies that hold a value array. Jackson calls the private
     * unpackGroups setter, which keeps each entry's displayName as text and skips entries that
     * lack one. groups starts empty, so getGroups never returns null.
     */
    private static class GroupsHelper {
        private final List<String> groups = new ArrayList<>();

        public List<String> getGroups() {
            return groups;
        }

        @JsonProperty("value")
        private void unpackGroups(List<Map<String, Object>> value) {
            for (var group : value) {
                var displayName = group.get("displayName");

                if (displayName != null) {
                    groups.add(displayName.toString());
                }
            }
        }
    }

    /**
     * Creates or updates a user with a PUT of the request as JSON, and uid must be non-blank. A
     * non-blank reply that reports success is returned. An unsuccessful reply throws
     * AuthNException carrying the raw body, and an empty or null reply throws one naming the uid.
     */
    @Override
    public CreateOrUpdateUserResponse createOrUpdateUser(@NonNull UserCreateRequest userCreateRequest) {
        notNull(userCreateRequest, "userCreateRequest");
        notBlank(userCreateRequest.uid(), "uid");
        var body = Utils.writeAsJsonString(userCreateRequest);
        var request = umsRequestBuilder("/idm-um-api/user").header("Content-Type", "application/json")
                        .header("Accept", "application/json")
                        .method("PUT", HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
        var responseJson = httpClient.executeRequest(request, false, String.class);
        if (responseJson != null && !responseJson.isBlank()) {
            var response = Utils.readJsonAs(responseJson, CreateOrUpdateUserResponse.class);
            if (response.isSuccess()) {
                return response;
            }
            throw new AuthNException("Invalid response from User Manager API: " + responseJson);
        }
        throw new AuthNException(
                        "Empty response from User Manager API while creating/updating user: " + userCreateRequest.uid());
    }

    /**
     * Shared setup for user manager calls: it fails when no user manager info is configured and
     * logs in again when the cached token is no longer valid. It returns a builder aimed at the
     * base URI plus resourcePath, with the token in a Token header rather than Authorization;
     * callers add the method and any body.
     */
    private HttpRequest.Builder umsRequestBuilder(String resourcePath) {
        assert userManagerApiInfo != null;
        notNull(userManagerApiInfo, "User manager API URI or credentials are not set, cannot call User Manager API");
        notBlank(resourcePath, "resourcePath");
        if (!userManagerApiCachedAccessToken.isValid(clock)) {
            var tokens = loginUserManagerApi(userManagerApiInfo.getUri(), userManagerApiInfo.getCredentials().clientId(),
                            userManagerApiInfo.getCredentials().clientSecret());
            assert tokens.expiresIn() != null;
            assert tokens.accessToken() != null;
            // expiresIn is in seconds, so 3600 becomes the current clock time plus 3,600,000 ms.
            var expires = clock.millis() + tokens.expiresIn() * 1000;
            var accessToken = tokens.accessToken();
            userManagerApiCachedAccessToken.update(accessToken, expires);
        }
        var uri = URI.create(userManagerApiInfo.getUri() + resourcePath);
        var accessToken = userManagerApiCachedAccessToken.getAccessToken();
        return HttpRequest.newBuilder().uri(uri).header("Token", accessToken);
    }

    /**
     * Password grant against the user manager's own /oauth2/token path, using its configured
     * client id and secret as username and password. A null reply, or one without an access token,
     * is reported as InvalidUsernamePassword.
     */
    private ExchangeResponse loginUserManagerApi(String userManagerApiUri, String username, String password) {
        var loginUrl = URI.create(userManagerApiUri + "/oauth2/token");
        var params = buildQuery(Map.of(
                        "grant_type", "password",
                        "username", username,
                        "password", password));
        var request = HttpRequest.newBuilder().uri(loginUrl)
                        .header("Content-Type", "application/x-www-form-urlencoded").header("Accept", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(params, StandardCharsets.UTF_8));

        var tokens = httpClient.executeRequest(request, false, ExchangeResponse.class);
        if (tokens == null || tokens.accessToken() == null) {
            throw new InvalidUsernamePassword("Invalid username or password for User Manager API: " + userManagerApiUri);
        }
        return tokens;
    }

    /**
     * Client-credentials grant for Graph against the discovered token endpoint, cached with an
     * absolute expiry in epoch milliseconds. For example, expiresIn 300 at clock time 1,000,000
     * stores 1,300,000.
     */
    private String getMSGraphApiAccessToken() {
        if (!graphApiCachedAccessToken.isValid(clock)) {
            var graphApiTokens = exchange(Map.of("grant_type", "client_credentials", PARAM_CLIENT_ID,
                            clientCredentials.clientId(), "client_secret", clientCredentials.clientSecret(), "scope",
                            ENTRA_ID_GROUP_SCOPES));
            assert graphApiTokens.expiresIn() != null;
            assert graphApiTokens.accessToken() != null;
            var expires = clock.millis() + graphApiTokens.expiresIn() * 1000;
            var accessToken = graphApiTokens.accessToken();
            graphApiCachedAccessToken.update(accessToken, expires);
        }
        return graphApiCachedAccessToken.getAccessToken();
    }

    /**
     * Follows the same pattern as GroupsHelper for Graph user lists: each entry's mail is kept as
     * text, and entries without mail are skipped.
     */
    private static class UserHelper {
        private final List<String> users = new ArrayList<>();

        public List<String> getUsers() {
            return this.users;
        }

        @JsonProperty("value")
        private void unpackUsers(List<Map<String, Object>> values) {
            for (var value : values) {
                var mail = value.get("mail");

                if (mail != null) {
                    users.add(mail.toString());
                }
            }
        }
    }
}
