/*
 * Stand-in for the OAuth 2 / OpenID Connect identity provider, which is a sign-in service that
 * can't be had here, and a small working replacement for its two directory APIs: the directory API
 * under /v1.0 and the User Manager API under /um. It runs on the JDK's HttpServer at 127.0.0.1 on a
 * free port, holds one RSA key, one registered client (whose secret a test can rotate), the User
 * Manager's admin account and a few users, and computes every reply from the request. Tokens are
 * RS256 JWTs made with java-jwt.
 */
package com.lanlafen.authn.standin;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Serves an OAuth 2 / OpenID Connect provider and two directory APIs through one handler, handle,
 * which picks a route by path and HTTP method and always closes the exchange. Concurrent
 * collections shared across requests hold the state between calls: codes maps a code to its user
 * and redirect URI until the code is redeemed, revoked holds revoked token strings, and two sets
 * list the directory and User Manager access tokens that were issued. Tokens issued to users are
 * instead checked by signature, issuer and expiry in verified. A test reads the URIs, client
 * credentials and users from the public accessors after start.
 */
public class IdentityProviderStandIn implements AutoCloseable {

  /** A user of the directory; a null password means the user can't sign in with one. */
  public record User(String uid, String password, String mail, String objectId, String givenName,
                     String surname, List<String> roles, List<String> groups, List<String> apps) {}

  private static final Duration TOKEN_LIFETIME = Duration.ofHours(1);
  private static final Set<String> APPS = Set.of("APP1", "APP2", "APP3");
  private static final Pattern MAIL_FILTER = Pattern.compile("startswith\\(mail,'((?:[^']|'')*)'\\)");

  private final ObjectMapper mapper = new ObjectMapper();
  private final Map<String, User> users = new ConcurrentHashMap<>();
  private final Map<String, List<String>> codes = new ConcurrentHashMap<>();
  private final Set<String> revoked = ConcurrentHashMap.newKeySet();
  private final Set<String> directoryTokens = ConcurrentHashMap.newKeySet();
  private final Set<String> userManagerTokens = ConcurrentHashMap.newKeySet();
  private final String keyId = "key-" + UUID.randomUUID();
  private final String clientId = "client-" + UUID.randomUUID();
  private final String userManagerAdminId = "admin-" + UUID.randomUUID();
  private final String userManagerAdminSecret = UUID.randomUUID().toString();
  private final RSAPublicKey publicKey;
  private final Algorithm algorithm;
  private final HttpServer server;
  private final String baseUrl;
  private volatile String clientSecret = UUID.randomUUID().toString();

