/*
 * An IssuerKeyProvider whose RSA keys come from an AWS Secrets Manager secret. The secret string is
 * JSON, {"keyId": "...", "publicKey": "...", "privateKey": "..."}, each key as PEM text or bare
 * Base64 of its DER (X.509 SubjectPublicKeyInfo, PKCS#8); privateKey may be left out of a secret
 * that only verifies. The secret is read on first use and again once keysCacheDuration has passed
 * on the clock.
 */
package com.lanlafen.authn.internal;

import com.fasterxml.jackson.databind.JsonNode;
import com.lanlafen.authn.IssuerKeyProvider;
import com.lanlafen.authn.Utils;
import com.lanlafen.authn.exception.ConfigurationException;
import com.lanlafen.authn.exception.PublicKeyNotFoundRuntimeException;

import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;

import javax.annotation.Nullable;

import lombok.SneakyThrows;

import software.amazon.awssdk.services.secretsmanager.SecretsManagerClient;

public class AwsSecretIssuerKeyProvider implements IssuerKeyProvider {

  private final String issuer;
  private final Duration keysCacheDuration;
  private final Clock clock;
  private final SecretsManagerClient secretsManagerClient;
  private final String secretId;

  private @Nullable Instant loadedAt;
  private String keyId;
  private RSAPublicKey publicKey;
  private @Nullable RSAPrivateKey privateKey;

  public AwsSecretIssuerKeyProvider(String issuer, Duration keysCacheDuration, Clock clock,
                                    SecretsManagerClient secretsManagerClient, String secretId) {
    this.issuer = issuer;
    this.keysCacheDuration = keysCacheDuration;
    this.clock = clock;
    this.secretsManagerClient = secretsManagerClient;
    this.secretId = secretId;
  }

  @Override
  public String getIssuer() {
    return issuer;
  }

  @Override
  public synchronized RSAPublicKey getPublicKeyById(@Nullable String kid) {
    loadIfStale();
    if (kid != null && !kid.equals(keyId)) {
      throw new PublicKeyNotFoundRuntimeException(
          "No public key with id '" + kid + "' in secret '" + secretId + "' of issuer " + issuer);
    }
    return publicKey;
  }

  @Override
  public synchronized RSAPrivateKey getPrivateKey() {
    loadIfStale();
    if (privateKey == null) {
      throw new ConfigurationException("Secret '" + secretId + "' holds no private key");
    }
    return privateKey;
  }

  @Override
  public synchronized String getPrivateKeyId() {
    loadIfStale();
    return keyId;
  }

  @SneakyThrows
  private void loadIfStale() {
    var now = clock.instant();
    if (loadedAt != null && now.isBefore(loadedAt.plus(keysCacheDuration))) {
      return;
    }
    String secretString = secretsManagerClient.getSecretValue(b -> b.secretId(secretId)).secretString();
    JsonNode json = Utils.MAPPER.readTree(secretString);
    var keyFactory = KeyFactory.getInstance("RSA");
    keyId = json.path("keyId").asText(null);
    publicKey = (RSAPublicKey) keyFactory.generatePublic(
        new X509EncodedKeySpec(decodeKey(json.path("publicKey").asText(null))));
    var privateKeyText = json.path("privateKey").asText(null);
    privateKey = privateKeyText == null ? null
        : (RSAPrivateKey) keyFactory.generatePrivate(new PKCS8EncodedKeySpec(decodeKey(privateKeyText)));
    loadedAt = now;
  }

  /** PEM armour lines and whitespace are dropped, leaving the Base64 of the DER bytes. */
  private byte[] decodeKey(String text) {
    if (text == null) {
      throw new ConfigurationException("Secret '" + secretId + "' holds no public key");
    }
    return Base64.getDecoder().decode(text.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", ""));
  }
}
