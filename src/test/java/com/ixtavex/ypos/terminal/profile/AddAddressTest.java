/*
 * Runs the checkout screen's customer address dialog against a local geocoding stub. Shadows
 * report Google Play services as present so the map can load, and a shadow of Filter is also
 * applied. The test logs in, enables map address creation, opens the checkout for a new order with
 * a customer, opens the address list and its Add dialog, types a search, picks the single
 * suggestion, and checks the filled address and postcode. Two OK taps save the address, and the
 * server's list is polled until it holds that text with the stub's coordinates. The setting, the
 * system property and the stub are reset in finally.
 */
package com.ixtavex.ypos.terminal.profile;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.ListView;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.ixtavex.ypos.terminal.PosBackend;
import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.core.PosSession;
import com.ixtavex.ypos.terminal.core.api.TerminalApi;
import com.ixtavex.ypos.terminal.core.inventory.ApiCallback;
import com.ixtavex.ypos.terminal.core.models.Customer;
import com.ixtavex.ypos.terminal.core.models.CustomerAddress;
import com.ixtavex.ypos.terminal.common.util.JsonUtils;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.order.activities.OrderCheckoutActivity;
import com.ixtavex.ypos.terminal.order.fragments.OrderCheckoutFragment;
import com.ixtavex.ypos.terminal.selling.CheckoutTest;

import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import geoserver.GeoServer;

/** The customer's address dialog: the place searched for fills the address, marks the map and is saved. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AddAddressTest.PlayServicesPresent.class, AddAddressTest.FilterOnItsThread.class}, instrumentedPackages = "com.google.android.gms.common")
public class AddAddressTest {
    // Kept in a field so that end can tear the activity down after the test, even when the test
    // fails.
    private ActivityController<OrderCheckoutActivity> screen;

    @After
    public void end() {
        // screen is still null when the test failed before the activity was built.
        if (screen != null) screen.pause().stop().destroy();
    }

    /** The device has Google Play services (which the map needs). */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServicesPresent {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    /** Filters run on their own thread, as on a device (Robolectric's default runs them on the caller's). */
    @Implements(Filter.class)
    public static class FilterOnItsThread {
    }

    @Test
    public void searchedPlaceFillsTheAddressAndIsSaved() throws Exception {
        // The stub serves the places in the JSON file, and its url is handed to the app through
        // the google.maps.url system property.
        GeoServer geo = new GeoServer(0, Paths.get("stubs/geoserver/places.json"));
        System.setProperty("google.maps.url", geo.url());
        try {
            PosSession session = PosBackend.login("manager", "manager1");
            // Turned on before the screen is built, and off again in finally, so other tests see
            // the default.
            AppSettings.setGoogleMapAddressCreationEnabled(true);
            Order order = CheckoutTest.newOrder(session);
            order.customer = new Customer();
            order.customer.customerId = "customer-1";
            // The order travels to the activity as JSON in the EXTRA_ORDER extra.
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderCheckoutActivity.class)
                    .putExtra("EXTRA_ORDER", JsonUtils.toJson(order));
            screen = Robolectric.buildActivity(OrderCheckoutActivity.class, intent).setup();
            OrderCheckoutActivity activity = screen.get();
            OrderCheckoutFragment checkout = (OrderCheckoutFragment) activity.getCurrentFragment();
            checkout.showCustomerAddresses(); // a callback of the checkout that nothing calls yet
            waitFor(() -> activity.findViewById(R.id.add_button) != null);
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS); // the dialog opens at most once in 1.5 s of the device's uptime
            activity.findViewById(R.id.add_button).performClick();
            // The dialog may be added by a nested fragment, so fragment checks each host's child
            // managers before the activity's own.
            waitFor(() -> fragment(activity) != null && fragment(activity).getView() != null);
            View dialog = fragment(activity).getView();
            AutoCompleteTextView search = dialog.findViewById(R.id.profile_fullAddress);
            // The field gets focus before the text is set, so the filter's results can feed its
            // drop-down.
            search.requestFocus();
            search.setText("market road");
            // The filter answers asynchronously, and the stub is expected to give exactly one
            // suggestion for this text.
            waitFor(() -> search.getAdapter().getCount() == 1);
            search.showDropDown(); // shown by the filter only while the dialog's window has the focus
            ShadowLooper.idleMainLooper();
            ListView suggestions = suggestions(search);
            suggestions.performItemClick(suggestions.getChildAt(0), 0, 0); // the tap on the first suggestion
            TextView address = dialog.findViewById(R.id.address_address);
            waitFor(() -> address.getText().length() > 0);
            assertEquals("12 Market Road, London N7 9PL, United Kingdom", address.getText().toString());
            assertEquals("N7 9PL", ((TextView) dialog.findViewById(R.id.address_zip)).getText().toString());
            dialog.findViewById(R.id.ok_button).performClick(); // from the map to the fields
            ShadowLooper.idleMainLooper();
            dialog.findViewById(R.id.ok_button).performClick();
            TerminalApi api = session.getCoreModule().getService();
            CustomerAddress[] saved = new CustomerAddress[1];
            // The save is asynchronous, so the server's list is polled until an address with the
            // dialog's text appears.
            waitFor(() -> {
                for (CustomerAddress held : addresses(api)) if (address.getText().toString().equals(held.fullAddress)) saved[0] = held;
                return saved[0] != null;
            });
            // The coordinates must match the stub's place to within 1e-6 degrees.
            assertEquals(51.5462, saved[0].latitude, 1e-6);
            assertEquals(-0.1210, saved[0].longitude, 1e-6);
        } finally {
            AppSettings.setGoogleMapAddressCreationEnabled(false);
            System.clearProperty("google.maps.url");
            geo.stop();
        }
    }

    private static Fragment fragment(FragmentActivity activity) {
        for (Fragment host : activity.getSupportFragmentManager().getFragments()) {
            for (Fragment child : host.getChildFragmentManager().getFragments()) {
                // The child's own manager is the host's child manager, so the tag is looked up
                // where nested dialogs get added.
                Fragment dialog = child.getFragmentManager().findFragmentByTag("AddAddressFragment");
                if (dialog != null) return dialog;
            }
        }
        // Falls back to the activity's manager for a dialog added there directly; this is null
        // while the dialog is not shown yet.
        return activity.getSupportFragmentManager().findFragmentByTag("AddAddressFragment");
    }

    /** The drop-down list of the field's suggestions, in its popup window. */
    private static ListView suggestions(AutoCompleteTextView field) {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        // The drop-down is a popup with its own window root, so every root is searched.
        for (String name : windows.getViewRootNames()) {
            ListView list = find(windows.getRootView(name), field);
            if (list != null) return list;
        }
        throw new AssertionError("no suggestions shown");
    }

    private static ListView find(View view, AutoCompleteTextView field) {
        // The list is recognised by sharing the field's adapter, not by an id.
        if (view instanceof ListView && ((ListView) view).getAdapter() == field.getAdapter()) return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = find(((ViewGroup) view).getChildAt(i), field);
            if (list != null) return list;
        }
        return null;
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Each failed pass advances the looper's clock by 20 ms, so delayed posts also come due
        // while the test waits.
        for (long end = System.currentTimeMillis() + 20_000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("not in 20 s");
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
    }

    private static List<CustomerAddress> addresses(TerminalApi api) {
        try {
            // Checked exceptions are wrapped in AssertionError, so the call fits inside a
            // BooleanSupplier.
            return PosBackend.await(ApiCallback.observe(() -> api.getCustomerAddresses("customer-1"))).value;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
