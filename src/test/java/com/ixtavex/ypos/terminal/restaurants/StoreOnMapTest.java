/*
 * Signs in, loads the session terminal's store from the backend, copies its name, address and type
 * into a StoreInfo and hands that to the store-on-map screen as JSON under the key store. The test
 * then reads the map fragment's private storeMarkers map through reflection and checks the first
 * marker's title and position. It also checks that the map container has been laid out with a
 * height above zero.
 */
package com.ixtavex.ypos.terminal.restaurants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.android.gms.maps.model.Marker;
import com.ixtavex.ypos.terminal.PosBackend;
import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.network.json.GsonProvider;
import com.ixtavex.ypos.terminal.core.PosSession;
import com.ixtavex.ypos.terminal.core.models.Store;
import com.ixtavex.ypos.terminal.restaurants.map.RestaurantsMapFragment;
import com.ixtavex.ypos.terminal.store.activities.StoreOnMapActivity;
import com.ixtavex.ypos.terminal.store.model.StoreInfo;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The store on a map: the store handed to the screen is its marker, under its name. */
@RunWith(RobolectricTestRunner.class)
public class StoreOnMapTest {

    @Test
    @SuppressWarnings("unchecked")
    public void storeIsMarkedAtItsAddress() throws Exception {
        PosSession session = PosBackend.login("manager", "manager1");
        // await blocks until the store of the terminal's storeId is delivered; the second argument
        // is passed as false.
        Store store = PosBackend.await(session.getCoreModule().getStore(session.getCredentials().terminalInfo.storeId, false));
        // Only name, address and type are filled in; no coordinates are set on the StoreInfo the
        // screen receives.
        StoreInfo info = new StoreInfo();
        info.name = store.name;
        info.address = store.address;
        info.type = store.type;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StoreOnMapActivity.class)
                .putExtra("store", GsonProvider.getGson().toJson(info));
        StoreOnMapActivity activity = Robolectric.buildActivity(StoreOnMapActivity.class, intent).setup().get();
        // Idles the main looper while moving its clock forward one second, so tasks posted with a
        // delay up to then also run before the checks.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("Corner Cafe", activity.getTitle().toString());
        // storeMarkers is private and read by reflection; a renamed or removed field makes
        // getDeclaredField throw NoSuchFieldException here.
        Field markers = RestaurantsMapFragment.class.getDeclaredField("storeMarkers");
        markers.setAccessible(true);
        // Assumes the map fragment is the first fragment the activity's fragment manager holds.
        RestaurantsMapFragment map = (RestaurantsMapFragment) activity.getSupportFragmentManager().getFragments().get(0);
        // Takes the first key of the marker map; with more than one marker, the one checked
        // depends on the map's iteration order.
        Marker marker = ((Map<Marker, StoreInfo>) markers.get(map)).keySet().iterator().next();
        assertEquals("Corner Cafe", marker.getTitle());
        assertTrue(activity.findViewById(R.id.mapContainer).getHeight() > 0);
        // Latitude and longitude must match the expected values to within 1e-9.
        assertEquals(51.5155, marker.getPosition().latitude, 1e-9);
        assertEquals(-0.1419, marker.getPosition().longitude, 1e-9);
    }
}
