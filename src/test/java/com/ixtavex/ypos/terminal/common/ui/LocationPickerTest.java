/*
 * Checks the location picker end to end under Robolectric. The platform Geocoder is replaced by
 * the nested shadow, which answers each reverse lookup by querying a local geo server loaded from
 * a places file. The test starts that server and hands its address to the shadow through the
 * static url. It then opens the picker at a default point, waits for the label to show the place
 * name, taps the map's corner and waits for the label to switch to coordinates. The helpers tap
 * and waitFor send the touch and pump the main looper while other work finishes.
 */
package com.ixtavex.ypos.terminal.common.ui;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.activities.LocationPickerActivity;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

import geoserver.GeoServer;

/** The location picker: the picked place is named by the device's geocoder, and a tap on the map moves the pick. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationPickerTest.GeocoderOnGeoServer.class)
public class LocationPickerTest {
    /** The device's geocoder, whose backend (Google's reverse geocoding) is the map web-services stand-in. */
    @Implements(Geocoder.class)
    public static class GeocoderOnGeoServer {
        /**
         * Base address of the geo server, set by the test before the activity starts. It is static
         * because Robolectric creates the shadow instances itself, so the test cannot hand a value
         * to each one.
         */
        static String url;

        /**
         * Reports a geocoder as available, so code that checks Geocoder.isPresent() goes on to
         * make reverse lookups.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
            List<Address> found = new ArrayList<>();
            // The coordinates go into the query as Java prints doubles: 51.508 and -0.099 give
            // latlng=51.508,-0.099.
            URL geocode = new URL(url + "maps/api/geocode/json?key=device&latlng=" + latitude + "," + longitude);
            try (InputStreamReader in = new InputStreamReader(geocode.openStream(), StandardCharsets.UTF_8)) {
                for (JsonElement result : JsonParser.parseReader(in).getAsJsonObject().getAsJsonArray("results")) {
                    // The check runs before each add, so maxResults 0 returns an empty list and
                    // maxResults 1 keeps only the first result.
                    if (found.size() == maxResults) break;
                    Address address = new Address(Locale.getDefault());
                    for (JsonElement component : result.getAsJsonObject().getAsJsonArray("address_components")) {
                        String name = component.getAsJsonObject().get("long_name").getAsString();
                        // Only each component's first type is looked at. {"long_name":"River
                        // Walk","types":["route"]} sets the thoroughfare, and components of any
                        // other type leave the address unchanged.
                        String type = component.getAsJsonObject().getAsJsonArray("types").get(0).getAsString();
                        if (type.equals("route")) address.setThoroughfare(name);
                        if (type.equals("locality")) address.setLocality(name);
                        if (type.equals("country")) address.setCountryName(name);
                    }
                    // The result's own point, not the queried one, becomes the address's
                    // coordinates.
                    JsonObject location = result.getAsJsonObject().getAsJsonObject("geometry").getAsJsonObject("location");
                    address.setLatitude(location.get("lat").getAsDouble());
                    address.setLongitude(location.get("lng").getAsDouble());
                    found.add(address);
                }
            }
            return found;
        }
    }

    @Test
    public void pickIsNamedAndATapOnTheMapMovesIt() throws Exception {
        // The server answers from the places file and is stopped in the finally block, even when a
        // wait fails.
        GeoServer geo = new GeoServer(0, Paths.get("stubs/geoserver/places.json"));
        GeocoderOnGeoServer.url = geo.url();
        try {
            // The default location is passed as a JSON point, and the picker opens there.
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocationPickerActivity.class)
                    .putExtra("extra_default_location", "{\"latitude\":51.5080,\"longitude\":-0.0990}");
            LocationPickerActivity activity = Robolectric.buildActivity(LocationPickerActivity.class, intent).setup().get();
            TextView label = activity.findViewById(R.id.picked_location_label);
            // Waiting for the first name here means the later change in the label can only come
            // from the tap.
            waitFor(() -> "London, River Walk".contentEquals(label.getText()));
            // The map is the first child of its container.
            View map = ((ViewGroup) activity.findViewById(R.id.map_container)).getChildAt(0);
            tap(map, 0, 0); // the top left corner, a few kilometres from any place the geocoder knows
            String determining = activity.getString(R.string.determining_address);
            // While the new lookup runs, the label shows the "determining address" text, so both
            // that text and the old name are excluded. In the asserted form the default point
            // 51.5080, -0.0990 reads 51°30'29"N 0°5'56"W, and the pattern keeps the new pick
            // between 51°30' and 51°39' north.
            waitFor(() -> !"London, River Walk".contentEquals(label.getText()) && !determining.contentEquals(label.getText()));
            // no place near: the pick is named by its coordinates, north-west of the first
            assertTrue(label.getText().toString(), label.getText().toString().matches("51°3\\d'\\d+\"N 0°\\d+'\\d+\"W"));
        } finally {
            geo.stop();
        }
    }

    private static void tap(View view, float x, float y) {
        // A down and an up at the same point, 50 ms apart and sharing one down time, make a single
        // short touch.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // The condition is tested before any idling, so one that is already true returns at once;
        // otherwise the wait fails after 20 s.
        for (long end = System.currentTimeMillis() + 20_000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("not in 20 s");
            // Runs main-thread tasks due in the next 20 ms; the sleep then gives work on other
            // threads time to finish.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
    }
}
