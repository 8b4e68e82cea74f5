// Sends two events to a relay: java -cp target/classes examples/SendEvents.java http://localhost:8080/events
import com.selmero.analytics.GrowthClient;

public final class SendEvents {
  public static void main(String[] args) throws Exception {
    // Loopback http is allowed here for the local relay stand-in; a real relay uses https.
    GrowthClient client = new GrowthClient(args[0], true);
    client.setConsent(true);
    GrowthClient.Event order = client.prepare("order_viewed", "/orders/1234567?ref=mail");
    GrowthClient.Event settings = client.prepare("settings_opened", "/users/ann@example.com/settings");
    System.out.println(order.path);
    System.out.println(settings.path);
    client.send(order, "Bearer example-token");
    client.send(settings);
    client.setConsent(false);
  }
}
