/*
 * Stand-in for AWS STS, a sign-in service that can't be had here, and a small working replacement
 * for AWS Secrets Manager, in one server: the JDK's HttpsServer at 127.0.0.1:443 with the
 * self-signed certificate of stubs/servers/aws/stand-in.p12. The tests' JVM reaches it through
 * settings alone (see the README): a hosts file that maps the AWS host names to 127.0.0.1, the
 * certificate as trust store, and the region and base access key as system properties.
 *
 * STS speaks the query protocol: the caller is the access key named by Credential= in the
 * Authorization header. The base key (aws.accessKeyId) is an assumed role of one account, as a
 * service runs; AssumeRole issues temporary keys that then identify as the role and session asked
 * for. Secrets Manager speaks JSON 1.1 and serves GetSecretValue from the secrets that tests put
 * through putSecret, as an operator would.
 */
package com.lanlafen.authn.standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class AwsStandIn {

  public static final String ACCOUNT_ID = "111122223333";
  public static final String BASE_ROLE = "orders-service";
  public static final String BASE_SESSION = "orders-task";
  private static final Path KEY_STORE = Path.of("stubs/servers/aws/stand-in.p12");
  private static final String KEY_STORE_PASSWORD = "stand-in";

  private static final String STS_NAMESPACE = "https://sts.amazonaws.com/doc/2011-06-15/";
  private static final Pattern CREDENTIAL = Pattern.compile("Credential=([^/,\\s]+)/");
  private static final Pattern ROLE_ARN = Pattern.compile("arn:aws:iam::(\\d{12}):role/([\\w+=,.@-]+)");
  private static AwsStandIn instance;

  /** An identity an access key stands for: a role of the account and a session name. */
  private record Identity(String role, String session) {}

  private final ObjectMapper mapper = new ObjectMapper();
  private final Map<String, Identity> accessKeys = new ConcurrentHashMap<>();
  private final Map<String, String> secrets = new ConcurrentHashMap<>();
  private final HttpsServer server;

  private AwsStandIn() throws Exception {
    accessKeys.put(System.getProperty("aws.accessKeyId"), new Identity(BASE_ROLE, BASE_SESSION));
    var keyStore = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(KEY_STORE)) {
      keyStore.load(in, KEY_STORE_PASSWORD.toCharArray());
    }
    var keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keyStore, KEY_STORE_PASSWORD.toCharArray());
    var sslContext = SSLContext.getInstance("TLS");
    sslContext.init(keyManagers.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
    server.createContext("/", this::handle);
    server.start();
  }

  /** The one stand-in of this JVM, started on first use: port 443 can be bound only once. */
  public static synchronized AwsStandIn start() {
    if (instance == null) {
      try {
        instance = new AwsStandIn();
      } catch (Exception e) {
        throw new IllegalStateException("AWS stand-in did not start", e);
      }
    }
    return instance;
  }

  /** Creates the secret or gives it a new value, as an operator would. */
  public void putSecret(String name, String secretString) {
    secrets.put(name, secretString);
  }

  private void handle(HttpExchange exchange) throws IOException {
    try {
      var authorization = exchange.getRequestHeaders().getFirst("Authorization");
      var credential = authorization == null ? null : CREDENTIAL.matcher(authorization);
      var caller = credential != null && credential.find() ? accessKeys.get(credential.group(1)) : null;
      var target = exchange.getRequestHeaders().getFirst("X-Amz-Target");
      var body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      if (target != null) {
        secretsManager(exchange, caller, target, body);
      } else {
        var params = parseForm(exchange.getRequestURI().getRawQuery());
        params.putAll(parseForm(body));
        sts(exchange, caller, params);
      }
    } catch (Exception e) {
      send(exchange, 500, "text/plain", String.valueOf(e));
    } finally {
      exchange.close();
    }
  }

  private void sts(HttpExchange exchange, Identity caller, Map<String, String> params) throws IOException {
    var action = params.getOrDefault("Action", "");
    if (caller == null) {
      stsError(exchange, 403, "InvalidClientTokenId", "The security token included in the request is invalid.");
    } else if (action.equals("GetCallerIdentity")) {
      stsResult(exchange, action, "<Arn>" + arn(caller) + "</Arn><UserId>" + userId(caller)
          + "</UserId><Account>" + ACCOUNT_ID + "</Account>");
    } else if (action.equals("AssumeRole")) {
      var roleArn = ROLE_ARN.matcher(params.getOrDefault("RoleArn", ""));
      var session = params.getOrDefault("RoleSessionName", "");
      if (!roleArn.matches() || !roleArn.group(1).equals(ACCOUNT_ID) || session.isBlank()) {
        stsError(exchange, 403, "AccessDenied", "Not authorized to assume " + params.get("RoleArn"));
        return;
      }
      var assumed = new Identity(roleArn.group(2), session);
      var accessKeyId = "ASIA" + UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase(Locale.ROOT);
      accessKeys.put(accessKeyId, assumed);
      stsResult(exchange, action, "<Credentials><AccessKeyId>" + accessKeyId + "</AccessKeyId>"
          + "<SecretAccessKey>" + UUID.randomUUID() + "</SecretAccessKey>"
          + "<SessionToken>" + UUID.randomUUID() + "</SessionToken>"
          + "<Expiration>" + Instant.now().plus(1, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS) + "</Expiration>"
          + "</Credentials><AssumedRoleUser><AssumedRoleId>" + userId(assumed) + "</AssumedRoleId>"
          + "<Arn>" + arn(assumed) + "</Arn></AssumedRoleUser>");
    } else {
      stsError(exchange, 400, "InvalidAction", "Could not find operation " + action);
    }
  }

  private static String arn(Identity identity) {
    return "arn:aws:sts::" + ACCOUNT_ID + ":assumed-role/" + identity.role() + "/" + identity.session();
  }

  /** The role's id, made from its name, then the session name. */
  private static String userId(Identity identity) {
    var roleId = UUID.nameUUIDFromBytes(identity.role().getBytes(StandardCharsets.UTF_8)).toString();
    return "AROA" + roleId.replace("-", "").substring(0, 17).toUpperCase(Locale.ROOT) + ":" + identity.session();
  }

  private void stsResult(HttpExchange exchange, String action, String result) throws IOException {
    send(exchange, 200, "text/xml", "<" + action + "Response xmlns=\"" + STS_NAMESPACE + "\"><" + action + "Result>"
        + result + "</" + action + "Result><ResponseMetadata><RequestId>" + UUID.randomUUID()
        + "</RequestId></ResponseMetadata></" + action + "Response>");
  }

  private void stsError(HttpExchange exchange, int status, String code, String message) throws IOException {
    send(exchange, status, "text/xml", "<ErrorResponse xmlns=\"" + STS_NAMESPACE + "\"><Error><Type>Sender</Type>"
        + "<Code>" + code + "</Code><Message>" + message + "</Message></Error>"
        + "<RequestId>" + UUID.randomUUID() + "</RequestId></ErrorResponse>");
  }

  private void secretsManager(HttpExchange exchange, Identity caller, String target, String body) throws IOException {
    if (caller == null) {
      secretsManagerError(exchange, "UnrecognizedClientException", "The security token included in the request is invalid.");
      return;
    }
    if (!target.equals("secretsmanager.GetSecretValue")) {
      secretsManagerError(exchange, "InvalidRequestException", "Operation not supported: " + target);
      return;
    }
    var secretId = String.valueOf(mapper.readValue(body, Map.class).get("SecretId"));
    var value = secrets.get(secretId);
    if (value == null) {
      secretsManagerError(exchange, "ResourceNotFoundException", "Secrets Manager can't find the specified secret.");
      return;
    }
    var suffix = UUID.nameUUIDFromBytes(secretId.getBytes(StandardCharsets.UTF_8)).toString().substring(0, 6);
    send(exchange, 200, "application/x-amz-json-1.1", mapper.writeValueAsString(Map.of(
        "ARN", "arn:aws:secretsmanager:us-east-1:" + ACCOUNT_ID + ":secret:" + secretId + "-" + suffix,
        "Name", secretId,
        "SecretString", value,
        "VersionId", UUID.nameUUIDFromBytes(value.getBytes(StandardCharsets.UTF_8)).toString())));
  }

  private void secretsManagerError(HttpExchange exchange, String type, String message) throws IOException {
    exchange.getResponseHeaders().set("x-amzn-ErrorType", type);
    send(exchange, 400, "application/x-amz-json-1.1",
        mapper.writeValueAsString(Map.of("__type", type, "message", message)));
  }

  private static Map<String, String> parseForm(String encoded) {
    var form = new HashMap<String, String>();
    if (encoded != null && !encoded.isEmpty()) {
      for (var pair : encoded.split("&")) {
        var parts = pair.split("=", 2);
        form.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
            parts.length < 2 ? "" : URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
      }
    }
    return form;
  }

  private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
    var bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", contentType);
    exchange.getResponseHeaders().set("x-amzn-RequestId", UUID.randomUUID().toString());
    exchange.sendResponseHeaders(status, bytes.length);
    exchange.getResponseBody().write(bytes);
  }
}
