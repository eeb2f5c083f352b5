/*
 * Supplies RSA public keys for a single issuer from a JWKS URL, looked up by key ID through a
 * cache that holds up to 100 keys for the given duration. It only supports verification, so both
 * private-key methods throw UnsupportedOperationException.
 */
package com.lanlafen.authn.internal;

import com.auth0.jwk.GuavaCachedJwkProvider;
import com.auth0.jwk.UrlJwkProvider;
import com.lanlafen.authn.IssuerKeyProvider;

import java.net.URI;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.time.Duration;

import javax.annotation.Nullable;

import lombok.SneakyThrows;

/**
 * This implementation of {@link IssuerKeyProvider} loads public keys from JWKS endpoint.
 * <p>The client caches the keys and refreshes the cache periodically.
 */
public class JwksIssuerKeyProvider implements IssuerKeyProvider {

  private final String issuer;
  private final GuavaCachedJwkProvider cachedJwkProvider;

  @SneakyThrows
  public JwksIssuerKeyProvider(String issuer, String jwksUri, Duration keysCacheDuration) {
    this.issuer = issuer;
    // A malformed or non-absolute URI fails here, and @SneakyThrows lets the checked URL exception
    // escape undeclared.
    var keysUrl = URI.create(jwksUri);
    var jwkProvider = new UrlJwkProvider(keysUrl.toURL());
    // Keys are fetched from the URL only on a cache miss, and each cached key expires after
    // keysCacheDuration.
    this.cachedJwkProvider = new GuavaCachedJwkProvider(jwkProvider, 100L, keysCacheDuration);
  }

  @Override
  public String getIssuer() {
    return issuer;
  }

  @Override @Nullable
  @SneakyThrows
  public RSAPublicKey getPublicKeyById(String keyId) {
    var jwk = cachedJwkProvider.get(keyId);
    // The cast assumes the endpoint serves RSA keys; an unknown key ID makes the provider throw,
    // and @SneakyThrows rethrows that unchecked.
    return (RSAPublicKey) jwk.getPublicKey();
  }

  @Override
  public RSAPrivateKey getPrivateKey() {
    throw new UnsupportedOperationException("JwksPublicKeyProvider does not support private keys");
  }

  public String getPrivateKeyId() {
    throw new UnsupportedOperationException("JwksPublicKeyProvider does not support private keys");
  }
}
