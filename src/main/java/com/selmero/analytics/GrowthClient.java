/*
 * Validates a relay URL once, then builds analytics events only while a consent session exists and
 * POSTs them to the relay as JSON. setConsent creates or clears a random session id, prepare
 * stamps each event with the current id, and send checks that the id still matches, so events
 * prepared under an earlier or withdrawn consent are refused. Before an event is built, its path
 * is decoded segment by segment, and any segment that looks like an identifier is replaced with
 * ":redacted". The JSON is assembled by hand through quote.
 */
package com.selmero.analytics;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

/** Cookie-free client for forwarding events to your HTTPS backend relay. */
public final class GrowthClient {
  /**
   * Must match the whole name: a lowercase letter followed by up to 63 more characters, so 64 at
   * most.
   */
  private static final Pattern NAME = Pattern.compile("[a-z][a-z0-9_]{0,63}");
  /**
   * Searched anywhere in a decoded segment: an at sign, a hex run of 16 or more characters, five
   * or more digits, or a ?, #, / or backslash exposed by decoding (such as %2F); "order-12345" is
   * redacted, "v1234" is kept.
   */
  private static final Pattern IDENTIFIER =
      Pattern.compile("@|\\b[0-9a-f]{16,}\\b|[0-9]{5,}|[?#/\\\\]", Pattern.CASE_INSENSITIVE);

  private final URI relay;
  private String sessionId;

  public GrowthClient(String endpoint) {
    this(endpoint, false);
  }

  public GrowthClient(String endpoint, boolean allowLoopbackHttp) {
    try {
      relay = new URI(endpoint);
      String host = relay.getHost();
      String scheme = relay.getScheme();
      // URI.getHost returns IPv6 literals with brackets, hence "[::1]"; loopback matters only when
      // plain http is allowed.
      boolean loopback = host != null && (host.equalsIgnoreCase("localhost") || host.equals("127.0.0.1") || host.equals("[::1]") || host.equals("::1"));
      // Also rejects a port above 65535; getPort is -1 when no port is given, which passes.
      if (host == null || host.isEmpty() || relay.getRawUserInfo() != null || relay.getRawQuery() != null || relay.getRawFragment() != null
          || !("https".equalsIgnoreCase(scheme) || (allowLoopbackHttp && loopback && "http".equalsIgnoreCase(scheme)))
          || relay.getPort() > 65535 || hasControl(endpoint)) {
        throw new IllegalArgumentException("Use your HTTPS backend relay without credentials, query or fragment.");
      }
    } catch (URISyntaxException | NullPointerException error) {
      // A null endpoint makes new URI throw NullPointerException, which is reported here as an
      // invalid URL.
      throw new IllegalArgumentException("Invalid relay URL.", error);
    }
  }

  /** Pass false after revoking or denying consent to expire the in-memory session. */
  public synchronized void setConsent(boolean granted) {
    // Every grant produces a new id, so granting again also invalidates events prepared earlier.
    sessionId = granted ? UUID.randomUUID().toString() : null;
  }

  /** Prepares an event for this consent session without performing network I/O. */
  public synchronized Event prepare(String name, String path) {
    if (sessionId == null) throw new IllegalStateException("Analytics consent is required.");
    if (name == null || !NAME.matcher(name).matches()) {
      throw new IllegalArgumentException("Use a lowercase event name, numbers and underscores, maximum 64 characters.");
    }
    return new Event(sessionId, name, cleanPath(path));
  }

