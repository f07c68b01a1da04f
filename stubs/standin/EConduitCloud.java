// Stand-in for the eConduit cloud and the one card terminal behind it (a server and a device, not
// rebuilt): an HTTP server on 127.0.0.1 taking form POSTs. pairTerminal needs every merchant field
// and the ReferenceID and hands out a key, a password and a terminal ID; runTransaction (a sale up
// to the limit, a refund under the refID of an approved sale up to what is left of it) answers with
// the final result and a terminal receipt; checkStatus answers a transaction by its refID; closeBatch totals the open batch and
// starts a new one. Calls with another key or password are refused.
package standin;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public final class EConduitCloud extends HttpPeer {

    private static final String[] PAIR_FIELDS = {"BusinessName", "ContactName", "Address", "City", "State",
            "ZipCode", "Email", "Phone", "TerminalSerialNumber", "ReferenceID", "ResellerName"};

    private final BigDecimal limit;
    private final Map<String, JsonObject> transactions = new HashMap<>();
    private final Map<String, BigDecimal> refundable = new HashMap<>();
    private String key;
    private String password;
    private int terminalId = 700;
    private int batchNumber = 1;
    private int batchCount;
    private BigDecimal batchAmount = BigDecimal.ZERO;
    private int nextAuthCode = 4100;

    public EConduitCloud(BigDecimal limit) throws IOException {
        this.limit = limit;
    }

    @Override
    protected Reply answer(String method, String path, String authorization, String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
        }
        String call = path.substring(1);
        JsonObject reply;
        if (call.equals("pairTerminal")) {
            reply = pair(form);
        } else if (key == null || !key.equals(form.get("key")) || !password.equals(form.get("password"))
                || !String.valueOf(terminalId).equals(form.get("terminalId"))) {
            reply = new JsonObject();
            reply.addProperty("resultCode", "Error");
            reply.addProperty("resultFinal", true);
            reply.addProperty("message", "Invalid key, password or terminal");
        } else if (call.equals("runTransaction")) {
            reply = run(form);
        } else if (call.equals("checkStatus")) {
            reply = transactions.get(form.get("refID"));
            if (reply == null) {
                reply = new JsonObject();
                reply.addProperty("resultCode", "Error");
                reply.addProperty("resultFinal", true);
                reply.addProperty("message", "Transaction not found");
            }
        } else if (call.equals("closeBatch")) {
            reply = closeBatch();
        } else {
            return new Reply(404, null);
        }
        return new Reply(200, reply);
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private JsonObject pair(Map<String, String> form) {
        JsonObject reply = new JsonObject();
        for (String field : PAIR_FIELDS) {
            if (form.getOrDefault(field, "").isEmpty()) {
                reply.addProperty("status", "Error");
                reply.addProperty("errorMessage", field + " is required");
                return reply;
            }
        }
        key = "key-" + form.get("ReferenceID");
        password = "pw-" + (++terminalId);
        reply.addProperty("status", "Success");
        reply.addProperty("apiKey", key);
        reply.addProperty("apiPassword", password);
        reply.addProperty("terminalID", terminalId);
        return reply;
    }

    private JsonObject run(Map<String, String> form) {
        String command = form.getOrDefault("command", "");
        BigDecimal amount = new BigDecimal(form.getOrDefault("amount", "0"));
        JsonObject reply = new JsonObject();
        reply.addProperty("RefID", form.get("refID"));
        reply.addProperty("resultFinal", true);
        reply.addProperty("amount", amount);
        reply.addProperty("transType", command);
        boolean sale = command.equalsIgnoreCase("sale");
        BigDecimal left = refundable.getOrDefault(form.get("refID"), BigDecimal.ZERO);
        boolean approved = sale ? amount.compareTo(limit) <= 0 && !transactions.containsKey(form.get("refID"))
                : command.equalsIgnoreCase("refund") && amount.compareTo(left) <= 0;
        if (approved) {
            refundable.put(form.get("refID"), sale ? amount : left.subtract(amount));
            String authCode = String.valueOf(nextAuthCode++);
            batchCount++;
            batchAmount = sale ? batchAmount.add(amount) : batchAmount.subtract(amount);
            reply.addProperty("resultCode", "Approved");
            reply.addProperty("authCode", authCode);
            reply.addProperty("receiptTerminal", "Terminal " + terminalId + "\n" + command.toUpperCase()
                    + "\nAMOUNT: " + amount + "\nAuthorization Code: " + authCode + "\nResult: APPROVED");
        } else {
            reply.addProperty("resultCode", "Declined");
            reply.addProperty("message", sale ? "Over the limit or a known refID" : "Refund exceeds the sale");
        }
        transactions.put(form.get("refID"), reply);
        return reply;
    }

    private JsonObject closeBatch() {
        JsonObject reply = new JsonObject();
        reply.addProperty("resultCodeCredit", "1");
        reply.addProperty("messageCredit", "Batch " + batchNumber + " closed");
        reply.addProperty("transCntCredit", batchCount);
        reply.addProperty("amtCredit", batchAmount);
        reply.addProperty("batchNumCredit", String.valueOf(batchNumber++));
        reply.addProperty("terminalID", terminalId);
        batchCount = 0;
        batchAmount = BigDecimal.ZERO;
        return reply;
    }
}
