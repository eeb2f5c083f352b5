/*
 * Supplies a client ID and secret either as fixed values or from a JSON secret in AWS Secrets
 * Manager. The static factories check their arguments with Guards, optionally fill an {ENV}
 * placeholder, and build either an immutable ClientIdAndSecret record or an AwsSecret that loads
 * lazily and caches both values. AwsSecret reloads on the first read of either value and again
 * after its refresh interval, so callers simply call clientId() or clientSecret() whenever they
 * need them.
 */
package com.lanlafen.authn;

import com.fasterxml.jackson.databind.JsonNode;
import com.markit.n6platform.util.basic.Guards;

import java.time.Clock;
import java.time.Duration;

import lombok.Data;
import lombok.SneakyThrows;

import software.amazon.awssdk.services.secretsmanager.SecretsManagerClient;
import software.amazon.awssdk.services.secretsmanager.model.GetSecretValueResponse;

@SuppressWarnings({
  "java:S1192" // Define a constant instead of duplicating this literal {ENV}
})
public interface ClientCredentials {

  // These convenience overloads use the UTC system clock and a SecretsManagerClient from
  // SecretsManagerClient.create().
  static ClientCredentials fromAwsSecret(String awsSecret) {
    return fromAwsSecret(Clock.systemUTC(), SecretsManagerClient.create(), awsSecret);
  }

  static ClientCredentials fromAwsSecretTemplate(String awsSecretTemplate, String env) {
    return fromAwsSecretTemplate(
        Clock.systemUTC(), SecretsManagerClient.create(), awsSecretTemplate, env);
  }

  static ClientCredentials fromAwsSecret(
      Clock clock, SecretsManagerClient secretsManagerClient, String awsSecret) {
    Guards.notBlank(awsSecret, "awsSecret");
    return new AwsSecret(
        awsSecret, AwsSecret.DEFAULT_SECRET_REFRESH_INTERVAL_MILLIS, secretsManagerClient, clock);
  }

  static ClientCredentials fromAwsSecretTemplate(
      Clock clock,
      SecretsManagerClient secretsManagerClient,
      String awsSecretTemplate,
      String env) {
    Guards.notBlank(awsSecretTemplate, "awsSecretTemplate");
    Guards.notBlank(env, "env");
    // The env is lowercased and replaces every {ENV} occurrence, e.g. template "app/{ENV}/client"
    // with env "PROD" gives "app/prod/client".
    final String awsSecretId = awsSecretTemplate.replace("{ENV}", env.toLowerCase());
    return new AwsSecret(
        awsSecretId, AwsSecret.DEFAULT_SECRET_REFRESH_INTERVAL_MILLIS, secretsManagerClient, clock);
  }

  static ClientCredentials fromClientIdAndSecret(String clientId, String clientSecret) {
    Guards.notBlank(clientId, "clientId");
    Guards.notBlank(clientSecret, "clientSecret");
    return new ClientIdAndSecret(clientId, clientSecret);
  }

  String clientId();

  String clientSecret();

  public static record ClientIdAndSecret(String clientId, String clientSecret)
      implements ClientCredentials {}

  @Data
  public static class AwsSecret implements ClientCredentials {
    private static final long DEFAULT_SECRET_REFRESH_INTERVAL_MILLIS =
        Duration.ofHours(1).toMillis();

    private final String awsSecretId;
    private final long secretRefreshIntervalMillis;
    private final SecretsManagerClient secretsManagerClient;
    private final Clock clock;
    private long lastRefresh;
    private String clientId;
    private String clientSecret;

    @Override
    public String clientId() {
      if (shouldRefresh()) {
        refresh();
      }
      return clientId;
    }

    @Override
    public String clientSecret() {
      if (shouldRefresh()) {
        refresh();
      }
      return clientSecret;
    }

    private boolean shouldRefresh() {
      // True before the first load, while clientId is still null, or once strictly more than the
      // interval has passed: with lastRefresh 0 and 3600000 ms, millis 3600000 keeps the cache and
      // 3600001 reloads.
      return clientId == null || clock.millis() - lastRefresh > secretRefreshIntervalMillis;
    }

    @SneakyThrows
    public void refresh() {
      final GetSecretValueResponse secret =
          secretsManagerClient.getSecretValue(b -> b.secretId(awsSecretId));
      final String secretString = secret.secretString();
      // With no string value the cached fields and lastRefresh stay unchanged, so an instance that
      // never loaded keeps returning null and fetches again on every access.
      if (secretString != null) {
        // The secret string is parsed as a JSON object and its "clientId" and "clientSecret"
        // fields are read as text; lastRefresh is stamped only after both are set.
        final JsonNode json = Utils.MAPPER.readTree(secretString);
        this.clientId = json.get("clientId").asText();
        this.clientSecret = json.get("clientSecret").asText();
        this.lastRefresh = clock.millis();
      }
    }
  }
}
