/*
 * A JwtCreator that signs RS256 tokens with the key pair of an AWS Secrets Manager secret, through
 * one AwsSecretIssuerKeyProvider, so every token carries the secret's keyId as its kid and the
 * configured issuer.
 */
package com.lanlafen.authn.internal;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.lanlafen.authn.JwtCreator;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;

import software.amazon.awssdk.services.secretsmanager.SecretsManagerClient;

/**
 * Each call to builder() returns a new anonymous builder whose setters write into one captured
 * auth0 JWT builder and return the same object, so the chain ends with sign(). A builder should
 * serve one token only, because its claims stay on the captured JWT.
 */
public class AwsSecretJwtCreator implements JwtCreator {

  private final String issuer;
  /**
   * Built once in the constructor, so every builder shares one AwsSecretIssuerKeyProvider and its
   * key cache. The RSA256 algorithm takes the kid header from the provider's getPrivateKeyId.
   */
  private final Algorithm algorithm;

  public AwsSecretJwtCreator(SecretsManagerClient secretsManagerClient, String issuer, String secretName,
                             Duration keysCacheDuration, Clock clock) {
    this.issuer = issuer;
    // The provider reads the secret lazily, so a missing or malformed secret only shows up at the
    // first sign() or verification, not when this object is constructed.
    this.algorithm = Algorithm.RSA256(
        new AwsSecretIssuerKeyProvider(issuer, keysCacheDuration, clock, secretsManagerClient, secretName));
  }

  @Override
  public JwtCreator.Builder builder() {
    // The issuer is set before any setter runs, and the returned builder offers no issuer setter,
    // so each token carries the configured issuer.
    var jwt = JWT.create().withIssuer(issuer);
    return new JwtCreator.Builder() {
      @Override
      public JwtCreator.Builder issuedAt(Instant at) {
        jwt.withIssuedAt(at);
        return this;
      }

      @Override
      public JwtCreator.Builder expiresAt(Instant at) {
        jwt.withExpiresAt(at);
        return this;
      }

      @Override
      public JwtCreator.Builder subject(String subject) {
        jwt.withSubject(subject);
        return this;
      }

      @Override
      public JwtCreator.Builder audience(String... audience) {
        jwt.withAudience(audience);
        return this;
      }

      @Override
      public JwtCreator.Builder addClaim(String name, String value) {
        jwt.withClaim(name, value);
        return this;
      }

      @Override
      public JwtCreator.Builder jwtId(String jwtId) {
        jwt.withJWTId(jwtId);
        return this;
      }

      @Override
      public String sign() {
        // Signing asks the provider for the key. It re-reads the secret once keysCacheDuration has
        // passed, and it throws ConfigurationException when the secret has no privateKey.
        return jwt.sign(algorithm);
      }
    };
  }
}