  private IdentityProviderStandIn() throws Exception {
    var generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    var keyPair = generator.generateKeyPair();
    publicKey = (RSAPublicKey) keyPair.getPublic();
    algorithm = Algorithm.RSA256(publicKey, (RSAPrivateKey) keyPair.getPrivate());
    addUser("alice", "alice-password", "alice@example.com", "Alice", "Archer",
        List.of("Reader", "Writer"), List.of("Engineering", "Security", "Staff"), List.of("APP1", "APP2"));
    addUser("albert", "albert-password", "albert@example.com", "Albert", "Baker",
        List.of("Reader"), List.of("Staff"), List.of("APP2"));
    addUser("bob", "bob-password", "bob@example.com", "Bob", "Carter",
        List.of(), List.of("Sales"), List.of("APP3"));
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", this::handle);
    server.start();
    baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  public static IdentityProviderStandIn start() {
    try {
      return new IdentityProviderStandIn();
    } catch (Exception e) {
      throw new IllegalStateException("Identity provider stand-in did not start", e);
    }
  }

  public String issuer() {
    return baseUrl;
  }

  public String wellKnownUri() {
    return baseUrl + "/.well-known/openid-configuration";
  }

  /** A discovery document without the revocation and introspection endpoints. */
  public String wellKnownUriWithoutRevocation() {
    return baseUrl + "/minimal/.well-known/openid-configuration";
  }

  public String directoryApiUri() {
    return baseUrl + "/v1.0";
  }

  public String userManagerApiUri() {
    return baseUrl + "/um";
  }

  public String clientId() {
    return clientId;
  }

  public String clientSecret() {
    return clientSecret;
  }

  /** Gives the registered client a new secret; the old one is refused from now on. */
  public String rotateClientSecret() {
    clientSecret = UUID.randomUUID().toString();
    return clientSecret;
  }

  public String userManagerAdminId() {
    return userManagerAdminId;
  }

  public String userManagerAdminSecret() {
    return userManagerAdminSecret;
  }

  public User user(String uid) {
    return users.get(uid);
  }

  /** Signs a token for a user under any issuer name, as the provider's other issuers do. */
  public String signToken(String uid, String issuer, Instant expiresAt) {
    var user = Objects.requireNonNull(users.get(uid), "unknown user " + uid);
    return JWT.create().withKeyId(keyId).withIssuer(issuer).withAudience(clientId)
        .withSubject(uid).withJWTId(UUID.randomUUID().toString())
        .withClaim("oid", user.objectId()).withClaim("email", user.mail())
        .withClaim("roles", user.roles())
        .withIssuedAt(Instant.now()).withExpiresAt(expiresAt)
        .sign(algorithm);
  }

  @Override
  public void close() {
    server.stop(0);
  }

  private void addUser(String uid, String password, String mail, String givenName, String surname,
                       List<String> roles, List<String> groups, List<String> apps) {
    var objectId = UUID.nameUUIDFromBytes(uid.getBytes(StandardCharsets.UTF_8)).toString();
    users.put(uid, new User(uid, password, mail, objectId, givenName, surname, roles, groups, apps));
  }

  private void handle(HttpExchange exchange) throws IOException {
    try {
      var path = exchange.getRequestURI().getPath();
      var method = exchange.getRequestMethod();
      var query = parseForm(exchange.getRequestURI().getRawQuery());
      if (path.endsWith("/.well-known/openid-configuration")) {
        send(exchange, 200, discoveryDocument(!path.startsWith("/minimal/")));
      } else if (path.equals("/jwks")) {
        send(exchange, 200, Map.of("keys", List.of(jwk())));
      } else if (path.equals("/authorize") && method.equals("GET")) {
        authorize(exchange, query);
      } else if (path.equals("/token") && method.equals("POST")) {
        token(exchange, parseForm(body(exchange)));
      } else if ((path.equals("/revoke") || path.equals("/introspect")) && method.equals("POST")) {
        revokeOrIntrospect(exchange, path, parseForm(body(exchange)).get("token"));
      } else if (path.startsWith("/v1.0/") && method.equals("GET")) {
        directory(exchange, path.substring("/v1.0".length()), query);
      } else if (path.startsWith("/um/")) {
        userManager(exchange, method, path.substring("/um".length()));
      } else {
        send(exchange, 404, Map.of("error", "not_found", "error_description", "No such endpoint: " + path));
      }
    } catch (Exception e) {
      send(exchange, 500, Map.of("error", "server_error", "error_description", String.valueOf(e)));
    } finally {
      exchange.close();
    }
  }

  private Map<String, Object> discoveryDocument(boolean full) {
    var document = new LinkedHashMap<String, Object>();
    document.put("issuer", baseUrl);
    document.put("authorization_endpoint", baseUrl + "/authorize");
    document.put("token_endpoint", baseUrl + "/token");
    document.put("end_session_endpoint", baseUrl + "/logout");
    document.put("jwks_uri", baseUrl + "/jwks");
    // The userinfo and end-session endpoints are advertised here, but handle has no route for
    // /userinfo or /logout, so both answer 404, whereas an OpenID Connect provider serves them.
    document.put("userinfo_endpoint", baseUrl + "/userinfo");
    if (full) {
      document.put("revocation_endpoint", baseUrl + "/revoke");
      document.put("introspection_endpoint", baseUrl + "/introspect");
    }
    return document;
  }

  private Map<String, Object> jwk() {
    return Map.of("kty", "RSA", "use", "sig", "alg", "RS256", "kid", keyId,
        "n", base64Url(publicKey.getModulus()), "e", base64Url(publicKey.getPublicExponent()));
  }

  private static String base64Url(BigInteger value) {
    var bytes = value.toByteArray();
    if (bytes.length > 1 && bytes[0] == 0) {
      bytes = Arrays.copyOfRange(bytes, 1, bytes.length);
    }
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
  }

  /** Signs the user named by login_hint in at once and sends the browser back with a code. */
  private void authorize(HttpExchange exchange, Map<String, String> query) throws IOException {
    var redirectUri = query.get("redirect_uri");
    var user = findUser(query.get("login_hint"));
    if (!clientId.equals(query.get("client_id")) || !"code".equals(query.get("response_type"))
        || redirectUri == null || user == null) {
      send(exchange, 400, Map.of("error", "invalid_request",
          "error_description", "client_id, response_type=code, redirect_uri and a known login_hint are required"));
      return;
    }
    var code = UUID.randomUUID().toString();
    // A code has no expiry in this stub and stays redeemable until it is used once, unlike the
    // short-lived codes RFC 6749 expects. The request's nonce and scope are ignored, so issued ID
    // tokens never carry a nonce claim, though OpenID Connect requires one to be echoed when the
    // request sent it.
    codes.put(code, List.of(user.uid(), redirectUri));
    var location = new StringBuilder(redirectUri).append(redirectUri.contains("?") ? '&' : '?')
        .append("code=").append(encode(code));
    if (query.get("state") != null) {
      location.append("&state=").append(encode(query.get("state")));
    }
    exchange.getResponseHeaders().set("Location", location.toString());
    exchange.sendResponseHeaders(302, -1);
  }

  private void token(HttpExchange exchange, Map<String, String> form) throws IOException {
    var grantType = form.getOrDefault("grant_type", "");
    var clientInBody = grantType.equals("password") || grantType.equals("client_credentials");
    var clientKnown = clientInBody
        ? isClient(form.get("client_id"), form.get("client_secret"))
        : isBasicAuthClient(exchange);
    if (!clientKnown) {
      send(exchange, 401, Map.of("error", "invalid_client", "error_description", "Client authentication failed."));
      return;
    }
    switch (grantType) {
      case "authorization_code" -> {
        var issued = codes.remove(form.getOrDefault("code", ""));
        if (issued == null || !issued.get(1).equals(form.get("redirect_uri"))) {
          invalidGrant(exchange, "The authorization code is invalid or has expired.");
        } else {
          sendTokens(exchange, users.get(issued.get(0)));
        }
      }
      case "refresh_token" -> {
        var user = refreshTokenUser(form.get("refresh_token"));
        if (user == null) {
          invalidGrant(exchange, "The refresh token is invalid or expired.");
        } else {
          sendTokens(exchange, user);
        }
      }
      case "password" -> {
        var user = findUser(form.get("username"));
        if (user == null || user.password() == null || !user.password().equals(form.get("password"))) {
          invalidGrant(exchange, "The credentials provided were invalid.");
        } else {
          sendTokens(exchange, user);
        }
      }
      case "client_credentials" -> {
        var token = JWT.create().withKeyId(keyId).withIssuer(baseUrl).withSubject(clientId)
            .withAudience(form.getOrDefault("scope", "")).withJWTId(UUID.randomUUID().toString())
            .withExpiresAt(Instant.now().plus(TOKEN_LIFETIME)).sign(algorithm);
        // The directory checks a token only by its membership in this set, so the token stays
        // accepted after its expires_in has passed, and /revoke has no effect on it; a real
        // provider would refuse an expired or revoked token.
        directoryTokens.add(token);
        send(exchange, 200, Map.of("access_token", token, "token_type", "Bearer",
            "expires_in", TOKEN_LIFETIME.toSeconds()));
      }
      default -> send(exchange, 400, Map.of("error", "unsupported_grant_type",
          "error_description", "Grant type not supported: " + grantType));
    }
  }

  private void sendTokens(HttpExchange exchange, User user) throws IOException {
    var expiresAt = Instant.now().plus(TOKEN_LIFETIME);
    var refreshToken = JWT.create().withKeyId(keyId).withIssuer(baseUrl).withAudience(clientId)
        .withSubject(user.uid()).withJWTId(UUID.randomUUID().toString())
        .withClaim("token_use", "refresh").withExpiresAt(expiresAt.plus(Duration.ofDays(1)))
        .sign(algorithm);
    send(exchange, 200, Map.of(
        "token_type", "Bearer",
        "access_token", signToken(user.uid(), baseUrl, expiresAt),
        "id_token", signToken(user.uid(), baseUrl, expiresAt),
        "refresh_token", refreshToken,
        "expires_in", TOKEN_LIFETIME.toSeconds()));
  }

  private User refreshTokenUser(String refreshToken) {
    var token = verified(refreshToken);
    if (token == null || !"refresh".equals(token.getClaim("token_use").asString())
        || !token.getAudience().contains(clientId)) {
      return null;
    }
    return users.get(token.getSubject());
  }

  /** The token if its signature and expiry hold and it was not revoked, else null. */
  private DecodedJWT verified(String token) {
    if (token == null || revoked.contains(token)) {
      return null;
    }
    try {
      return JWT.require(algorithm).withIssuer(baseUrl).build().verify(token);
    } catch (JWTVerificationException e) {
      return null;
    }
  }

  private void revokeOrIntrospect(HttpExchange exchange, String path, String token) throws IOException {
    if (!isBasicAuthClient(exchange)) {
      send(exchange, 401, Map.of("error", "invalid_client", "error_description", "Client authentication failed."));
    } else if (token == null) {
      send(exchange, 400, Map.of("error", "invalid_request", "error_description", "token is required"));
    } else if (path.equals("/revoke")) {
      revoked.add(token);
      send(exchange, 200, null);
    } else {
      send(exchange, 200, Map.of("active", verified(token) != null));
    }
  }

  private void invalidGrant(HttpExchange exchange, String description) throws IOException {
    send(exchange, 400, Map.of("error", "invalid_grant", "error_description", description));
  }

  /** The directory API: users by object id or mail, a mail prefix search, and group membership. */
  private void directory(HttpExchange exchange, String path, Map<String, String> query) throws IOException {
    var authorization = exchange.getRequestHeaders().getFirst("Authorization");
    if (authorization == null || !directoryTokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
      send(exchange, 401, Map.of("error", Map.of("code", "InvalidAuthenticationToken",
          "message", "Access token is missing or invalid.")));
      return;
    }
    var parts = path.split("/");
    var select = query.get("$select");
    if (path.equals("/users")) {
      // Only a $filter of the form startswith(mail,'…') is understood. Any other filter, or none,
      // leaves the prefix empty and lists every user, where an OData service would apply the
      // filter or reject it.
      var matcher = MAIL_FILTER.matcher(query.getOrDefault("$filter", ""));
      var prefix = matcher.matches() ? matcher.group(1).replace("''", "'").toLowerCase() : "";
      var found = users.values().stream()
          .filter(user -> user.mail() != null && user.mail().toLowerCase().startsWith(prefix))
          .sorted(Comparator.comparing(User::mail))
          .limit(Integer.parseInt(query.getOrDefault("$top", "100")))
          .map(user -> selected(directoryRecord(user), select))
          .toList();
      send(exchange, 200, Map.of("value", found));
      return;
    }
    var user = parts.length >= 3 && parts[1].equals("users")
        ? users.values().stream().filter(u -> u.objectId().equals(parts[2]) || parts[2].equalsIgnoreCase(u.mail()))
            .findFirst().orElse(null)
        : null;
    if (user == null) {
      send(exchange, 404, Map.of("error", Map.of("code", "Request_ResourceNotFound",
          "message", "Resource '" + path + "' does not exist.")));
    } else if (parts.length == 3) {
      send(exchange, 200, selected(directoryRecord(user), select));
    } else if (parts.length == 4 && parts[3].equals("memberOf")) {
      var groups = user.groups().stream()
          .skip(Long.parseLong(query.getOrDefault("$skip", "0")))
          .limit(Long.parseLong(query.getOrDefault("$top", "100")))
          .map(group -> selected(Map.of("id", group.toLowerCase(), "displayName", group), select))
          .toList();
      send(exchange, 200, Map.of("value", groups));
    } else {
      send(exchange, 404, Map.of("error", Map.of("code", "Request_ResourceNotFound", "message", path)));
    }
  }

  private Map<String, Object> directoryRecord(User user) {
    var record = new LinkedHashMap<String, Object>();
    record.put("id", user.objectId());
    record.put("mail", user.mail());
    record.put("givenName", user.givenName());
    record.put("surname", user.surname());
    record.put("userPrincipalName", user.mail());
    return record;
  }

  private static Map<String, Object> selected(Map<String, Object> record, String select) {
    if (select == null) {
      return record;
    }
    var fields = Set.of(select.split(","));
    var result = new LinkedHashMap<String, Object>();
    record.forEach((key, value) -> {
      if (fields.contains(key)) {
        result.put(key, value);
      }
    });
    return result;
  }

  /** The User Manager API: admin sign-in, then user lookup, search and create or update. */
  @SuppressWarnings("unchecked")
  private void userManager(HttpExchange exchange, String method, String path) throws IOException {
    if (path.equals("/oauth2/token") && method.equals("POST")) {
      var form = parseForm(body(exchange));
      if (!"password".equals(form.get("grant_type")) || !userManagerAdminId.equals(form.get("username"))
          || !userManagerAdminSecret.equals(form.get("password"))) {
        invalidGrant(exchange, "The credentials provided were invalid.");
        return;
      }
      var token = UUID.randomUUID().toString();
      userManagerTokens.add(token);
      send(exchange, 200, Map.of("access_token", token, "token_type", "Bearer",
          "expires_in", TOKEN_LIFETIME.toSeconds()));
      return;
    }
    var token = exchange.getRequestHeaders().getFirst("Token");
    if (token == null || !userManagerTokens.contains(token)) {
      send(exchange, 401, Map.of("errorCode", "invalid_token", "errorSummary", "Token is missing or invalid."));
      return;
    }
    if (path.equals("/idm-um-api/user/_search") && method.equals("POST")) {
      var filter = mapper.readValue(body(exchange), Map.class);
      var uid = String.valueOf(filter.getOrDefault("uid", "")).toLowerCase();
      var apps = (List<String>) filter.get("apps");
      var found = users.values().stream()
          .filter(user -> user.uid().toLowerCase().startsWith(uid))
          .filter(user -> apps == null || user.apps().stream().anyMatch(apps::contains))
          .sorted(Comparator.comparing(User::uid))
          .map(this::userManagerRecord)
          .toList();
      send(exchange, 200, found);
    } else if (path.startsWith("/idm-um-api/user/") && method.equals("GET")) {
      var user = users.get(path.substring("/idm-um-api/user/".length()));
      send(exchange, 200, user == null ? List.of() : List.of(userManagerRecord(user)));
    } else if (path.equals("/idm-um-api/user") && method.equals("PUT")) {
      createOrUpdate(exchange, mapper.readValue(body(exchange), Map.class));
    } else {
      send(exchange, 404, Map.of("errorCode", "not_found", "errorSummary", "No such resource: " + path));
    }
  }

  @SuppressWarnings("unchecked")
  private void createOrUpdate(HttpExchange exchange, Map<String, Object> request) throws IOException {
    var uid = (String) request.get("uid");
    var apps = (List<String>) request.get("apps");
    var unknownApps = apps == null ? List.of() : apps.stream().filter(app -> !APPS.contains(app)).toList();
    if (uid == null || uid.isBlank() || !unknownApps.isEmpty()) {
      send(exchange, 200, Map.of("errorMessage", "User refused: uid is required and apps must be among " + APPS
          + "; unknown: " + unknownApps));
      return;
    }
    var existing = users.get(uid);
    var groups = (List<String>) request.get("groups");
    users.put(uid, new User(uid,
        existing == null ? null : existing.password(),
        existing == null ? uid : existing.mail(),
        existing == null ? UUID.nameUUIDFromBytes(uid.getBytes(StandardCharsets.UTF_8)).toString() : existing.objectId(),
        (String) request.getOrDefault("firstName", existing == null ? null : existing.givenName()),
        (String) request.getOrDefault("lastName", existing == null ? null : existing.surname()),
        existing == null ? List.of() : existing.roles(),
        groups != null ? groups : existing == null ? List.of() : existing.groups(),
        apps != null ? apps : existing == null ? List.of() : existing.apps()));
    send(exchange, 200, Map.of("message", "User " + uid + (existing == null ? " created" : " updated")));
  }

  private Map<String, Object> userManagerRecord(User user) {
    var record = new LinkedHashMap<String, Object>();
    record.put("uid", user.uid());
    record.put("firstName", user.givenName());
    record.put("lastName", user.surname());
    record.put("email", user.mail());
    record.put("apps", user.apps());
    record.put("groups", user.groups());
    record.put("value", user.groups().stream().map(group -> Map.of("displayName", group)).toList());
    return record;
  }

  private User findUser(String name) {
    return name == null ? null : users.values().stream()
        .filter(user -> name.equals(user.uid()) || name.equalsIgnoreCase(user.mail()))
        .findFirst().orElse(null);
  }

  private boolean isClient(String id, String secret) {
    return clientId.equals(id) && clientSecret.equals(secret);
  }

  private boolean isBasicAuthClient(HttpExchange exchange) {
    var authorization = exchange.getRequestHeaders().getFirst("Authorization");
    if (authorization == null || !authorization.startsWith("Basic ")) {
      return false;
    }
    var decoded = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8);
    var colon = decoded.indexOf(':');
    return colon > 0 && isClient(decoded.substring(0, colon), decoded.substring(colon + 1));
  }

  private static String body(HttpExchange exchange) throws IOException {
    return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
  }

  private static Map<String, String> parseForm(String encoded) {
    var form = new HashMap<String, String>();
    if (encoded != null && !encoded.isEmpty()) {
      for (var pair : encoded.split("&")) {
        var equals = pair.indexOf('=');
        var key = equals < 0 ? pair : pair.substring(0, equals);
        var value = equals < 0 ? "" : pair.substring(equals + 1);
        form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
      }
    }
    return form;
  }

  private static String encode(String value) {
    return URLEncoder.encode(value, StandardCharsets.UTF_8);
  }

  private void send(HttpExchange exchange, int status, Object body) throws IOException {
    var bytes = body == null ? new byte[0] : mapper.writeValueAsBytes(body);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    if (bytes.length > 0) {
      exchange.getResponseBody().write(bytes);
    }
  }
}
