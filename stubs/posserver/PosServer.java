// Stand-in for the POS back-end that the app (com.ixtavex.ypos.terminal) logs in to and keeps its
// orders on: the auth server (/api/authorization/...), the WCF-style JSON services
// TerminalService.svc, OrderService.svc, KitchenService.svc and InventoryService.svc, and the image
// server that Picasso reads. A small HTTP server on 127.0.0.1 (JDK com.sun.net.httpserver); its
// tenant, stores, terminals, employees, menus, discounts, taxes, tenders, floor plans and customers
// come from one plain data file, data.json beside this file, written in the app's own wire form
// (upper camel case names, dates as /Date(millis)/). What the app changes (terminals, shifts,
// cash drawer, clock, orders, kitchen and inventory acts) is kept in memory while it runs.
// Start: java posserver.PosServer [port] [data file]; it prints its base URL.
package posserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public final class PosServer {
    /** Postprocessing codes of the app's PosFailType that this server sends. */
    static final int ORDER_IS_VOID = 54, ALREADY_PAID = 61, REOPEN_SHIFT_REQUIRED = 63,
            TERMINAL_CONFIRMATION_REQUIRED = 64, CASHIER_MUST_BE_ASSIGNED = 67, ORDER_NOT_FOUND = 77;

    static final Gson GSON = new GsonBuilder().serializeNulls().create();

    final HttpServer server;
    /** The data file, as read. */
    final JsonObject data;
    final JsonArray terminals;

    /** Access token, refresh token and terminal token to what they stand for. */
    final Map<String, Token> accessTokens = new HashMap<>();
    final Map<String, Token> refreshTokens = new HashMap<>();
    final Map<String, String> terminalTokens = new HashMap<>();
    /** Per terminal id: its shifts and cash drawer items. Per employee id: clock state. */
    final Map<String, List<JsonObject>> shifts = new HashMap<>();
    final Map<String, List<JsonObject>> cashDrawer = new HashMap<>();
    final Map<String, JsonObject> clock = new HashMap<>();
    /** Orders by id, in creation order, and the events that the app polls. */
    final Map<String, OrderHandler.Held> orders = new LinkedHashMap<>();
    final List<JsonObject> events = new ArrayList<>();

    static final class Token {
        final String employeeId;
        final long expires;

        Token(String employeeId, long expires) {
            this.employeeId = employeeId;
            this.expires = expires;
        }
    }

    public PosServer(int port, Path dataFile) throws IOException {
        data = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
        terminals = data.getAsJsonArray("Terminals");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "pos-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/api/authorization/", new AuthHandler(this));
        server.createContext("/TerminalService.svc/json/", new TerminalHandler(this));
        server.createContext("/OrderService.svc/json/", new OrderHandler(this));
        server.createContext("/KitchenService.svc/json/", new KitchenHandler(this));
        server.createContext("/InventoryService.svc/json/", new InventoryHandler(this));
        server.createContext("/image/", PosServer::image);
        server.start();
    }

    /** The base URL: the auth and image URL, and the root of the four services. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        Path file = Paths.get(args.length > 1 ? args[1] : "stubs/posserver/data.json");
        System.out.println(new PosServer(port, file).url());
    }

    /** A plain grey placeholder for every image that Picasso asks for. */
    private static void image(HttpExchange exchange) throws IOException {
        BufferedImage picture = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = picture.createGraphics();
        graphics.setColor(Color.LIGHT_GRAY);
        graphics.fillRect(0, 0, 64, 64);
        graphics.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(picture, "jpg", jpeg);
        exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
        exchange.getResponseHeaders().set("Cache-Control", "max-age=31536000");
        send(exchange, 200, jpeg.toByteArray());
    }

    static void send(HttpExchange exchange, int code, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static void sendJson(HttpExchange exchange, int code, JsonElement json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(exchange, code, GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    // --- JSON and values ---

    static JsonObject obj(Object... namesAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            o.add((String) namesAndValues[i], json(namesAndValues[i + 1]));
        }
        return o;
    }

    static JsonElement json(Object value) {
        if (value == null) return JsonNull.INSTANCE;
        if (value instanceof JsonElement) return (JsonElement) value;
        if (value instanceof Number) return new JsonPrimitive((Number) value);
        if (value instanceof Boolean) return new JsonPrimitive((Boolean) value);
        return new JsonPrimitive(value.toString());
    }

    static String date(long millis) {
        return "/Date(" + millis + ")/";
    }

    static String now() {
        return date(clock());
    }

    /** How far this server's clock runs ahead of the machine's (behind when negative). */
    private static volatile long clockAhead;

    /** Sets this server's clock that far ahead of the machine's, as if that much time had passed. */
    public static void setClockAhead(long millis) {
        clockAhead = millis;
    }

    static long clock() {
        return System.currentTimeMillis() + clockAhead;
    }

    /** Millis of a /Date(millis)/ or ISO date; 0 when absent. */
    static long millis(JsonElement value) {
        if (value == null || value.isJsonNull()) return 0;
        String text = value.getAsString();
        if (text.startsWith("/Date(")) {
            String digits = text.substring(6).replaceAll("[^0-9-].*", "");
            return Long.parseLong(digits);
        }
        return java.time.OffsetDateTime.parse(text).toInstant().toEpochMilli();
    }

    static String str(JsonObject o, String name) {
        JsonElement e = o == null ? null : o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static BigDecimal dec(JsonObject o, String name) {
        JsonElement e = o == null ? null : o.get(name);
        return e == null || e.isJsonNull() || e.getAsString().isEmpty() ? BigDecimal.ZERO : e.getAsBigDecimal();
    }

    static int integer(JsonObject o, String name, int fallback) {
        JsonElement e = o == null ? null : o.get(name);
        return e == null || e.isJsonNull() ? fallback : e.getAsInt();
    }

    static BigDecimal money(BigDecimal value) {
        return value.setScale(2, RoundingMode.HALF_UP);
    }

    static JsonArray array(JsonObject o, String name) {
        JsonElement e = o == null ? null : o.get(name);
        return e == null || !e.isJsonArray() ? new JsonArray() : e.getAsJsonArray();
    }

    /** The first object of the array whose field holds the value. */
    static JsonObject find(JsonArray array, String field, String value) {
        for (JsonElement e : array) {
            if (value != null && value.equalsIgnoreCase(str(e.getAsJsonObject(), field))) return e.getAsJsonObject();
        }
        return null;
    }

    static String newId() {
        return UUID.randomUUID().toString();
    }

    /** The employee as the app reads it: no login secrets. */
    static JsonObject publicEmployee(JsonObject employee) {
        if (employee == null) return null;
        JsonObject copy = employee.deepCopy();
        copy.remove("Login");
        copy.remove("Password");
        copy.remove("Pin");
        copy.remove("Active");
        copy.remove("Deleted");
        return copy;
    }

    JsonObject employee(String id) {
        return find(data.getAsJsonArray("Employees"), "UserId", id);
    }

    JsonObject store(String id) {
        return find(data.getAsJsonArray("Stores"), "Id", id);
    }

    void event(int type, String employeeId, JsonObject content) {
        events.add(obj("Created", now(), "CreatedByEmployeeId", employeeId, "Type", type,
                "AdditionalInfo", GSON.toJson(content)));
    }

    // --- the services ---

    /** Thrown for a reply that carries a postprocessing code the app handles. */
    static final class Fail extends Exception {
        final int code;
        final JsonElement value;

        Fail(int code, String message) {
            this(code, message, null);
        }

        Fail(int code, String message, JsonElement value) {
            super(message);
            this.code = code;
            this.value = value;
        }
    }

    /** Thrown when the access token is missing, unknown or expired: HTTP 401, which the app refreshes on. */
    static final class Unauthorized extends Exception {
        Unauthorized(String message) {
            super(message);
        }
    }

    /** One request to a service: its call name, query, body and the session headers. */
    static final class Call {
        final PosServer pos;
        final HttpExchange exchange;
        final String name;
        final Map<String, String> query = new HashMap<>();
        final JsonElement body;

        Call(PosServer pos, HttpExchange exchange, String name) throws IOException {
            this.pos = pos;
            this.exchange = exchange;
            this.name = name;
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int split = pair.indexOf('=');
                    if (split > 0) query.put(URLDecoder.decode(pair.substring(0, split), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(split + 1), StandardCharsets.UTF_8));
                }
            }
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonElement parsed;
            try {
                parsed = text.isBlank() ? JsonNull.INSTANCE : JsonParser.parseString(text);
            } catch (RuntimeException notJson) {
                parsed = new JsonPrimitive(text);
            }
            body = parsed;
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        JsonObject bodyObject() {
            return body != null && body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
        }

        String bodyText() {
            return body == null || body.isJsonNull() ? null : body.isJsonPrimitive() ? body.getAsString() : body.toString();
        }

        /** The employee of the UserToken header. */
        JsonObject employee() throws Unauthorized {
            Token token = pos.accessTokens.get(header("UserToken"));
            if (token == null) throw new Unauthorized("Unknown user token");
            if (token.expires < System.currentTimeMillis()) throw new Unauthorized("User token expired");
            return pos.employee(token.employeeId);
        }

        String employeeId() throws Unauthorized {
            return str(employee(), "UserId");
        }

        /** The terminal registered under the Token header. */
        JsonObject terminal() throws Unauthorized, Fail {
            employee();
            String id = pos.terminalTokens.get(header("Token"));
            JsonObject terminal = find(pos.terminals, "TerminalId", id);
            if (terminal == null) throw new Fail(TERMINAL_CONFIRMATION_REQUIRED, "Terminal is not registered");
            return terminal;
        }

        String terminalId() throws Unauthorized, Fail {
            return str(terminal(), "TerminalId");
        }

        JsonObject store() throws Unauthorized, Fail {
            return pos.store(str(terminal(), "StoreId"));
        }

        /** The open shift of this terminal: cashier not opened without one, shift expired past ShiftHours. */
        JsonObject openShift() throws Unauthorized, Fail {
            List<JsonObject> list = pos.shifts.get(terminalId());
            JsonObject shift = list == null || list.isEmpty() ? null : list.get(list.size() - 1);
            if (shift == null || shift.get("Ended").getAsBoolean()) throw new Fail(CASHIER_MUST_BE_ASSIGNED, "No open shift");
            long age = clock() - millis(shift.get("StartTime"));
            if (age > integer(pos.data, "ShiftHours", 24) * 3600_000L) throw new Fail(REOPEN_SHIFT_REQUIRED, "Shift expired");
            return shift;
        }

        /** The order id of the ExecutionContext's SessionId header or of the query. */
        String orderId() {
            String id = query.get("orderId");
            return id != null ? id : header("SessionId");
        }
    }

    /** A service: answers each call by name with the value of a BaseResponse envelope. */
    abstract static class Service implements HttpHandler {
        final PosServer pos;
        private final String prefix;

        Service(PosServer pos, String prefix) {
            this.pos = pos;
            this.prefix = prefix;
        }

        /** The reply's value; null for an unknown call name, answered with 404. */
        abstract JsonElement answer(Call call) throws Fail, Unauthorized;

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            String name = exchange.getRequestURI().getPath().substring(prefix.length());
            JsonObject reply = obj("Value", null, "ServerInfo", obj("UtcTime", now(), "Version", "6.0.0"));
            try {
                JsonElement value;
                synchronized (pos) {
                    value = answer(new Call(pos, exchange, name));
                }
                if (value == null) {
                    sendJson(exchange, 404, obj("StatusCode", 404, "Message", "Unknown call " + name));
                    return;
                }
                reply.add("Value", value);
            } catch (Fail fail) {
                reply.add("Value", json(fail.value));
                reply.addProperty("PostprocessingType", fail.code);
                JsonArray errors = new JsonArray();
                errors.add(obj("Code", fail.code, "Message", fail.getMessage(), "Details", null));
                reply.add("Errors", errors);
            } catch (Unauthorized unauthorized) {
                sendJson(exchange, 401, obj("StatusCode", 401, "Message", "Unauthorized",
                        "Description", unauthorized.getMessage()));
                return;
            } catch (RuntimeException error) {
                sendJson(exchange, 500, obj("StatusCode", 500, "Message", String.valueOf(error),
                        "Description", "Bad request to " + name));
                return;
            }
            sendJson(exchange, 200, reply);
        }
    }
}
