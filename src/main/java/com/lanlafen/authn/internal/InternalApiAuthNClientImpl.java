/*
 * Produces and checks proofs of AWS identity by presigning an STS GetCallerIdentity request and
 * replaying it, and also issues and verifies self-signed JWTs. The signing side builds a
 * GetCallerIdentity GET for the detected region and signs it with SigV4, using either default
 * credentials or credentials from assuming a named role in this client's own account. It returns
 * the signed headers as Base64-encoded JSON. The validating side decodes those headers, sends them
 * to the named STS host, and accepts the caller only if STS reports this client's account (or the
 * test override) and a parsable role from the allowed set. AWS settings come from a supplier
 * rather than being built in the constructor.
 */
package com.lanlafen.authn.internal;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.auth0.jwt.interfaces.JWTVerifier;
import com.google.common.annotations.VisibleForTesting;
import com.markit.n6platform.util.basic.AssertionUtils;
import com.markit.n6platform.util.basic.Conditions;
import com.markit.n6platform.util.function.MemoizingSupplier;
import com.markit.n6platform.util.retry.RetryConfig;
import com.lanlafen.authn.CallerIdentityInfo;
import com.lanlafen.authn.HttpClient;
import com.lanlafen.authn.InternalApiAuthNClient;
import com.lanlafen.authn.Utils;

import java.net.URI;
import java.net.http.HttpRequest;
import java.time.Clock;
import java.time.Duration;
import java.util.Base64;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.NonNull;
import lombok.SneakyThrows;
import lombok.Value;
import lombok.experimental.Accessors;

import software.amazon.awssdk.auth.credentials.AwsCredentials;
import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import software.amazon.awssdk.http.SdkHttpFullRequest;
import software.amazon.awssdk.http.SdkHttpMethod;
import software.amazon.awssdk.http.auth.aws.signer.AwsV4HttpSigner;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.regions.providers.DefaultAwsRegionProviderChain;
import software.amazon.awssdk.services.sts.StsClient;
import software.amazon.awssdk.services.sts.auth.StsAssumeRoleCredentialsProvider;

/**
 * An implementation of the {@link InternalApiAuthNClient} interface.
 * <p>We use it to sign STS requests
 */
public class InternalApiAuthNClientImpl extends HttpClient implements InternalApiAuthNClient {
  /** Value object holding AWS configuration. We use it to memoize the AWS configuration. */
  @Value
  @Accessors(fluent = true)
  private static class AwsConfig {
    StsClient stsClient;
    AwsV4HttpSigner signer;
    /**
     * A field initializer runs before the constructor body, so the region is already set when the
     * STS client is built below.
     */
    Region region = DefaultAwsRegionProviderChain.builder()
      .build()
      .getRegion();
    String awsAccountId;

    /**
     * Makes a real STS GetCallerIdentity call to learn the account ID, so building this needs
     * working credentials and network access; that is why it is only reached through the awsConfig
     * supplier.
     */
    private AwsConfig() {
      stsClient = StsClient.builder()
        .region(region)
        .build();
      signer = AwsV4HttpSigner.create();
      awsAccountId = stsClient.getCallerIdentity()
        .account();
    }
  }

  private final Clock clock;
  private final @Nullable Algorithm selfIssuedTokenAlgorithm;
  private final @Nullable String selfIssuedTokenIssuer;
  /**
   * Built only when both issuer and algorithm are given; when it is null, validateSelfIssuedJWT
   * fails its notNull check.
   */
  private final @Nullable JWTVerifier selfIssuedTokenVerifier;
  private final Supplier<AwsConfig> awsConfig;
  /**
   * Empty until a test sets it; while it is null, validation compares against the real account
   * from awsConfig.
   */
  private final AtomicReference<String> awsAccountIdOverride;

