/*
 * Wraps the JDK HTTP client with retries and turns failed responses into typed AuthNException
 * subclasses. Each request runs through a Retry that retries on any thrown exception, on
 * server-error statuses, and on 401 when the supplied flag allows it; the optional auth header is
 * applied again to the builder on every attempt. Once retries end, a non-success response is
 * classified by its status and by lowercased error fields from its JSON body, and a success body
 * is returned raw or deserialized.
 */
package com.lanlafen.authn;

import com.google.common.annotations.VisibleForTesting;
import com.markit.n6platform.util.basic.ExceptionUtils;
import com.markit.n6platform.util.basic.Guards;
import com.markit.n6platform.util.retry.MaxRetriesExceedException;
import com.markit.n6platform.util.retry.Retry;
import com.markit.n6platform.util.retry.RetryConfig;
import com.lanlafen.authn.exception.AuthNException;
import com.lanlafen.authn.exception.AuthNResourceNotFound;
import com.lanlafen.authn.exception.InsufficientPrivilegeException;
import com.lanlafen.authn.exception.InvalidAuthorizationCode;
import com.lanlafen.authn.exception.InvalidClientCredentials;
import com.lanlafen.authn.exception.InvalidRefreshToken;
import com.lanlafen.authn.exception.InvalidUsernamePassword;
import com.lanlafen.authn.exception.UserNotAssignedToApplication;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.annotation.Nullable;

public class HttpClient implements AutoCloseable {
  /**
   * These shared defaults are used by the no-argument constructor; the connect timeout only limits
   * how long a connection may take to set up, not the whole exchange.
   */
  public static final RetryConfig DEFAULT_RETRY_CONFIG = RetryConfig.ofFixedDelay(1000, 3);
  public static final Duration DEFAULT_CONNECT_TIMEOUT = Duration.ofSeconds(15);

  private final Retry retry;
  private final java.net.http.HttpClient javaHttpClient;
  private final Consumer<HttpRequest.Builder> authHeaderSetter;

  /** Using default configs {@link #DEFAULT_RETRY_CONFIG}, {@link #DEFAULT_CONNECT_TIMEOUT} */
  public HttpClient() {
    // Never retries on 401 and adds no auth header, so addBasicAuthHeader has no effect with this
    // constructor.
    this(DEFAULT_RETRY_CONFIG, DEFAULT_CONNECT_TIMEOUT, () -> false, b -> {});
  }

  public HttpClient(
      RetryConfig retryConfig,
      Duration timeout,
      BooleanSupplier shouldRetryOnUnauthorized,
      Consumer<HttpRequest.Builder> authHeaderSetter) {
    this.javaHttpClient = java.net.http.HttpClient.newBuilder().connectTimeout(timeout).build();
    this.authHeaderSetter = authHeaderSetter;
    this.retry =
        Retry.of(
            "authn_client",
            retryConfig
                .retryOnResult(
                    result -> {
                      if (result instanceof HttpResponse resp) {
                        final int statusCode = resp.statusCode();
                        // The supplier is asked on each 401 response, so the caller decides at
                        // that moment whether another attempt could succeed.
                        if (statusCode == Utils.STATUS_CODE_UNAUTHORIZED
                            && shouldRetryOnUnauthorized.getAsBoolean()) {
                          return true;
                        }
                        return Utils.isServerError(statusCode);
                      }
                      return false;
                    })
                .retryOnException(error -> true));
  }

  static Map<String, Object> readBodyAsMap(HttpResponse<String> response) {
    final String body = response.body();
    // An empty body yields an empty map, and every parsed error field is then null.
    if (body.isEmpty()) {
      return Map.of();
    }
    return Utils.readJsonAs(body, Map.class);
  }

