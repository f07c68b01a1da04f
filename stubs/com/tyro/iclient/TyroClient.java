// Stand-in for the Tyro iClient SDK, which no registry serves.
// A simulated terminal in place of the JavaScript client in the web view: purchases and refunds
// are approved with a merchant copy and a customer copy, and a reconciliation report returns its
// text under "data".
package com.tyro.iclient;

import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

public class TyroClient {
    public interface ReceiptCallback {
        void onReceipt(Map<String, String> receipt);
    }

    public interface ResponseCallback {
        void onResponse(Map<String, String> response);
    }

    private final String apiKey;
    private final Environment environment;
    private int nextReference = 1000;
    public boolean paired;

    public TyroClient(WebView webView, String apiKey, PosProductInfo posProductInfo, Environment environment) {
        this.apiKey = apiKey;
        this.environment = environment;
    }

    public void execute(String type, Map<String, ?> params, ReceiptCallback receiptCallback, ResponseCallback responseCallback) {
        Map<String, String> response = new HashMap<>();
        if (apiKey == null || apiKey.isEmpty()) {
            response.put("result", "SYSTEM ERROR");
            response.put("error", "No API key");
        } else if ("reconciliationReport".equals(type)) {
            response.put("result", "success");
            response.put("data", "RECONCILIATION " + params.get("terminalBusinessDay") + "\r\nTOTAL OK\r\n");
        } else {
            String amount = String.valueOf(params.get("amount"));
            String reference = String.valueOf(nextReference++);
            if (receiptCallback != null) {
                Map<String, String> receipt = new HashMap<>();
                receipt.put("merchantReceipt", type.toUpperCase() + "\n" + amount + "\nREF " + reference);
                receipt.put("signatureRequired", "false");
                receiptCallback.onReceipt(receipt);
            }
            response.put("result", "APPROVED");
            response.put("authorisationCode", "A" + reference);
            response.put("transactionReference", reference);
            response.put("customerReceipt", type.toUpperCase() + "\n" + amount + "\nAPPROVED");
        }
        responseCallback.onResponse(response);
    }

    public void pairTerminal() {
        paired = true;
    }

    public void openLogs() {
    }
}
