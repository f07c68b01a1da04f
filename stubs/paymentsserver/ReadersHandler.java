// Stand-in for the card-payment service's reader endpoints: datecs/config and miura/config run
// the configuration conversation (one batch of reader commands, then the named command blocks),
// datecs/readersoftware/update hands out the update commands and miura/inject the key-injection
// commands. Every answer is the back-end envelope {RESPONSE_CODE, PAYLOAD}; the commands are hex
// frames the reader runs, and each conversation ends once the reader's responses came back.
package paymentsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ReadersHandler implements HttpHandler {
    private final OAuthHandler oauth;
    private final List<JSONObject> requests = Collections.synchronizedList(new ArrayList<>());
    private volatile int failuresLeft;
    private volatile List<String> commands = Collections.singletonList(crone(0x0601, new byte[]{1, 2}));
    private volatile Map<String, List<String>> namedBlocks = Collections.emptyMap();
    private volatile String softwareUpdate;

    public ReadersHandler(OAuthHandler oauth) {
        this.oauth = oauth;
    }

    /** The next configuration requests answer with a server error, as a failing back-end would. */
    public void failNext(int times) {
        failuresLeft = times;
    }

    /** The reader commands of the next batches (hex frames). */
    public void setCommands(List<String> commands) {
        this.commands = commands;
    }

    /** The named command blocks that finish a configuration. */
    /** What the configuration says of the reader's software (READER_SOFTWARE_UPDATE), e.g. "AVAILABLE"; null leaves it out. */
    public void setSoftwareUpdate(String value) {
        softwareUpdate = value;
    }

    public void setNamedBlocks(Map<String, List<String>> blocks) {
        this.namedBlocks = blocks;
    }

    /** The requests received so far, with the path under "path". */
    public List<JSONObject> requests() {
        return new ArrayList<>(requests);
    }

    /** A plain Crone frame (sequence 0, status 0) with its XOR checksum, as hex. */
    public static String crone(int command, byte[] data) {
        byte[] frame = new byte[data.length + 7];
        frame[1] = (byte) (command >> 8);
        frame[2] = (byte) command;
        frame[4] = (byte) (data.length >> 8);
        frame[5] = (byte) data.length;
        System.arraycopy(data, 0, frame, 6, data.length);
        byte checksum = 0;
        for (int i = 0; i < frame.length - 1; i++) checksum ^= frame[i];
        frame[frame.length - 1] = checksum;
        StringBuilder hex = new StringBuilder();
        for (byte b : frame) hex.append(String.format("%02X", b));
        return hex.toString();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = PaymentsServer.body(exchange);
        if (oauth.merchantOf(exchange.getRequestHeaders().getFirst("Authorization")) == null) {
            PaymentsServer.send(exchange, 401, "{\"error\":\"invalid_token\"}");
            return;
        }
        try {
            JSONObject request = new JSONObject(body).put("path", path);
            requests.add(request);
            if (path.endsWith("/config") && failuresLeft > 0) {
                failuresLeft--;
                PaymentsServer.send(exchange, 503, "{}");
                return;
            }
            JSONObject payload;
            if (path.endsWith("/datecs/config") || path.endsWith("/miura/config")) {
                payload = conversation(request, "config", finished());
            } else if (path.endsWith("/datecs/readersoftware/update") || path.endsWith("/miura/inject")) {
                payload = conversation(request, path.endsWith("inject") ? "inject" : "update", new JSONObject());
            } else {
                PaymentsServer.send(exchange, 404, "{}");
                return;
            }
            PaymentsServer.send(exchange, 200, new JSONObject().put("RESPONSE_CODE", 200).put("RESPONSE_MESSAGE", "OK")
                    .put("PAYLOAD", payload).toString());
        } catch (JSONException e) {
            PaymentsServer.send(exchange, 400, "{\"RESPONSE_CODE\":400,\"RESPONSE_MESSAGE\":\"Syntax error\"}");
        }
    }

    /**
     * First the batch of commands; once the reader's responses to it came back (in this
     * conversation's context), the end.
     */
    private JSONObject conversation(JSONObject request, String context, JSONObject end) throws JSONException {
        JSONArray responses = request.optJSONArray("RESPONSE_PAYLOADS");
        if (!context.equals(request.optString("CONVERSATION_CONTEXT")) || responses == null || responses.length() < commands.size()) {
            return new JSONObject().put("EMV_PROTOCOL_STATE", "ISSUE_READER_COMMAND")
                    .put("EMV_COMMANDS", new JSONArray(commands)).put("CONVERSATION_CONTEXT", context);
        }
        return end.put("EMV_PROTOCOL_STATE", "COMMUNICATION_FINISHED");
    }

    private JSONObject finished() throws JSONException {
        JSONObject blocks = new JSONObject();
        for (Map.Entry<String, List<String>> block : namedBlocks.entrySet()) {
            JSONArray list = new JSONArray();
            for (String hex : block.getValue()) list.put(new JSONObject().put("HEX", hex).put("HAS_CHECKSUM", true));
            blocks.put(block.getKey(), new JSONObject().put("COMMANDS", list).put("CONVERSATION_CONTEXT", block.getKey()));
        }
        JSONObject end = new JSONObject().put("NAMED_COMMAND_BLOCKS", blocks).put("SUPPORTS_PIN_BYPASS", false);
        if (softwareUpdate != null) end.put("READER_SOFTWARE_UPDATE", softwareUpdate);
        return end;
    }

    /**
     * Service-URL discovery as the readers' ServiceUrlsManagerImpl asks it: POST serviceurls with
     * UNIQUE_DEVICE_ID in the client info (the sdk-base MobileServiceHandler expects uniqueDeviceId).
     */
    public static final class ServiceUrls implements HttpHandler {
        private final Map<String, List<String>> services = new java.util.LinkedHashMap<>();

        /** Lists one more URL for the service; the SDK moves to the next one after a failure. */
        public synchronized void addService(String key, String url) {
            services.computeIfAbsent(key, k -> new java.util.ArrayList<>()).add(url);
        }

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            String body = PaymentsServer.body(exchange);
            if (!exchange.getRequestURI().getPath().endsWith("/serviceurls") || !body.contains("\"UNIQUE_DEVICE_ID\"")) {
                PaymentsServer.send(exchange, 400, "{\"RESPONSE_CODE\":400,\"RESPONSE_MESSAGE\":\"UNIQUE_DEVICE_ID missing\"}");
                return;
            }
            StringBuilder payload = new StringBuilder();
            synchronized (this) {
                for (Map.Entry<String, List<String>> service : services.entrySet()) {
                    List<String> urls = new java.util.ArrayList<>();
                    for (String url : service.getValue()) urls.add(PaymentsServer.quote(url));
                    payload.append(payload.length() == 0 ? "" : ",").append(PaymentsServer.quote(service.getKey()))
                            .append(":[").append(String.join(",", urls)).append(']');
                }
            }
            PaymentsServer.send(exchange, 200, "{\"RESPONSE_CODE\":200,\"RESPONSE_MESSAGE\":\"OK\",\"PAYLOAD\":{" + payload + "}}");
        }
    }

    /**
     * The merchant's config data as the merchant API stand-in gives it, with the reader models the
     * merchant may use named by the identifiers the SDK's ReaderModel matches
     * (com.zalsavel.reader.datecs.1 ...). Serve it at /api/resources/mobile/configdata with the
     * merchant API also reachable under {@code original}.
     */
    public static final class SupportedReaders implements HttpHandler {
        private final String original;
        private final String identifiers;

        public SupportedReaders(String original, String... identifiers) {
            this.original = original;
            List<String> quoted = new java.util.ArrayList<>();
            for (String identifier : identifiers) quoted.add(PaymentsServer.quote(identifier));
            this.identifiers = "[" + String.join(",", quoted) + "]";
        }

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            byte[] body = exchange.getRequestBody().readAllBytes();
            java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(original).openConnection();
            connection.setRequestMethod(exchange.getRequestMethod());
            for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
                for (String value : header.getValue()) connection.addRequestProperty(header.getKey(), value);
            }
            connection.setDoOutput(true);
            connection.getOutputStream().write(body);
            int code = connection.getResponseCode();
            java.io.InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            String answer = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            PaymentsServer.send(exchange, code, answer.replaceAll("\"supportedReaders\":\\[[^\\]]*\\]", "\"supportedReaders\":" + java.util.regex.Matcher.quoteReplacement(identifiers)));
        }
    }
}
