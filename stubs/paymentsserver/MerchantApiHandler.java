// Stand-in for the merchant API: configdata returns the config of the merchant that the bearer
// token belongs to, revisit returns the hashes of that config; an invalid token gets 401.
package paymentsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class MerchantApiHandler implements HttpHandler {
    private final OAuthHandler oauth;
    private String publicName = "Cafe Sample";

    MerchantApiHandler(OAuthHandler oauth) {
        this.oauth = oauth;
    }

    /** Changes the merchant's profile, as the merchant would in the back office. */
    public synchronized void setPublicName(String publicName) {
        this.publicName = publicName;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String merchant = oauth.merchantOf(exchange.getRequestHeaders().getFirst("Authorization"));
        boolean post = "POST".equals(exchange.getRequestMethod());
        PaymentsServer.body(exchange);
        if (merchant == null) {
            PaymentsServer.send(exchange, 401, "{\"error\":\"invalid_token\"}");
        } else if (exchange.getRequestHeaders().getFirst("UDID") == null) {
            PaymentsServer.send(exchange, 400, "{\"RESPONSE_CODE\":400,\"RESPONSE_MESSAGE\":\"UDID missing\"}");
        } else if (post && path.endsWith("/resources/mobile/configdata")) {
            PaymentsServer.send(exchange, 200, envelope("{\"userInfo\":" + userInfo(merchant) + ",\"userInfoHash\":\""
                    + hash(userInfo(merchant)) + "\",\"transactionConfigHash\":\"" + hash(transactionConfig())
                    + "\",\"transactionConfig\":" + transactionConfig()
                    + ",\"paymentSessionMaxIdleTimeMs\":300000,\"supportedReaders\":[\"com.zalsavel.reader.miura.a.a\",\"com.zalsavel.reader.datecs.1\",\"com.zalsavel.reader.datecs.2\"]}"));
        } else if (post && path.endsWith("/resources/mobile/revisit")) {
            PaymentsServer.send(exchange, 200, envelope("{\"userInfoHash\":\"" + hash(userInfo(merchant))
                    + "\",\"transactionConfigHash\":\"" + hash(transactionConfig()) + "\"}"));
        } else {
            PaymentsServer.send(exchange, 404, "{}");
        }
    }

    private synchronized String userInfo(String merchant) {
        return "{\"PUBLIC_NAME\":" + PaymentsServer.quote(publicName) + ",\"USER_FULL_NAME\":\"Sam Sample\","
                + "\"IS_OWNER_ACCOUNT\":true,\"TIME_ZONE_ID\":\"Europe_Berlin\",\"CASH_DENOMINATORS\":[500,1000,2000],"
                + "\"CURRENCY\":\"EUR\",\"EMAIL_ADDRESS\":\"owner@cafe.example\",\"USES_VAT\":true,"
                + "\"DEFAULT_VAT_PERCENTAGE\":19.00,\"ALLOWED_VAT_PERCENTAGES\":[7.00,19.00],"
                + "\"TAX_CODES\":[{\"code\":\"A\",\"label\":\"19 %\"}],\"COUNTRY_CALLING_CODE\":49,"
                + "\"TERMINAL_LOCALE\":\"de_DE\",\"COUNTRY_ID\":\"DE\",\"BETA_FEATURES\":[],\"FEATURES\":[\"TIPPING\"],"
                + "\"USER_UUID\":\"" + merchant + "\",\"ORGANIZATION_UUID\":\"" + OAuthHandler.ORGANIZATION_UUID + "\","
                + "\"ENABLED_PAYMENT_TYPES\":[\"CARD\",\"CASH\"]}";
    }

    private static String transactionConfig() {
        return "{\"EUR\":{\"EMV\":{\"minTransactionAmount\":100,\"maxTransactionAmount\":500000},"
                + "\"CONTACTLESS_EMV\":{\"minTransactionAmount\":100,\"maxTransactionAmount\":5000},"
                + "\"MAGSTRIPE\":{\"minTransactionAmount\":100,\"maxTransactionAmount\":500000}}}";
    }

    private static String envelope(String payload) {
        return "{\"RESPONSE_CODE\":200,\"RESPONSE_MESSAGE\":\"OK\",\"PAYLOAD\":" + payload + "}";
    }

    private static String hash(String json) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(json.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
