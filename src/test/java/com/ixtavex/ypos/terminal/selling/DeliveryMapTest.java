/*
 * Logs in as a manager, opens the delivery board's map, and checks two things: the map container
 * turns fully opaque once the map is ready, and touching an order's marker selects that order.
 * openMap taps the Map tab and polls the looper until the ActiveOrdersMapFragment is attached and
 * the container's alpha reaches 1. The tests then either dispatch a touch on the Google map
 * surface or reload through the store filter and watch the alpha fall and rise again.
 */
package com.ixtavex.ypos.terminal.selling;

import static com.ixtavex.ypos.terminal.PosBackend.await;
import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.SupportMapFragment;
import com.ixtavex.ypos.terminal.PosBackend;
import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.core.PosSession;
import com.ixtavex.ypos.terminal.core.inventory.ApiCallback;
import com.ixtavex.ypos.terminal.core.models.AddToDeliveryRequest;
import com.ixtavex.ypos.terminal.core.models.CustomerAddress;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.core.models.OrderStatus;
import com.ixtavex.ypos.terminal.main.activities.MainActivity;
import com.ixtavex.ypos.terminal.order.fragments.ActiveOrdersMapFragment;
import com.ixtavex.ypos.terminal.profile.AddAddressTest;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The delivery map: the board's map button shows the delivery orders as markers over the zones; a marker opens its order's menu. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AddAddressTest.PlayServicesPresent.class, instrumentedPackages = "com.google.android.gms.common")
public class DeliveryMapTest {

    @Test
    public void tappedMarkerOpensItsOrdersMenu() throws Exception {
        PosSession session = PosBackend.login("manager", "manager1");
        Order order = DeliveryTest.deliveryOrder(session, OrderStatus.PREPARED);
        // the customer lives in the middle of the only delivery zone, where the map's camera centres
        CustomerAddress address = new CustomerAddress();
        address.addressId = UUID.randomUUID().toString();
        address.customerId = "customer-1";
        address.fullAddress = "5 Map Street, London";
        address.latitude = 51.52;
        address.longitude = -0.15;
        // The address is saved on the server before the order is put on delivery with it and
        // zone-1. The board therefore loads the order already placed at those coordinates.
        await(ApiCallback.observe(() -> session.getCoreModule().getService().addCustomerAddress(address)));
        await(session.getTerminalModule().addToDelivery(new AddToDeliveryRequest(order.orderId, address.addressId, null, null, "zone-1")));
        MainActivity activity = DeliveryTest.openDeliveryBoard();
        ActiveOrdersMapFragment map = openMap(activity);
        assertEquals(1f, activity.findViewById(R.id.mapContainer).getAlpha(), 0f); // shown once the camera is on the zones
        // The SupportMapFragment is the map fragment's first child; its view is the surface the
        // touch goes to.
        View surface = ((SupportMapFragment) map.getChildFragmentManager().getFragments().get(0)).getView();
        long now = SystemClock.uptimeMillis();
        // A lone ACTION_UP at the surface's centre stands for the tap; the marker lies there
        // because of the address chosen above.
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, surface.getWidth() / 2f, surface.getHeight() / 2f, 0));
        assertEquals(order.orderId, map.getSelectedOrderId());
        // The order's menu is confirmed by finding its assign-driver row in a shown dialog and
        // tapping it.
        OrderMakerTest.tapRow(activity.getString(R.string.assign_driver_short));
    }

    /** A reload of the map (the store filter's OK) hides it while the orders load, then shows it again once its camera is on the zones. */
    @Test
    public void reloadedMapShowsAgain() throws Exception {
        PosBackend.login("manager", "manager1");
        MainActivity activity = DeliveryTest.openDeliveryBoard();
        ActiveOrdersMapFragment map = openMap(activity);
        // The store filter is given a copy of the stores it already holds, so the shown orders
        // stay the same and only the reload is exercised.
        map.updateSelectedStores(new java.util.HashSet<>(map.getOrdersFilter().storeIds));
        View container = activity.findViewById(R.id.mapContainer);
        // First waits up to 20 s for the alpha to drop below 1, the map hidden while loading. The
        // second loop then waits, also up to 20 s, for it to return to 1.
        for (long end = System.currentTimeMillis() + 20_000; container.getAlpha() == 1 && System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        for (long end = System.currentTimeMillis() + 20_000; container.getAlpha() < 1 && System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        assertEquals(1f, container.getAlpha(), 0f);
    }

    /** The delivery board's Map tab, awaited until the map shows (its camera on the zones). */
    private static ActiveOrdersMapFragment openMap(MainActivity activity) throws InterruptedException {
        activity.findViewById(R.id.delivery_map).performClick();
        // A one-element array holds the last map fragment seen; it stays null, and null is
        // returned, if none attaches within 20 s.
        ActiveOrdersMapFragment[] map = new ActiveOrdersMapFragment[1];
        // Each pass advances the main looper 20 ms, sleeps 20 ms of real time and rescans the
        // attached fragments. It stops once a map fragment is found and its container is opaque.
        for (long end = System.currentTimeMillis() + 20_000; (map[0] == null || activity.findViewById(R.id.mapContainer).getAlpha() < 1)
                && System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            for (Fragment shown : activity.getSupportFragmentManager().getFragments())
                if (shown instanceof ActiveOrdersMapFragment) map[0] = (ActiveOrdersMapFragment) shown;
        }
        return map[0];
    }
}
