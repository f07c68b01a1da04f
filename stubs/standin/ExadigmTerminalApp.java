// Stand-in for the Exadigm N5 terminal's payment app (a device, not rebuilt), reached app-to-app
// through the intent action android.intent.action.Integrator. answer(request) reads the JSON request
// under "Input" and gives the result intent the app would get back, its reply JSON under "transdata":
// a Sale (amount plus tip) up to the limit succeeds under a new transaction id, above it is declined;
// a Return succeeds against a sale it took, for no more than is left of it; a Tip Adjustment sets
// a sale's tip. Anything else is declined.
package standin;

import android.content.Intent;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public final class ExadigmTerminalApp {
    public static final String ACTION = "android.intent.action.Integrator";

    private final BigDecimal limit;
    private final Map<String, BigDecimal> left = new HashMap<>();
    private int nextId = 1000;

    public ExadigmTerminalApp(BigDecimal limit) {
        this.limit = limit;
    }

    public Intent answer(Intent request) {
        JsonObject payment = JsonParser.parseString(request.getStringExtra("Input")).getAsJsonObject().getAsJsonObject("payment");
        String type = payment.get("type").getAsString();
        BigDecimal amount = new BigDecimal(payment.get("amount").getAsString());
        BigDecimal tip = payment.has("tip_amount") ? new BigDecimal(payment.get("tip_amount").getAsString()) : BigDecimal.ZERO;
        String original = payment.has("transaction_id") ? payment.get("transaction_id").getAsString() : null;
        BigDecimal total = amount.add(tip);
        boolean approved;
        String id = original;
        if (type.equals("Sale")) {
            approved = total.compareTo(limit) <= 0;
            if (approved) left.put(id = String.valueOf(nextId++), total);
        } else if (type.equals("Return")) {
            approved = original != null && left.containsKey(original) && total.compareTo(left.get(original)) <= 0;
            if (approved) left.put(original, left.get(original).subtract(total));
        } else {
            approved = type.equals("Tip Adjustment") && original != null && left.containsKey(original);
            if (approved) left.put(original, total);
        }
        JsonObject data = new JsonObject();
        data.addProperty("transactionID", id);
        data.addProperty("transactionType", type);
        data.addProperty("baseAmount", amount.toPlainString());
        data.addProperty("tipAmount", tip.toPlainString());
        data.addProperty("resultCode", approved ? "000000" : "100001");
        data.addProperty("hostMessage", approved ? "Transaction Success" : "Transaction Declined");
        data.addProperty("authorizationCode", approved ? "A" + nextId : "");
        data.addProperty("referenceNumber", id);
        JsonObject reply = new JsonObject();
        reply.addProperty("packetID", type);
        reply.add("packetData", data);
        return new Intent().putExtra("transdata", reply.toString());
    }
}
