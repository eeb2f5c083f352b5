/*
 * Extends AuthNClient with service-to-service authentication. One side signs an STS
 * GetCallerIdentity request from its assumed role, and the other side validates that signed
 * request against expected role ARNs to learn who the caller is. Both validateSignedStsRequest
 * overloads end in the set form, so implementations only handle a set of allowed roles. The client
 * can also issue short-lived JWTs for a role, client ID and API audience, and later validate
 * tokens it issued itself.
 */
package com.lanlafen.authn;

import com.auth0.jwt.interfaces.DecodedJWT;

import java.time.Duration;
import java.util.Set;

import javax.annotation.Nonnull;

import lombok.NonNull;

/**
 * Implementations decide which role and session name the no-argument signStsRequest uses.
 */
public interface InternalApiAuthNClient extends AuthNClient {

  /**
   * Returns the signed STS GetCallerIdentity request from the current assumed role
   *
   * @param assumedRole assumed role ARN for the signed request
   * @param assumeRoleSession session name for the generated role
   * @return Signed STS GetCallerIdentity request, as Base64 encoded string
   */
  String signStsRequest(@Nonnull String assumedRole, @NonNull String assumeRoleSession);

  /**
   * Returns the signed STS GetCallerIdentity request from the current assumed role
   *
   * @return Signed STS GetCallerIdentity request, as Base64 encoded string
   */
  String signStsRequest();

  /**
   * Validates the signed STS GetCallerIdentity request string
   *
   * @param signedStsRequest Signed STS GetCallerIdentity request, as Base64 encoded string
   * @param expectedAssumedServiceRole Expected Role ARN involved in the signed request
   * @return The caller identity of the signed request
   */
  default CallerIdentityInfo validateSignedStsRequest(
      @Nonnull String signedStsRequest, @Nonnull String expectedAssumedServiceRole) {
    // Delegates to the set-based overload with a one-element set; Set.of rejects a null role with
    // NullPointerException.
    return validateSignedStsRequest(signedStsRequest, Set.of(expectedAssumedServiceRole));
  }

  /**
   * Validates the signed STS GetCallerIdentity request string
   *
   * @param signedStsRequest Signed STS GetCallerIdentity request, as Base64 encoded string
   * @param expectedAssumedRole Expected Roles ARN involved in the signed request
   * @return The caller identity of the signed request
   */
  CallerIdentityInfo validateSignedStsRequest(
      @Nonnull String signedStsRequest, @Nonnull Set<String> expectedAssumedRole);

  /**
   * Issues a short-lived JWT based on an AWS Role, to be used in internal API communication
   *
   * @param role AWS role to base the JWT from
   * @param clientId the ID of the JWT consumer, to ensure there's no token reuse
   * @param apiAud the API this JWT is intended to be consumed by
   * @param ttl Max TTL duration of the JWT
   * @return JWT as a compact, base64 encoded string
   */
  String issueJWT(
      @Nonnull String role, @Nonnull String clientId, @Nonnull String apiAud, @Nonnull Duration ttl);

  /**
   * Validates a JWT previously issued by us
   *
   * @param token JWT as a compact, base64 encoded string
   * @return decoded JWT
   */
  DecodedJWT validateSelfIssuedJWT(@Nonnull String token);
}
