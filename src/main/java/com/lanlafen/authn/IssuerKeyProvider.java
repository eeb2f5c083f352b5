/*
 * An RSA key provider for JWTs that also names its issuer.
 */
package com.lanlafen.authn;

import com.auth0.jwt.interfaces.RSAKeyProvider;

public interface IssuerKeyProvider extends RSAKeyProvider {
  String getIssuer();
}