  public InternalApiAuthNClientImpl(
    Clock clock,
    Duration timeout,
    RetryConfig retryConfig,
    @Nullable Algorithm selfIssuedTokenAlgorithm,
    @Nullable String selfIssuedTokenIssuer) {

    // Passes the retry and timeout settings to the base HTTP client whose executeRequest replays
    // signed requests.
    super(retryConfig, timeout, () -> false, builder -> {});
    this.clock = clock;
    this.selfIssuedTokenIssuer = selfIssuedTokenIssuer;
    this.selfIssuedTokenAlgorithm = selfIssuedTokenAlgorithm;

    if (selfIssuedTokenIssuer != null && selfIssuedTokenAlgorithm != null) {
      this.selfIssuedTokenVerifier = JWT.require(selfIssuedTokenAlgorithm)
        .withIssuer(selfIssuedTokenIssuer)
        .build();
    } else {
      this.selfIssuedTokenVerifier = null;
    }
    this.awsConfig = new MemoizingSupplier<>(AwsConfig::new);
    this.awsAccountIdOverride = new AtomicReference<>();
  }

  /**
   * Assumes the named role in this client's own account and signs with the temporary credentials,
   * e.g. role svc in account 123456789012 gives arn:aws:iam::123456789012:role/svc. The provider
   * is closed after one resolve.
   */
  @Override
  public String signStsRequest(@Nonnull String assumeServiceRole, @NonNull String sessionName) {
    try (var assumedRoleCredentialsProvider = StsAssumeRoleCredentialsProvider.builder()
        .stsClient(awsConfig.get().stsClient())
        .refreshRequest(r -> r
            .roleArn("arn:aws:iam::%s:role/%s".formatted(awsConfig.get().awsAccountId, assumeServiceRole))
            .roleSessionName(sessionName))
        .build()) {

      return signStsRequest(assumedRoleCredentialsProvider.resolveCredentials());
    }
  }

  /**
   * Signs with whatever the default AWS credential chain resolves, without assuming a role.
   */
  @Override
  public String signStsRequest() {
    try (var credentialsProvider = DefaultCredentialsProvider.builder()
        .build()) {

      return signStsRequest(credentialsProvider.resolveCredentials());
    }
  }

