/*
 * How HttpClient turns a failed response into the exception types of the exception package, by
 * status and by the error fields of the JSON body.
 */
package com.lanlafen.authn;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanlafen.authn.exception.AuthNException;

import java.net.URI;
import java.net.http.HttpClient.Version;
import java.net.http.HttpHeaders;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;
import java.util.Optional;

import javax.net.ssl.SSLSession;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * No request is sent. responseAsException is called directly on hand-built responses.
 */
class HttpClientResponseClassificationTest {

  private final HttpClient httpClient = new HttpClient();

  /**
   * Each row is status | body | expected simple class name. At 400, error_description text or its
   * AADSTS code picks the type. A 401 maps to InvalidClientCredentials even with an empty body,
   * and so does a 400 with code 700016 or error invalid_client. The same refresh-token text gives
   * only AuthNException at status 500, or when error_summary is present.
   */
  @ParameterizedTest
  @CsvSource(delimiter = '|', value = {
      "400 | {\"error_description\":\"The Authorization Code is invalid\"} | InvalidAuthorizationCode",
      "400 | {\"error_description\":\"AADSTS70008: expired\"}                | InvalidAuthorizationCode",
      "400 | {\"error_description\":\"The refresh token is invalid\"}      | InvalidRefreshToken",
      "400 | {\"error_description\":\"AADSTS70000: bad grant\"}            | InvalidRefreshToken",
      "400 | {\"error_description\":\"The credentials provided were invalid.\"} | InvalidUsernamePassword",
      "400 | {\"error_description\":\"AADSTS50105: not assigned\"}         | UserNotAssignedToApplication",
      "401 | ''                                                            | InvalidClientCredentials",
      "400 | {\"error_codes\":[700016]}                                   | InvalidClientCredentials",
      "400 | {\"error\":\"invalid_client\"}                                | InvalidClientCredentials",
      "403 | {\"error\":\"Insufficient privileges to complete\"}           | InsufficientPrivilegeException",
      "404 | {\"errorCode\":\"Request_ResourceNotFound\"}                  | AuthNResourceNotFound",
      "404 | ''                                                            | AuthNException",
      "500 | {\"error_description\":\"refresh token is invalid\"}          | AuthNException",
      "400 | {\"error_summary\":\"other\",\"error_description\":\"refresh token is invalid\"} | AuthNException",
  })
  void classifiesFailedResponses(int status, String body, String expectedType) {
    // Comparing simple names requires the exact class, so a more general parent type does not pass
    // where a subtype is expected.
    AuthNException exception = classify(status, body);
    assertEquals(expectedType, exception.getClass().getSimpleName());
  }

  @Test
  void messageCarriesStatusAndBody() {
    // Any status, here 418, leaves both the status code and the body in the exception message.
    var message = classify(418, "{\"error\":\"teapot\"}").getMessage();
    assertEquals(true, message.contains("418") && message.contains("teapot"), message);
  }

  private AuthNException classify(int status, String body) {
    return httpClient.responseAsException(new Response(status, body));
  }

  /**
   * The record components statusCode and body supply the interface's statusCode() and body()
   * methods, and the remaining methods return fixed values.
   */
  private record Response(int statusCode, String body) implements HttpResponse<String> {
    @Override
    public HttpRequest request() {
      return HttpRequest.newBuilder(URI.create("http://localhost/")).build();
    }

    @Override
    public Optional<HttpResponse<String>> previousResponse() {
      return Optional.empty();
    }

    @Override
    public HttpHeaders headers() {
      // Empty headers, with a filter that admits every name.
      return HttpHeaders.of(Map.of(), (name, value) -> true);
    }

    @Override
    public Optional<SSLSession> sslSession() {
      return Optional.empty();
    }

    @Override
    public URI uri() {
      return request().uri();
    }

    @Override
    public Version version() {
      return Version.HTTP_1_1;
    }
  }
}
