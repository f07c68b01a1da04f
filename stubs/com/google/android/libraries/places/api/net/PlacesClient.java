// Stand-in for the Google Places SDK (place search, an outside service that no served package
// reaches here): the client asks the Places autocomplete web service, which the system property
// google.maps.url points at (the map web-services stand-in, stubs/geoserver, in a run here).
package com.google.android.libraries.places.api.net;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

public class PlacesClient {
    private final String apiKey;

    PlacesClient(String apiKey) {
        this.apiKey = apiKey;
    }

    public static PlacesClient create(String apiKey) {
        return new PlacesClient(apiKey);
    }

    public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request) {
        return Tasks.call(Executors.newSingleThreadExecutor(), () -> {
            // Unlike the SDK, this stub sends only the query and the country; the request's
            // location bias, type filter and session token are ignored.
            String url = System.getProperty("google.maps.url", "https://maps.googleapis.com/") + "maps/api/place/autocomplete/json?input="
                    + URLEncoder.encode(request.query, "UTF-8") + "&key=" + URLEncoder.encode(apiKey, "UTF-8")
                    + (request.country != null ? "&components=country:" + request.country : "");
            List<AutocompletePrediction> predictions = new ArrayList<>();
            try (InputStreamReader in = new InputStreamReader(new URL(url).openStream(), StandardCharsets.UTF_8)) {
                JsonObject reply = JsonParser.parseReader(in).getAsJsonObject();
                // Failure surfaces as an IllegalStateException carrying the service status, not
                // the SDK's ApiException.
                if (!reply.has("predictions")) throw new IllegalStateException(reply.get("status").getAsString());
                for (JsonElement element : reply.getAsJsonArray("predictions")) {
                    JsonObject prediction = element.getAsJsonObject(), text = prediction.getAsJsonObject("structured_formatting");
                    predictions.add(new AutocompletePrediction(prediction.get("place_id").getAsString(),
                            text.get("main_text").getAsString(), text.get("secondary_text").getAsString()));
                }
            }
            return new FindAutocompletePredictionsResponse(predictions);
        });
    }
}