  @SneakyThrows
  private String signStsRequest(@Nonnull AwsCredentials credentials) {
    SdkHttpFullRequest requestToBeSigned = SdkHttpFullRequest.builder()
        .uri(URI.create("https://sts.%s.amazonaws.com/?Action=GetCallerIdentity&Version=2011-06-15"
            .formatted(awsConfig.get().region().id())))
      .method(SdkHttpMethod.GET)
      .build();

    AwsV4HttpSigner aws4Signer = awsConfig.get().signer();

    // Sign the request.
    Map<String, String> headers = aws4Signer.sign(req -> req
        .request(requestToBeSigned)
        .identity(credentials)
        .putProperty(AwsV4HttpSigner.REGION_NAME, awsConfig.get().region().id())
        .putProperty(AwsV4HttpSigner.SERVICE_SIGNING_NAME, "sts")
        .build())
      .request()
      .headers().entrySet().stream()
      .filter(e -> e.getValue() != null && !e.getValue().isEmpty())
      .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().get(0)));

    // The Base64 of this header JSON is the whole token; it carries no URL, because the validator
    // rebuilds the URL from the Host header.
    var json = Utils.MAPPER.writeValueAsBytes(headers);
    return Base64.getEncoder().encodeToString(json);
  }

  /**
   * Replays the caller's presigned request so that STS itself checks the SigV4 signature; this
   * client holds no key for that check.
   */
  @Override
  @SneakyThrows
  public CallerIdentityInfo validateSignedStsRequest(
    @Nonnull String signature, @Nonnull Set<String> allowedAssumedServiceRoles) {
    AssertionUtils.notBlank(signature, "signature");

    // Step 1. Deserialize the signature

    var jsonBytes = Base64.getDecoder().decode(signature);
    @SuppressWarnings("unchecked")
    var headers = (Map<String, String>) Utils.MAPPER.readValue(jsonBytes, Map.class);

    // The host must start with sts., end with .amazonaws.com and contain only letters, digits,
    // dots and hyphens. For example, sts.eu-west-1.amazonaws.com passes, while sts.example.com or
    // a host containing a slash is rejected before any request is sent.
    var stsHost = headers.get("Host");
    if (stsHost == null || !stsHost.startsWith("sts.") || !stsHost.endsWith(".amazonaws.com")
        || !stsHost.matches("[A-Za-z0-9.-]+")) {
      throw new IllegalArgumentException("Invalid Host header in signature: " + stsHost);
    }

    // Step 2. Semantically invoke STS.GetCallerIdentity based on the signature

    var request = HttpRequest.newBuilder()
      .uri(URI.create("https://%s/?Action=GetCallerIdentity&Version=2011-06-15".formatted(stsHost)));
    // Host is skipped because java.net.http rejects it as a restricted header; the host reaches
    // STS through the URI instead.
    for (var header : headers.entrySet()) {
      if (!"Host".equals(header.getKey())) {
        request.header(header.getKey(), header.getValue());
      }
    }
    // The response body comes back as a String in the XML form shown below.
    String awsResponse = executeRequest(request.GET(), false, String.class);
    assert awsResponse != null;

    // Step 3. Parse the response. It's in XML format and looks like this:
    /*
      <GetCallerIdentityResponse xmlns="https://sts.amazonaws.com/doc/2011-06-15/">
        <GetCallerIdentityResult>
          <Arn>arn:aws:sts::123456789012:assumed-role/exampleRole/exampleSession</Arn>
          <UserId>AROAXXXXXXXXX:exampleSession</UserId>
          <Account>123456789012</Account>
        </GetCallerIdentityResult>
        <ResponseMetadata>
          <RequestId>...</RequestId>
        </ResponseMetadata>
      </GetCallerIdentityResponse>
     */

    AssertionUtils.notNull(awsResponse, "Empty response from AWS STS");
    // Each value comes from a plain substring search, so a missing tag yields null rather than an
    // exception.
    String arn = tryParseXmlTagValue(awsResponse, "Arn");
    String accountId = tryParseXmlTagValue(awsResponse, "Account");
    String userId = tryParseXmlTagValue(awsResponse, "UserId");
    String role = tryParseRoleFromArn(arn);

    // Step 4. Verify the signature

    assert role != null;
    // A null role, from a missing or unrecognised Arn, is rejected here.
    AssertionUtils.notNull(role, "Could not parse role from AWS STS response: " + awsResponse);

    // The override wins when set; otherwise the account ID learned from STS through awsConfig is
    // used.
    String myAccountId = Conditions.nvl(awsAccountIdOverride.get(), () -> awsConfig.get().awsAccountId());
    // Objects.equals treats a missing Account tag (null) as a mismatch.
    if (!Objects.equals(accountId, myAccountId)) {
      throw new IllegalArgumentException(
          "AWS Account ID from signature doesn't match our AWS Account ID: " +
          myAccountId + " != " + accountId);
    }
    // Matching is by exact role name, e.g. exampleRole, not by full ARN.
    if (!allowedAssumedServiceRoles.contains(role)) {
      throw new IllegalArgumentException(
          "Assumed role from signature doesn't match any of the allowed roles. Allowed: " +
          allowedAssumedServiceRoles + ", actual: '" + role + "'");
    }

    // May be null; a missing session name does not fail validation.
    var sessionName = tryParseSessionNameFromUserId(userId);
    return CallerIdentityInfo.builder()
      .arn(arn)
      .accountId(accountId)
      .userId(userId)
      .assumedRole(role)
      .sessionName(sessionName)
      .build();
  }

  /**
   * Returns the trimmed text between the first opening tag and the first closing tag, e.g.
   * <Account> 123 </Account> gives 123. It returns null if either tag is missing or the closing
   * tag comes first, and it does no XML unescaping.
   */
  private @Nullable String tryParseXmlTagValue(String xml, String tagName) {
    String startTag = "<" + tagName + ">";
    String endTag = "</" + tagName + ">";

    int startIndex = xml.indexOf(startTag);
    int endIndex = xml.indexOf(endTag);
    if (startIndex == -1 || endIndex == -1 || endIndex <= startIndex) {
      return null;
    }
    return xml.substring(startIndex + startTag.length(), endIndex).trim();
  }

  /**
   * Takes the text after the first colon, e.g. AROAXXX:exampleSession gives exampleSession; it
   * returns null if there is no colon or the colon is last.
   */
  private @Nullable String tryParseSessionNameFromUserId(@Nullable String userId) {
    if (userId == null) {
      return null;
    }
    int colonIndex = userId.indexOf(':');
    if (colonIndex == -1 || colonIndex == userId.length() - 1) {
      return null;
    }
    return userId.substring(colonIndex + 1);
  }

  /**
   * Splitting arn:aws:sts::123456789012:assumed-role/exampleRole/exampleSession on colons gives
   * six parts; part 5 split on slashes yields exampleRole.
   */
  private @Nullable String tryParseRoleFromArn(@Nullable String arn) {
    if (arn == null) {
      return null;
    }
    // Expected ARN format: arn:aws:sts::123456789012:assumed-role/exampleRole/exampleSession
    // Or: arn:aws:iam::123456789012:role/exampleRole
    String[] arnParts = arn.split(":");
    // ARNs with fewer than six colon-separated parts have no resource section.
    if (arnParts.length < 6) {
      return null;
    }
    String resource = arnParts[5];
    String[] resourceParts = resource.split("/");
    if(resource.startsWith("assumed-role") && resourceParts.length >= 2) {
      return resourceParts[1];
    }
    // Any resource starting with role (after assumed-role is ruled out) takes its second slash
    // segment, e.g. role/exampleRole gives exampleRole.
    if(resource.startsWith("role") && resourceParts.length >= 2) {
      return resourceParts[1];
    }
    return null;
  }

  /**
   * Signs with the configured algorithm, with exp = now + tokenValidity, e.g. 15 minutes after the
   * clock's instant; the notNull checks cover a client built without issuer or algorithm.
   */
  @Override
  public String issueJWT(@Nonnull String subject, @Nonnull String audience, @Nonnull String scope,
                         @Nonnull Duration tokenValidity) {

    assert selfIssuedTokenAlgorithm != null;
    assert selfIssuedTokenIssuer != null;
    return JWT.create()
      .withIssuer(AssertionUtils.notNull(selfIssuedTokenIssuer, "selfIssuedTokenIssuer"))
      .withAudience(audience)
      .withSubject(subject)
      .withClaim("scope", scope)
      .withIssuedAt(clock.instant())
      .withExpiresAt(clock.instant().plus(tokenValidity))
      .sign(AssertionUtils.notNull(selfIssuedTokenAlgorithm, "selfIssuedTokenAlgorithm"));
  }

  /**
   * The verifier checks the signature and the issuer, along with the standard time claims that
   * auth0 checks by default.
   */
  @Override
  public DecodedJWT validateSelfIssuedJWT(@Nonnull String token) {
    assert selfIssuedTokenVerifier != null;
    AssertionUtils.notNull(selfIssuedTokenVerifier,
      "selfIssuedTokenAlgorithm and/or selfIssuedTokenIssuer");
    return selfIssuedTokenVerifier.verify(token);
  }

  /**
   * @return AWS account ID used to configure this client
   */
  public String getAwsAccountId() {
    // Returns the real account and ignores any override; if awsConfig has not been built yet, this
    // triggers the STS lookup.
    return awsConfig.get().awsAccountId();
  }

  /** Override AWS account ID for tests only */
  @VisibleForTesting
  public void overrideAwsAccountId(String awsAccountIdOverride) {
    // The override affects only the account comparison in validateSignedStsRequest, not the role
    // ARN built in signStsRequest or getAwsAccountId.
    this.awsAccountIdOverride.set(awsAccountIdOverride);
  }
}
