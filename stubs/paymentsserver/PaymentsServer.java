// Stand-in for the payments back-end that the SDK (com.zalsavel.*) talks to: the mobile service
// that lists the service URLs, the OAuth2 server and the merchant API. A small HTTP server on
// 127.0.0.1 (JDK com.sun.net.httpserver); each group of endpoints is a handler of its own, and
// more groups are added with add(path, handler).
package paymentsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public final class PaymentsServer {
    private final HttpServer server;
    public final MobileServiceHandler mobileService;
    public final OAuthHandler oauth;
    public final MerchantApiHandler merchantApi;

    public PaymentsServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "payments-server");
            thread.setDaemon(true);
            return thread;
        }));
        mobileService = new MobileServiceHandler();
        oauth = new OAuthHandler(url("/oauth2/"));
        merchantApi = new MerchantApiHandler(oauth);
        add("/mobile/", mobileService);
        add("/oauth2/", oauth);
        add("/api/", merchantApi);
        mobileService.addService("Api", url("/api/"));
        mobileService.addService("OAuth2", url("/oauth2/"));
        server.start();
    }

    /** Serves a group of endpoints under the path; the longest matching path wins. */
    public void add(String path, HttpHandler handler) {
        server.createContext(path, handler);
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The fields of a form body or a query string. */
    static Map<String, String> form(String encoded) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) return fields;
        for (String pair : encoded.split("&")) {
            int split = pair.indexOf('=');
            if (split > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, split), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(split + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    static void send(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String quote(String value) {
        return value == null ? "null" : "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    public static void main(String[] args) throws Exception {
        PaymentsServer server = new PaymentsServer();
        System.out.println("mobile service: " + server.url("/mobile/") + "  (set -Dzalsavel.mobile.url to it)");
        Thread.currentThread().join();
    }
}
