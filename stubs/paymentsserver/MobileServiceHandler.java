// Stand-in for the mobile service: POST serviceurls with the device's client info returns the base
// URLs of each back-end service.
package paymentsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MobileServiceHandler implements HttpHandler {
    private final Map<String, List<String>> services = new LinkedHashMap<>();

    /** Lists one more URL for the service key; the SDK tries them in order. */
    public synchronized void addService(String key, String url) {
        services.computeIfAbsent(key, k -> new ArrayList<>()).add(url);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String body = PaymentsServer.body(exchange);
        if (!exchange.getRequestURI().getPath().endsWith("/serviceurls") || !"POST".equals(exchange.getRequestMethod())) {
            PaymentsServer.send(exchange, 404, "{}");
        } else if (!body.contains("\"uniqueDeviceId\"") && !body.contains("\"UNIQUE_DEVICE_ID\"")) {
            PaymentsServer.send(exchange, 400, "{\"RESPONSE_CODE\":400,\"RESPONSE_MESSAGE\":\"uniqueDeviceId missing\"}");
        } else {
            StringBuilder payload = new StringBuilder();
            synchronized (this) {
                for (Map.Entry<String, List<String>> service : services.entrySet()) {
                    List<String> urls = new ArrayList<>();
                    for (String url : service.getValue()) urls.add(PaymentsServer.quote(url));
                    payload.append(payload.length() == 0 ? "" : ",").append(PaymentsServer.quote(service.getKey()))
                            .append(":[").append(String.join(",", urls)).append(']');
                }
            }
            PaymentsServer.send(exchange, 200, "{\"RESPONSE_CODE\":200,\"RESPONSE_MESSAGE\":\"OK\",\"PAYLOAD\":{" + payload + "}}");
        }
    }
}
