// Stand-in for the backend relay that GrowthClient posts to; the real relay is the user's own server.
// Run: java stubs/Relay.java [port]. It prints each POST body it receives, and its Authorization header.
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class Relay {
  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", exchange -> {
      if (!"POST".equals(exchange.getRequestMethod())) {
        exchange.sendResponseHeaders(405, -1);
        exchange.close();
        return;
      }
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      try (InputStream input = exchange.getRequestBody()) {
        byte[] buffer = new byte[4096];
        for (int read; (read = input.read(buffer)) > 0; ) body.write(buffer, 0, read);
      }
      System.out.println(new String(body.toByteArray(), StandardCharsets.UTF_8));
      String authorization = exchange.getRequestHeaders().getFirst("Authorization");
      if (authorization != null) System.out.println("Authorization: " + authorization);
      exchange.sendResponseHeaders(204, -1);
      exchange.close();
    });
    server.start();
    System.out.println("Relay listening on http://127.0.0.1:" + port + "/");
  }
}