  /** Performs blocking network I/O. */
  public void send(Event event, String authorization) throws IOException {
    // A null authorization omits the header; an empty, oversized or control-character value is
    // refused before any I/O.
    if (authorization != null && (authorization.isEmpty() || authorization.length() > 4096 || hasControl(authorization))) {
      throw new IllegalArgumentException("Invalid Authorization header.");
    }
    // Only the session check holds the lock; the blocking network call runs outside it so other
    // threads can prepare events meanwhile.
    synchronized (this) {
      if (sessionId == null) throw new IllegalStateException("Analytics consent is required.");
      if (event == null || !sessionId.equals(event.sessionId)) {
        throw new IllegalStateException("This event belongs to an expired consent session.");
      }
    }
    // HttpURLConnection consults a process-wide CookieHandler, so sending is refused while one is
    // installed.
    if (CookieHandler.getDefault() != null) {
      throw new IllegalStateException("A global CookieHandler is configured; use a cookie-free relay transport.");
    }
    byte[] body = event.toJson().getBytes(StandardCharsets.UTF_8);
    // The limit counts UTF-8 bytes, not characters.
    if (body.length > 4096) {
      throw new IllegalArgumentException("Event is too large.");
    }
    HttpURLConnection connection = (HttpURLConnection) relay.toURL().openConnection();
    try {
      // Redirects are not followed, so a 3xx reply falls through to the status check and throws.
      connection.setInstanceFollowRedirects(false);
      connection.setUseCaches(false);
      connection.setConnectTimeout(10_000);
      connection.setReadTimeout(10_000);
      connection.setRequestMethod("POST");
      connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
      connection.setRequestProperty("Cookie", "");
      connection.setRequestProperty("Cookie2", "");
      if (authorization != null) connection.setRequestProperty("Authorization", authorization);
      connection.setDoOutput(true);
      connection.setFixedLengthStreamingMode(body.length);
      try (OutputStream output = connection.getOutputStream()) {
        output.write(body);
      }
      // Only 200, 202 and 204 count as success.
      int status = connection.getResponseCode();
      if (status != 200 && status != 202 && status != 204) {
        throw new IOException("Relay returned HTTP " + status + ".");
      }
    } finally {
      connection.disconnect();
    }
  }

  public void send(Event event) throws IOException {
    send(event, null);
  }

  private static boolean hasControl(String value) {
    for (int index = 0; index < value.length(); index++) {
      if (Character.isISOControl(value.charAt(index))) return true;
    }
    return false;
  }

  private static String cleanPath(String input) {
    if (input == null || !input.startsWith("/") || input.startsWith("//") || input.length() > 1_000 || hasControl(input)) {
      throw new IllegalArgumentException("Use a route template starting with a single slash.");
    }
    // Query and fragment are dropped; the -1 limit keeps empty segments, so "/a/" splits into "",
    // "a", "" and rejoins unchanged.
    String[] parts = input.split("[?#]", 2)[0].split("/", -1);
    for (int index = 0; index < parts.length; index++) {
      try {
        // Plus is escaped first so it survives decoding as a literal plus instead of becoming a
        // space; a bad escape such as "%zz" throws and the segment is redacted.
        String decoded = URLDecoder.decode(parts[index].replace("+", "%2B"), "UTF-8");
        // U+FFFD appears when the percent bytes are not valid UTF-8.
        if (IDENTIFIER.matcher(decoded).find() || hasControl(decoded) || decoded.indexOf('\uFFFD') >= 0) {
          parts[index] = ":redacted";
        }
      } catch (IllegalArgumentException | UnsupportedEncodingException error) {
        parts[index] = ":redacted";
      }
    }
    StringBuilder builder = new StringBuilder();
    for (int index = 0; index < parts.length; index++) {
      if (index > 0) builder.append('/');
      builder.append(parts[index]);
    }
    String path = builder.toString();
    int length = Math.min(300, path.length());
    // Cuts to 300 characters and drops a dangling high surrogate so a pair is never split.
    if (length > 0 && Character.isHighSurrogate(path.charAt(length - 1))) length--;
    return path.substring(0, length);
  }

  private static String quote(String value) {
    StringBuilder builder = new StringBuilder("\"");
    for (int index = 0; index < value.length(); index++) {
      char c = value.charAt(index);
      if (c == '"' || c == '\\') builder.append('\\').append(c);
      else if (c < 0x20 || Character.isSurrogate(c)) builder.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
      else builder.append(c);
    }
    return builder.append('"').toString();
  }

  /**
   * Immutable once built; eventId is a fresh random UUID per instance, so each event is distinct
   * even with identical fields.
   */
  public static final class Event {
    public final String eventId = UUID.randomUUID().toString();
    public final String sessionId;
    public final String name;
    public final String path;

    private Event(String sessionId, String name, String path) {
      this.sessionId = sessionId;
      this.name = name;
      this.path = path;
    }

    public String toJson() {
      return "{"
          + "\"eventId\":" + quote(eventId) + ","
          + "\"sessionId\":" + quote(sessionId) + ","
          + "\"name\":" + quote(name) + ","
          + "\"path\":" + quote(path) + ","
          + "\"device\":\"native\","
          + "\"consent\":true"
          + "}";
    }
  }
}
