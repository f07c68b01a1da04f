// Stand-in for the Paymentsense Connect cloud and its card terminals (a server and devices, not
// rebuilt): the /pac REST API over HTTP on 127.0.0.1, Basic auth with the integrator's API key (a
// wrong key is refused with 401). It lists its terminals, takes a sale (approved up to the limit) or
// a refund (up to the terminal's sales since its last end of day) and answers the first poll of a
// transaction with the terminal waiting for the card (PRESENT_CARD), later ones with its finished
// result and receipts; a report (X_BALANCE, END_OF_DAY) totals the terminal's day, and the end of
// day starts a new one.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class PaymentsenseConnect extends HttpPeer {

    private final String apiKey;
    private final int limit;
    private final String tpi;
    private final Map<String, JsonObject> requests = new HashMap<>();
    private final Set<String> waitingForCard = new HashSet<>();
    private int sales;
    private int refunds;
    private int nextAuthCode = 5100;

    /** One terminal, tpi, taking sales up to limit (minor units) with the key apiKey. */
    public PaymentsenseConnect(String apiKey, String tpi, int limit) throws IOException {
        this.apiKey = apiKey;
        this.tpi = tpi;
        this.limit = limit;
    }

    @Override
    protected Reply answer(String method, String path, String authorization, String body) {
        String expected = "Basic " + Base64.getEncoder().encodeToString(("usr:" + apiKey).getBytes(StandardCharsets.ISO_8859_1));
        if (!expected.equals(authorization)) return new Reply(401, null);
        String[] parts = path.split("/");
        // "", "pac", "terminals", tpi, kind, requestId
        if (parts.length < 3 || !parts[1].equals("pac") || !parts[2].equals("terminals")) return new Reply(404, null);
        if (parts.length == 3) {
            JsonArray terminals = new JsonArray();
            terminals.add(terminal());
            JsonObject reply = new JsonObject();
            reply.add("terminals", terminals);
            return new Reply(200, reply);
        }
        if (!parts[3].equals(tpi)) return fail(404, "tpi", "Terminal " + parts[3] + " is unavailable");
        if (parts.length == 4) return new Reply(200, terminal());
        if (parts.length == 6 && method.equals("GET")) {
            // In this stub, only the first GET of a transaction reports PRESENT_CARD. Every later
            // GET returns the result that was already settled when the transaction was posted,
            // with no card ever presented. A real Connect terminal stays on its card prompt until
            // a cardholder acts.
            JsonObject request = waitingForCard.remove(parts[5]) ? notified(parts[5], "PRESENT_CARD") : requests.get(parts[5]);
            return request == null ? fail(404, "requestId", "Unknown request " + parts[5]) : new Reply(200, request);
        }
        if (parts.length != 5 || !method.equals("POST")) return new Reply(404, null);
        JsonObject posted = JsonParser.parseString(body).getAsJsonObject();
        String requestId = UUID.randomUUID().toString();
        JsonObject request = parts[4].equals("transactions") ? transaction(requestId, posted) : report(requestId, posted);
        if (request == null) return fail(422, "transactionType", "Unsupported transaction type");
        requests.put(requestId, request);
        if (parts[4].equals("transactions")) waitingForCard.add(requestId);
        JsonObject reply = new JsonObject();
        reply.addProperty("requestId", requestId);
        reply.addProperty("location", "/pac/terminals/" + tpi + "/" + parts[4] + "/" + requestId);
        return new Reply(201, reply);
    }

    private JsonObject terminal() {
        JsonObject terminal = new JsonObject();
        terminal.addProperty("tpi", tpi);
        terminal.addProperty("status", "AVAILABLE");
        terminal.addProperty("currency", "GBP");
        JsonArray capabilities = new JsonArray();
        capabilities.add("SALE");
        capabilities.add("REFUND");
        terminal.add("capabilities", capabilities);
        return terminal;
    }

    private JsonObject transaction(String requestId, JsonObject posted) {
        String type = posted.get("transactionType").getAsString();
        int amount = posted.get("amount").getAsInt();
        boolean approved;
        if (type.equals("SALE")) {
            approved = amount <= limit;
            if (approved) sales += amount;
        } else if (type.equals("REFUND")) {
            approved = amount <= sales - refunds;
            if (approved) refunds += amount;
        } else {
            return null;
        }
        JsonObject transaction = notified(requestId, "TRANSACTION_FINISHED");
        transaction.addProperty("transactionType", type);
        transaction.addProperty("transactionResult", approved ? "SUCCESSFUL" : "DECLINED");
        transaction.addProperty("amountTotal", amount);
        transaction.addProperty("currency", posted.get("currency").getAsString());
        if (approved) {
            String authCode = String.valueOf(nextAuthCode++);
            transaction.addProperty("authCode", authCode);
            transaction.addProperty("transactionNumber", "T" + authCode);
            JsonObject receipts = new JsonObject();
            for (String copy : new String[]{"MERCHANT", "CUSTOMER"}) {
                JsonArray lines = new JsonArray();
                lines.add(line(copy + " COPY"));
                lines.add(line(type + " " + amount / 100 + "." + String.format("%02d", amount % 100)));
                lines.add(line("AUTH CODE " + authCode));
                receipts.add(copy, lines);
            }
            transaction.add("receiptLines", receipts);
        }
        return transaction;
    }

    private JsonObject report(String requestId, JsonObject posted) {
        JsonObject report = new JsonObject();
        report.addProperty("requestId", requestId);
        report.addProperty("tpi", tpi);
        report.addProperty("reportType", posted.get("reportType").getAsString());
        report.addProperty("reportResult", "COMPLETE");
        JsonArray notifications = new JsonArray();
        notifications.add("REPORT_FINISHED");
        report.add("notifications", notifications);
        JsonObject balances = new JsonObject();
        balances.addProperty("totalSales", sales);
        balances.addProperty("totalRefunds", refunds);
        report.add("balances", balances);
        if (posted.get("reportType").getAsString().equals("END_OF_DAY")) {
            sales = 0;
            refunds = 0;
        }
        return report;
    }

    private static JsonObject notified(String requestId, String notification) {
        JsonObject transaction = new JsonObject();
        transaction.addProperty("requestId", requestId);
        JsonArray notifications = new JsonArray();
        notifications.add(notification);
        transaction.add("notifications", notifications);
        return transaction;
    }

    private static JsonObject line(String text) {
        JsonObject line = new JsonObject();
        line.addProperty("type", "TEXT");
        line.addProperty("value", text);
        return line;
    }

    private static Reply fail(int code, String field, String message) {
        JsonArray list = new JsonArray();
        list.add(message);
        JsonObject messages = new JsonObject();
        messages.add(field, list);
        JsonObject reply = new JsonObject();
        reply.add("messages", messages);
        return new Reply(code, reply);
    }
}
