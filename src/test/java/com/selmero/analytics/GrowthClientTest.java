/*
 * Tests run a GrowthClient against an in-process HTTP relay on a free loopback port, which records
 * each request's method and body and its headers so the tests can check what was posted. Each test
 * gets a fresh relay from startRelay, and stopRelay shuts it down and clears any global cookie
 * handler a test installed. The tests cover which endpoints are accepted, how consent starts and
 * ends sessions, how event names and paths are checked and redacted, what send posts or refuses,
 * and the event JSON.
 */
package com.selmero.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public final class GrowthClientTest {
  private HttpServer relay;
  private String relayUrl;
  /**
   * Written by the test thread and read by the relay's handler thread, so volatile makes a changed
   * status visible to the next request.
   */
  private volatile int status = 204;
  /**
   * One entry per request in arrival order, so index 0 is the first send in a test.
   */
  private final List<String> bodies = new ArrayList<>();
  private final List<Headers> headers = new ArrayList<>();

  @Before
  public void startRelay() throws IOException {
    // Port 0 lets the system pick a free port; the real port is read back below to build relayUrl.
    relay = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    relay.createContext("/", exchange -> {
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      try (InputStream input = exchange.getRequestBody()) {
        byte[] buffer = new byte[4096];
        // Reads until the stream reports end (-1), so the whole body is kept even when it spans
        // several reads.
        for (int read; (read = input.read(buffer)) > 0; ) body.write(buffer, 0, read);
      }
      // The method is prefixed so tests can check that a send used POST and not only what it
      // carried.
      bodies.add(exchange.getRequestMethod() + " " + new String(body.toByteArray(), StandardCharsets.UTF_8));
      headers.add(exchange.getRequestHeaders());
      // A length of -1 sends the status with no response body.
      exchange.sendResponseHeaders(status, -1);
      exchange.close();
    });
    relay.start();
    relayUrl = "http://127.0.0.1:" + relay.getAddress().getPort() + "/events";
  }

  @After
  public void stopRelay() {
    relay.stop(0);
    // A test installs a CookieManager as the JVM-wide default; without this reset, later tests
    // would still see it.
    CookieHandler.setDefault(null);
  }

  private GrowthClient consented() {
    // The opt-in is needed because the relay speaks plain http on 127.0.0.1.
    GrowthClient client = new GrowthClient(relayUrl, true);
    client.setConsent(true);
    return client;
  }

  @Test
  public void relayUrlTakesHttpsOrOptedInLoopbackHttpOnly() {
    new GrowthClient("https://relay.example/events");
    new GrowthClient("http://localhost:8080/events", true);
    String[] refused = {"http://localhost:8080/events", "http://relay.example/events", "https://user@relay.example/events",
        "https://relay.example/events?id=1", "https://relay.example/events#top", "https://relay.example:70000/events",
        "https://relay example/events", null};
    for (String endpoint : refused) {
      // The opt-in is given where it could matter: plain http to a host that is not loopback.
      boolean allowLoopbackHttp = endpoint != null && endpoint.contains("relay.example");
      assertThrows(endpoint, IllegalArgumentException.class, () -> new GrowthClient(endpoint, allowLoopbackHttp));
    }
  }

  @Test
  public void consentStartsAFreshSessionAndRevokingExpiresIt() {
    GrowthClient client = new GrowthClient(relayUrl, true);
    assertThrows(IllegalStateException.class, () -> client.prepare("page_view", "/"));
    client.setConsent(true);
    GrowthClient.Event old = client.prepare("page_view", "/");
    client.setConsent(true);
    GrowthClient.Event current = client.prepare("page_view", "/");
    assertNotEquals(old.sessionId, current.sessionId);
    assertThrows(IllegalStateException.class, () -> client.send(old));
    client.setConsent(false);
    assertThrows(IllegalStateException.class, () -> client.send(current));
    assertThrows(IllegalStateException.class, () -> client.prepare("page_view", "/"));
  }

  @Test
  public void prepareDropsQueryAndFragmentAndRedactsIdentifiers() {
    assertEquals("/orders/:redacted/items/", consented().prepare("order_viewed", "/orders/1234567/items/?ref=mail#top").path);
  }

  @Test
  public void prepareChecksTheNameAndThePathStart() {
    GrowthClient client = consented();
    // 'a' followed by 63 underscores is 64 characters; appending one more character, as in the
    // loop, must be refused.
    String longest = "a" + new String(new char[63]).replace('\0', '_');
    assertEquals(longest, client.prepare(longest, "/").name);
    for (String name : new String[] {null, "", "Page", "2page", "_page", "page-view", longest + "a"}) {
      assertThrows(String.valueOf(name), IllegalArgumentException.class, () -> client.prepare(name, "/"));
    }
    for (String path : new String[] {null, "", "orders", "//relay.example/orders"}) {
      assertThrows(String.valueOf(path), IllegalArgumentException.class, () -> client.prepare("page_view", path));
    }
  }

  @Test
  public void identifierSegmentsAreRedactedAndOthersKept() {
    GrowthClient client = consented();
    String[][] cases = {
      {"/users/ann@example.com/settings", "/users/:redacted/settings"},
      {"/tokens/DEADBEEFCAFEF00D", "/tokens/:redacted"},
      {"/orders/12345/", "/orders/:redacted/"},
      {"/files/a%2Fb", "/files/:redacted"},
      {"/files/a%zz", "/files/:redacted"},
      {"/files/%C3%28", "/files/:redacted"},
      {"/search/a+b/1234/", "/search/a+b/1234/"},
    };
    for (String[] pair : cases) assertEquals(pair[1], client.prepare("page_view", pair[0]).path);
    // The input is 299 characters plus a two-char surrogate pair, and the expected path ends
    // before the pair, so neither half of it is kept.
    String cut = "/" + new String(new char[298]).replace('\0', 'z');
    assertEquals(cut, client.prepare("page_view", cut + "\uD83D\uDE00").path);
  }

  @Test
  public void sendPostsTheEventJsonToTheRelay() throws IOException {
    GrowthClient client = consented();
    GrowthClient.Event event = client.prepare("page_view", "/home");
    client.send(event, "Bearer token");
    client.send(event);
    assertEquals("POST " + event.toJson(), bodies.get(0));
    assertEquals("application/json; charset=utf-8", headers.get(0).getFirst("Content-Type"));
    assertEquals("Bearer token", headers.get(0).getFirst("Authorization"));
    // The single-argument send adds no Authorization header.
    assertNull(headers.get(1).getFirst("Authorization"));
  }

  @Test
  public void sendFailsOnOtherAnswersAndUnsafeSettings() {
    GrowthClient client = consented();
    GrowthClient.Event event = client.prepare("page_view", "/home");
    // A redirect status counts as a failure rather than being followed.
    status = 302;
    assertThrows(IOException.class, () -> client.send(event));
    status = 500;
    assertThrows(IOException.class, () -> client.send(event));
    assertThrows(IllegalArgumentException.class, () -> client.send(event, ""));
    CookieHandler.setDefault(new CookieManager());
    assertThrows(IllegalStateException.class, () -> client.send(event));
    // Only the 302 and 500 sends reached the relay; the empty token and the installed cookie
    // handler were refused before any request was made.
    assertEquals(2, bodies.size());
  }

  @Test
  public void eventJsonHoldsEveryFieldEscaped() {
    GrowthClient.Event event = consented().prepare("page_view", "/caf\"\uD83D\uDE00");
    assertEquals("{\"eventId\":\"" + event.eventId + "\",\"sessionId\":\"" + event.sessionId + "\",\"name\":\"page_view\","
        + "\"path\":\"/caf\\\"\\ud83d\\ude00\",\"device\":\"native\",\"consent\":true}", event.toJson());
  }
}
