/*
 * Service-to-service authentication against the AWS stand-in: signed STS requests, their
 * validation, and self-issued tokens with keys from Secrets Manager.
 */
package com.lanlafen.authn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanlafen.authn.internal.InternalApiAuthNClientImpl;
import com.lanlafen.authn.standin.AwsStandIn;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The AWS environment starts once, and the shared client is built with no settings, so it takes
 * its account and role from the AWS identity it runs under.
 */
class InternalApiClientTest {

  private static AwsStandIn aws;
  private static InternalApiAuthNClient client;

  @BeforeAll
  static void start() {
    aws = AwsStandIn.start();
    client = AuthNClient.buildInternalApiClient().build();
  }

  @AfterAll
  static void stop() {
    client.close();
  }

  @Test
  void validatesTheCallersOwnSignedRequest() {
    // Without arguments, signStsRequest signs as the base role and session. Validating that
    // signature against the base role returns the caller's role, session and account.
    var caller = client.validateSignedStsRequest(client.signStsRequest(), AwsStandIn.BASE_ROLE);
    assertEquals(AwsStandIn.BASE_ROLE, caller.assumedRole());
    assertEquals(AwsStandIn.BASE_SESSION, caller.sessionName());
    assertEquals(AwsStandIn.ACCOUNT_ID, caller.accountId());
    assertEquals(AwsStandIn.ACCOUNT_ID, ((InternalApiAuthNClientImpl) client).getAwsAccountId());
  }

  @Test
  void validatesAnAssumedRoleAgainstTheAllowedRolesAndAccount() {
    // Signs as the assumed role billing-service with the session name invoice-42.
    var signature = client.signStsRequest("billing-service", "invoice-42");
    // A set of roles is accepted when the caller's role is one of them.
    var caller = client.validateSignedStsRequest(signature, Set.of("billing-service", "audit-service"));
    assertEquals("billing-service", caller.assumedRole());
    assertEquals("invoice-42", caller.sessionName());
    // The ARN has the form arn:aws:sts::<account>:assumed-role/<role>/<session>.
    assertEquals("arn:aws:sts::" + AwsStandIn.ACCOUNT_ID + ":assumed-role/billing-service/invoice-42", caller.arn());

    // A single allowed role that does not match the caller is refused with
    // IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, () -> client.validateSignedStsRequest(signature, "audit-service"));
    try (var otherAccount = (InternalApiAuthNClientImpl) AuthNClient.buildInternalApiClient().build()) {
      // A validator with a different account id refuses the signature even though the role
      // matches, so the caller's account must equal the validator's.
      otherAccount.overrideAwsAccountId("999999999999");
      assertThrows(IllegalArgumentException.class,
          () -> otherAccount.validateSignedStsRequest(signature, "billing-service"));
    }
  }

  @Test
  void refusesASignatureForAnotherHostBeforeAnyCall() {
    // The signature is Base64 of a JSON object of request headers. A Host outside STS is refused
    // before any request is made, and the message names that host.
    var forged = Base64.getEncoder().encodeToString(
        "{\"Host\":\"sts.evil.example.com\",\"Authorization\":\"x\"}".getBytes(StandardCharsets.UTF_8));
    var error = assertThrows(IllegalArgumentException.class,
        () -> client.validateSignedStsRequest(forged, AwsStandIn.BASE_ROLE));
    assertEquals("Invalid Host header in signature: sts.evil.example.com", error.getMessage());
  }

  @Test
  void issuesAndValidatesSelfIssuedTokensWithKeysFromASecret() throws Exception {
    // The secret uses the keyId, publicKey and privateKey layout that AwsSecretIssuerKeyProvider
    // reads, with keyId self-key-1.
    aws.putSecret("orders/self-issued-keys", TestSupport.newKeySecret("self-key-1"));
    try (var issuer = AuthNClient.buildInternalApiClient()
        .selfIssuedTokenSetup("https://orders.example", "orders/self-issued-keys").build()) {
      var token = issuer.issueJWT("orders-service", "client-1", "billing-api", Duration.ofMinutes(5));
      var decoded = issuer.validateSelfIssuedJWT(token);
      // The kid header comes from the secret's keyId, and the issuer is the one given to
      // selfIssuedTokenSetup.
      assertEquals("self-key-1", decoded.getKeyId());
      assertEquals("https://orders.example", decoded.getIssuer());
    }
  }
}
