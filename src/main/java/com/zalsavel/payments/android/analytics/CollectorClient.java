package com.zalsavel.payments.android.analytics;

import com.zalsavel.android.commons.network.NetworkClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Posts a batch of events, as a JSON array, to an analytics collector. The collector's address is
 * the setting zalsavel.analytics.url followed by the client's tag; without it nothing is sent and
 * the batch stays stored.
 */
abstract class CollectorClient implements AnalyticsClient {
    private final boolean debug;

    CollectorClient(boolean debug) {
        this.debug = debug;
    }

    @Override
    public int getMaxBatchSize() {
        return debug ? 1 : 50;
    }

    @Override
    public void request(List<? extends JSONObject> data, NetworkClient.Callback callback) {
        String base = System.getProperty("zalsavel.analytics.url");
        if (base == null) {
            callback.onFailure(new IOException("No analytics collector set"));
            return;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(base + getTag()).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(new JSONArray(data).toString().getBytes(StandardCharsets.UTF_8));
            }
            final int code = connection.getResponseCode();
            final String body;
            try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                body = in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            callback.onResponse(new NetworkClient.Response() {
                @Override
                public boolean isSuccessful() {
                    return code >= 200 && code < 300;
                }

                @Override
                public int getCode() {
                    return code;
                }

                @Override
                public String body() {
                    return body;
                }
            });
        } catch (IOException e) {
            callback.onFailure(e);
        }
    }
}
