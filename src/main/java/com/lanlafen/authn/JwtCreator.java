/*
 * Creates signed JWTs using keys from an AWS Secrets Manager secret. The factories check their
 * arguments and return an AwsSecretJwtCreator, which is given the key cache duration and the
 * clock. Callers then take builder(), set the claims, and call sign().
 */
package com.lanlafen.authn;

import com.markit.n6platform.util.basic.Guards;
import com.lanlafen.authn.internal.AwsSecretJwtCreator;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;

import javax.annotation.Nonnull;

import software.amazon.awssdk.services.secretsmanager.SecretsManagerClient;

public interface JwtCreator {

  static JwtCreator create(
      @Nonnull SecretsManagerClient secretsManagerClient,
      @Nonnull String issuer,
      @Nonnull String secretNameTemplate,
      @Nonnull String env,
      @Nonnull Duration keysCacheDuration,
      @Nonnull Clock clock) {
    Guards.notNull(secretsManagerClient, "secretsManagerClient");
    Guards.notBlank(issuer, "issuer");
    Guards.notBlank(secretNameTemplate, "secretNameTemplate");
    Guards.notBlank(env, "env");
    Guards.notNull(keysCacheDuration, "keysCacheDuration");
    Guards.notNull(clock, "clock");
    // The env is lowercased and replaces every {ENV}, e.g. "jwt/{ENV}/keys" with "Dev" becomes
    // "jwt/dev/keys"; the other overload takes the finished secret name.
    final String secret = secretNameTemplate.replace("{ENV}", env.toLowerCase());
    return new AwsSecretJwtCreator(secretsManagerClient, issuer, secret, keysCacheDuration, clock);
  }

  static JwtCreator create(
      @Nonnull SecretsManagerClient secretsManagerClient,
      @Nonnull String issuer,
      @Nonnull String secretName,
      @Nonnull Duration keysCacheDuration,
      @Nonnull Clock clock) {
    Guards.notNull(secretsManagerClient, "secretsManagerClient");
    Guards.notBlank(issuer, "issuer");
    Guards.notBlank(secretName, "secretNamee");
    Guards.notNull(keysCacheDuration, "keysCacheDuration");
    Guards.notNull(clock, "clock");
    return new AwsSecretJwtCreator(secretsManagerClient, issuer, secretName, keysCacheDuration, clock);
  }

  Builder builder();

  public static interface Builder {
    Builder issuedAt(Instant at);

    Builder expiresAt(Instant at);

    Builder subject(String subject);

    Builder audience(String... audience);

    Builder addClaim(String name, String value);

    Builder jwtId(String jwtId);

    /**
     * The final step, which turns the collected claims into a compact signed token string.
     */
    String sign();
  }
}
