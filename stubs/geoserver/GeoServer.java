// Stand-in for Google's map web services (Places autocomplete, Place Details and reverse Geocoding,
// outside services that no machine here reaches): a small HTTP server on 127.0.0.1 (JDK
// com.sun.net.httpserver) over the places of one plain data file, places.json beside this file.
// Autocomplete lists the places whose address holds every word typed, details give a place by its
// id, and reverse geocoding gives the places within a kilometre of the point, nearest first.
// Start: java geoserver.GeoServer [port] [data file]; it prints its base URL. The app and the
// Places stand-in reach it through the system property google.maps.url.
package geoserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Loads every place from the data file once, at construction, and answers each request from that
 * list, so later edits to the file show only after a restart; every reply is sent as HTTP 200 with
 * its outcome in the JSON status field.
 */
public final class GeoServer {
    private static final double REACH_METRES = 1000;

    private final HttpServer server;
    private final List<JsonObject> places = new ArrayList<>();

    public GeoServer(int port, Path data) throws IOException {
        for (JsonElement place : JsonParser.parseString(new String(Files.readAllBytes(data), StandardCharsets.UTF_8)).getAsJsonArray()) {
            places.add(place.getAsJsonObject());
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/maps/api/", this::handle);
        server.start();
    }

    /** The base URL, ending in a slash. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String path = exchange.getRequestURI().getPath();
        JsonObject reply = new JsonObject();
        // Any non-empty key is accepted here, whereas Google checks the key and answers
        // REQUEST_DENIED for an invalid one.
        if (query.get("key") == null || query.get("key").isEmpty()) {
            reply.addProperty("status", "REQUEST_DENIED");
        } else if (path.endsWith("/place/autocomplete/json")) {
            JsonArray predictions = new JsonArray();
            for (JsonObject place : places) {
                if (matches(place, query.getOrDefault("input", ""))) predictions.add(prediction(place));
            }
            reply.add("predictions", predictions);
            reply.addProperty("status", predictions.size() == 0 ? "ZERO_RESULTS" : "OK");
        } else if (path.endsWith("/place/details/json")) {
            JsonObject place = null;
            for (JsonObject candidate : places) {
                // Only the placeid parameter is read; Google's Place Details also takes place_id,
                // which here leaves the place unmatched and the status NOT_FOUND.
                if (candidate.get("place_id").getAsString().equals(query.get("placeid"))) place = candidate;
            }
            if (place != null) reply.add("result", result(place));
            reply.addProperty("status", place == null ? "NOT_FOUND" : "OK");
        } else if (path.endsWith("/geocode/json")) {
            String[] latLng = query.getOrDefault("latlng", "").split(",");
            if (latLng.length != 2) {
                reply.addProperty("status", "INVALID_REQUEST");
            } else {
                double lat = Double.parseDouble(latLng[0]), lng = Double.parseDouble(latLng[1]);
                List<JsonObject> near = new ArrayList<>();
                for (JsonObject place : places) if (metres(place, lat, lng) <= REACH_METRES) near.add(place);
                near.sort(Comparator.comparingDouble(place -> metres(place, lat, lng)));
                JsonArray results = new JsonArray();
                for (JsonObject place : near) results.add(result(place));
                reply.add("results", results);
                reply.addProperty("status", near.isEmpty() ? "ZERO_RESULTS" : "OK");
            }
        } else {
            reply.addProperty("status", "INVALID_REQUEST");
        }
        byte[] body = new Gson().toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String street(JsonObject place) {
        return place.get("number").getAsString() + " " + place.get("route").getAsString();
    }

    private static String formatted(JsonObject place) {
        return street(place) + ", " + place.get("locality").getAsString() + " " + place.get("postal_code").getAsString()
                + ", " + place.get("country").getAsString();
    }

    /** Every word typed occurs in the place's address. */
    private static boolean matches(JsonObject place, String input) {
        String address = formatted(place).toLowerCase(Locale.ROOT);
        for (String word : input.toLowerCase(Locale.ROOT).split("[\\s,]+")) {
            if (!address.contains(word)) return false;
        }
        return !input.trim().isEmpty();
    }

    private static JsonObject prediction(JsonObject place) {
        JsonObject text = new JsonObject();
        text.addProperty("main_text", street(place));
        text.addProperty("secondary_text", place.get("locality").getAsString() + ", " + place.get("country").getAsString());
        JsonObject prediction = new JsonObject();
        prediction.addProperty("place_id", place.get("place_id").getAsString());
        prediction.addProperty("description", formatted(place));
        prediction.add("structured_formatting", text);
        return prediction;
    }

    private static JsonObject result(JsonObject place) {
        JsonArray components = new JsonArray();
        component(components, place, "number", "street_number");
        component(components, place, "route", "route");
        component(components, place, "locality", "locality", "political");
        component(components, place, "area", "administrative_area_level_1", "political");
        component(components, place, "country", "country", "political");
        component(components, place, "postal_code", "postal_code");
        JsonObject location = new JsonObject();
        location.addProperty("lat", place.get("lat").getAsDouble());
        location.addProperty("lng", place.get("lng").getAsDouble());
        JsonObject geometry = new JsonObject();
        geometry.add("location", location);
        JsonObject result = new JsonObject();
        result.addProperty("place_id", place.get("place_id").getAsString());
        result.add("address_components", components);
        result.addProperty("formatted_address", formatted(place));
        result.add("geometry", geometry);
        return result;
    }

    private static void component(JsonArray components, JsonObject place, String field, String... types) {
        JsonObject component = new JsonObject();
        component.addProperty("long_name", place.get(field).getAsString());
        // short_name simply repeats long_name, whereas Google often gives an abbreviation there,
        // such as a two-letter country code.
        component.addProperty("short_name", place.get(field).getAsString());
        JsonArray typeList = new JsonArray();
        for (String type : types) typeList.add(type);
        component.add("types", typeList);
        components.add(component);
    }

    /** Great-circle distance (haversine) from the place to the point. */
    private static double metres(JsonObject place, double lat, double lng) {
        double dLat = Math.toRadians(place.get("lat").getAsDouble() - lat);
        double dLng = Math.toRadians(place.get("lng").getAsDouble() - lng);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat))
                * Math.cos(Math.toRadians(place.get("lat").getAsDouble())) * Math.pow(Math.sin(dLng / 2), 2);
        return 6_371_000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int at = pair.indexOf('=');
            if (at > 0) query.put(URLDecoder.decode(pair.substring(0, at), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    public static void main(String[] args) throws IOException {
        GeoServer server = new GeoServer(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                Paths.get(args.length > 1 ? args[1] : "stubs/geoserver/places.json"));
        System.out.println(server.url());
    }
}