  @SuppressWarnings({
    "java:S1141", // "try" statements should not be nested too deeply
  })
  @Nullable
  public <T> T executeRequest(
      HttpRequest.Builder request, boolean addBasicAuthHeader, Class<T> responseClass) {
    try {
      final HttpResponse<String> response =
              retry.executeComputable(
                  () -> {
                    // This runs inside the retried lambda, so each attempt calls the setter on the
                    // same builder again before building a new request.
                    if (addBasicAuthHeader) {
                      authHeaderSetter.accept(request);
                    }
                    return javaHttpClient.send(
                        request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
                  });
      if (!Utils.isSuccess(response.statusCode())) {
        throw responseAsException(response);
      }
      // A null responseClass discards the body; String.class returns the body as it is, without
      // JSON parsing.
      if (responseClass == null) {
        return null;
      }
      if (responseClass == String.class) {
        return (T) response.body();
      }
      return Utils.readJsonAs(response.body(), responseClass);
    } catch (MaxRetriesExceedException e) {
      // When retries end on a thrown exception, it is wrapped together with the request URI;
      // otherwise the last result is a response and is classified like any other failure.
      if (e.getResult() instanceof Exception error) {
        throw new AuthNException("HTTP Request failed: " + request.build().uri(), error);
      }
      throw responseAsException((HttpResponse<String>) e.getResult());
    }
  }

  @Override
  public void close() {
    try {
      // Looked up by reflection so this runs where the JDK client has no public close method;
      // NoSuchMethodException and access errors are ignored, while an exception thrown by close
      // itself is rethrown.
      final Method closeMethod = javaHttpClient.getClass().getMethod("close");
      closeMethod.invoke(javaHttpClient);
    } catch (InvocationTargetException invocationTargetException) {
      ExceptionUtils.sneakyThrow(invocationTargetException);
    } catch (Exception ignored) {
      // Ignored
    }
  }

  @VisibleForTesting
  AuthNException responseAsException(HttpResponse<String> response) {
    // The message embeds the status and the parsed body as pretty JSON. When both keys are
    // present, error_summary wins over error_description and error wins over errorCode.
    final Map<String, Object> body = readBodyAsMap(response);
    final Map<String, Object> message = Map.of("status", response.statusCode(), "body", body);
    final String errorSummaryLowercase =
        parseFromErrorBodyLowerCase(body, "error_summary", "error_description");
    final String errorCodes = parseFromErrorBodyLowerCase(body, "error_codes");
    final String error = parseFromErrorBodyLowerCase(body, "error", "errorCode");
    final String messageString = "Request failed: '" + toJsonPrettyPrint(message) + "'.";
    // The checks run in order and the first match wins: e.g. a 400 whose error_description
    // contains AADSTS70000 becomes InvalidRefreshToken, and a 400 whose error_codes text contains
    // 700016 becomes InvalidClientCredentials. Any 401 not matched earlier becomes
    // InvalidClientCredentials.
    if (Utils.isClientError(response.statusCode())
        && (containsError(errorSummaryLowercase, "authorization code is invalid")
            || containsError(errorSummaryLowercase, "AADSTS70008")
            || containsError(errorSummaryLowercase, "AADSTS54005"))) {
      return new InvalidAuthorizationCode(messageString);
    }
    if (Utils.isClientError(response.statusCode())
        && (containsError(errorSummaryLowercase, "refresh token is invalid")
            || containsError(errorSummaryLowercase, "AADSTS70000"))) {
      return new InvalidRefreshToken(messageString);
    } else if (response.statusCode() == Utils.STATUS_CODE_BAD_REQUEST
        && containsError(errorSummaryLowercase, "credentials provided were invalid")) {
      return new InvalidUsernamePassword(messageString);
    } else if (response.statusCode() == Utils.STATUS_CODE_BAD_REQUEST
        && (containsError(errorSummaryLowercase, "user is not assigned to the client application")
            || containsError(errorSummaryLowercase, "AADSTS50105"))) {
      return new UserNotAssignedToApplication(messageString);
    } else if (response.statusCode() == Utils.STATUS_CODE_UNAUTHORIZED
        || (response.statusCode() == Utils.STATUS_CODE_BAD_REQUEST
            && containsError(errorCodes, "700016"))
        || (response.statusCode() == Utils.STATUS_CODE_BAD_REQUEST
            && containsError(error, "invalid_client"))) {
      return new InvalidClientCredentials(messageString);
    } else if (response.statusCode() == Utils.STATUS_CODE_FORBIDDEN
        && (containsError(errorSummaryLowercase, "insufficient privileges")
            || containsError(error, "insufficient privileges"))) {
      return new InsufficientPrivilegeException(messageString);
    } else if (response.statusCode() == Utils.STATUS_CODE_NOT_FOUND
        && (containsError(errorSummaryLowercase, "ResourceNotFound")
            || containsError(error, "ResourceNotFound"))) {
      return new AuthNResourceNotFound(messageString);
    }
    // Any status and message combination not recognised above falls back to the base exception.
    return new AuthNException(messageString);
  }

  private boolean containsError(String error, String errorToCheck) {
    // Both sides are lowercased, so mixed-case needles such as AADSTS70008 still match; null on
    // either side counts as no match.
    return error != null
        && errorToCheck != null
        && error.toLowerCase().contains(errorToCheck.toLowerCase());
  }

  @Nullable
  private String parseFromErrorBodyLowerCase(Map<String, Object> body, String... keys) {
    if (body == null || body.isEmpty()) {
      return null;
    }
    String value = null;
    for (String key : keys) {
      // Values that are not strings, such as an error_codes array, are matched through their
      // toString text.
      value = Optional.ofNullable(body.get(key)).map(Object::toString).orElse(null);
      if (value != null) {
        value = value.toLowerCase();
        break;
      }
    }
    return value;
  }

  private String toJsonPrettyPrint(Object value) {
    return Guards.uncheckedC(
        () -> Utils.MAPPER.writer(Utils.prettyPrinter).writeValueAsString(value));
  }
}
