/*
 * HttpClient's retries: server errors and failed connections are tried again up to the configured
 * attempts; a 401 only when the caller says the credentials can be re-read.
 */
package com.lanlafen.authn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanlafen.authn.exception.AuthNException;
import com.lanlafen.authn.exception.InvalidClientCredentials;
import com.markit.n6platform.util.retry.RetryConfig;
import com.sun.net.httpserver.HttpServer;

import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpRequest;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

class HttpClientRetryTest {

  /**
   * Three attempts with a short fixed delay, so a failing request reaches the server exactly three
   * times.
   */
  private static final RetryConfig THREE_QUICK_ATTEMPTS = RetryConfig.ofFixedDelay(10, 3);

  @Test
  void retriesServerErrorsUntilTheAttemptsRunOut() throws Exception {
    // The statuses 503 and 500 are retried, and the third attempt gets the 200, which is still
    // within the three attempts.
    var statuses = new ArrayDeque<>(List.of(503, 500, 200));
    try (var server = new StatusServer(statuses); var client = client(() -> false)) {
      assertEquals("ok", client.executeRequest(server.request(), false, String.class));
    }
    // Only three of the four statuses are consumed, so the 200 is never reached and the last 500
    // is raised.
    try (var server = new StatusServer(new ArrayDeque<>(List.of(500, 500, 500, 200))); var client = client(() -> false)) {
      var error = assertThrows(AuthNException.class, () -> client.executeRequest(server.request(), false, String.class));
      // An exact class check, because a server error must stay a plain AuthNException and not one
      // of its subtypes.
      assertEquals(AuthNException.class, error.getClass());
      assertEquals(3, server.hits.get());
    }
  }

  @Test
  void retriesAnUnauthorizedResponseOnlyWhenTheCredentialsCanBeReRead() throws Exception {
    // The supplier answers true, so the 401 is retried, after the credentials can be re-read, and
    // the 200 comes back.
    try (var server = new StatusServer(new ArrayDeque<>(List.of(401, 200))); var client = client(() -> true)) {
      assertEquals("ok", client.executeRequest(server.request(), true, String.class));
    }
    // With the supplier answering false, the 401 is raised at once as InvalidClientCredentials
    // after a single hit, unlike server errors.
    try (var server = new StatusServer(new ArrayDeque<>(List.of(401, 200))); var client = client(() -> false)) {
      assertThrows(InvalidClientCredentials.class, () -> client.executeRequest(server.request(), true, String.class));
      assertEquals(1, server.hits.get());
    }
  }

  @Test
  void wrapsAFailedConnectionAfterRetrying() throws Exception {
    int closedPort;
    // Binding port 0 gets a free port, and closing the socket leaves nothing listening there, so
    // connections to it are refused.
    try (var socket = new ServerSocket(0)) {
      closedPort = socket.getLocalPort();
    }
    try (var client = client(() -> false)) {
      var request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + closedPort + "/"));
      var error = assertThrows(AuthNException.class, () -> client.executeRequest(request, false, String.class));
      // After the attempts run out, the ConnectException is kept as the cause of the
      // AuthNException.
      assertInstanceOf(ConnectException.class, error.getCause());
    }
  }

  private static HttpClient client(BooleanSupplier canReRead) {
    // The last argument sets an Authorization header on each request builder before the request is
    // sent.
    return new HttpClient(THREE_QUICK_ATTEMPTS, Duration.ofSeconds(5), canReRead, b -> b.setHeader("Authorization", "Basic x"));
  }

  /** Answers each request with the next status of its list: "ok" on 200, else an empty JSON error. */
  private static final class StatusServer implements AutoCloseable {
    private final HttpServer server;
    /**
     * Counts every request, retries included.
     */
    private final AtomicInteger hits = new AtomicInteger();

    StatusServer(Deque<Integer> statuses) throws Exception {
      // Port 0 lets the system pick a free port, and request() later reads that port from
      // getAddress.
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/", exchange -> {
        hits.incrementAndGet();
        // Each list must hold a status for every request a test causes, because poll returns null
        // on an empty deque.
        int status = statuses.poll();
        // Error statuses get the empty JSON object "{}", so their classification rests on the
        // status alone.
        var body = (status == 200 ? "ok" : "{}").getBytes();
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
      });
      server.start();
    }

    HttpRequest.Builder request() {
      // A new builder is returned on every call, because executeRequest takes a builder rather
      // than a built request.
      return HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/"));
    }

    @Override
    public void close() {
      // Stops the server at once, with no delay for open exchanges.
      server.stop(0);
    }
  }
}
