package com.lanlafen.authn.internal;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.TokenExpiredException;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.auth0.jwt.interfaces.RSAKeyProvider;
import com.markit.n6platform.util.basic.Guards;
import com.lanlafen.authn.IssuerKeyProvider;
import com.lanlafen.authn.JwtVerifier;
import com.lanlafen.authn.TrustedSecret;
import com.lanlafen.authn.WellKnownUris;
import com.lanlafen.authn.exception.InvalidIssuerException;

import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import software.amazon.awssdk.services.secretsmanager.SecretsManagerClient;

/**
 * Default implementation of {@link JwtVerifier} interface.
 * <p>It's a wrapper for the upstream JWT library that allows us to customize things like
 * JWT expiration leeway.
 */
public class JwtVerifierImpl implements JwtVerifier {
  private final Clock clock;
  private final Map<String,Algorithm> issuerToAlgorithm;
  private final boolean validateExpiration;
  private final Duration expirationLeeway;

  /**
   * Default constructor.
   *
   * @param trustedSourceWellKnownUris JWKS URI of the trusted endpoints whose public keys we use to verify the tokens
   * @param trustedSecrets AWS Secrets Manager secrets with the public keys for the issuers we trust
   * @param validateExpiration Whether to validate JWT expiration
   * @param expirationLeeway How much leeway must be applied while verifying if a token has expired. We recommend
   *                         setting it to some reasonable value to avoid false negatives due to rounding differences
   *                         between different clocks.
   * @param keysCacheDuration How often to re-fetch public keys
   * @param secretsManagerClient AWS Secrets Manager client
   * @param clock Application clock
   */
  public JwtVerifierImpl(List<WellKnownUris> trustedSourceWellKnownUris,
                         List<TrustedSecret> trustedSecrets,
                         boolean validateExpiration,
                         Duration expirationLeeway,
                         Duration keysCacheDuration,
                         SecretsManagerClient secretsManagerClient,
                         Clock clock) {
    this.expirationLeeway = expirationLeeway;
    this.validateExpiration = validateExpiration;
    this.clock = clock;

    this.issuerToAlgorithm = new HashMap<>();
    trustedSecrets.forEach(secret -> {
      var keyProvider = new AwsSecretIssuerKeyProvider(secret.getIssuer(), keysCacheDuration, clock,
          secretsManagerClient, secret.getSecretName());
      Algorithm algo = createAlgo(keyProvider);
      issuerToAlgorithm.put(keyProvider.getIssuer(), algo);
    });

    trustedSourceWellKnownUris.forEach(wellKnownUri -> {
      var keyProvider = new JwksIssuerKeyProvider(wellKnownUri.issuer(), wellKnownUri.jwksUri(), keysCacheDuration);
      Algorithm algo = createAlgo(keyProvider);
      issuerToAlgorithm.put(keyProvider.getIssuer(), algo);
      if (wellKnownUri.additionalIssuers() != null) {
        for (String additionalIssuer : wellKnownUri.additionalIssuers()) {
          issuerToAlgorithm.put(additionalIssuer, algo);
        }
      }
    });
  }

  private Algorithm createAlgo(IssuerKeyProvider keyProvider) {
    return Algorithm.RSA256(new RSAKeyProvider() {
      @Override
      public RSAPublicKey getPublicKeyById(String keyId) {
        return keyProvider.getPublicKeyById(keyId);
      }

      @Override
      public RSAPrivateKey getPrivateKey() {
        return null;
      }

      @Override
      public String getPrivateKeyId() {
        return null;
      }
    });
  }

  @Override
  public DecodedJWT verify(String token) {
    return verify(JWT.decode(token));
  }

  @Override
  public DecodedJWT verify(DecodedJWT jwt) {
    if (validateExpiration) {
      Instant expiresAt = jwt.getExpiresAtAsInstant();
      if (expiresAt != null && expiresAt.plus(expirationLeeway).isBefore(clock.instant())) {
        throw new TokenExpiredException("Token is expired since: " + expiresAt, expiresAt);
      }
    }
    var issuer = jwt.getIssuer();
    if (issuerToAlgorithm.size() > 1) {
      Guards.notBlank(issuer, "Token.issuer");
    }
    var algorithm = issuerToAlgorithm.size() == 1 ? issuerToAlgorithm.values().iterator().next()
        : issuerToAlgorithm.get(issuer);

    if (algorithm == null) {
      throw new InvalidIssuerException("No trusted issuer configured for: " + issuer);
    }

    algorithm.verify(jwt);
    return jwt;
  }

  @Override
  public boolean canVerify(String token) {
    return canVerify(JWT.decode(token));
  }

  @Override
  public boolean canVerify(DecodedJWT token) {
    return token.getIssuer() != null && issuerToAlgorithm.containsKey(token.getIssuer());
  }
}
