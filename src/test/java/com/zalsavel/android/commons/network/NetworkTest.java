/*
 * Checks that the observable state of Network follows the platform's connectivity callbacks. A
 * Wi-Fi network becoming available gives Connected with the Unlimited type, and losing that
 * network gives Disconnected. The client factory and the service URL lambdas both return null,
 * because only the state is checked here.
 */
package com.zalsavel.android.commons.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.zalsavel.android.commons.util.Platform;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    @Test
    public void followsTheConnectionFromWifiToNone() {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        Network network = Network.Companion.create(app, (url, headers, scope) -> null, service -> null,
                Platform.Companion.getVersion());
        AtomicReference<Network.State> state = new AtomicReference<>();
        // The observer stores each emitted state, so every assertion reads the latest one.
        network.getState().addObserver(state::set);

        android.net.Network wifi = manager.getActiveNetwork();
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // Wi-Fi capabilities are attached to the active network before any callback fires, so the
        // Connected state is expected to carry the Unlimited type.
        shadowOf(manager).setNetworkCapabilities(wifi, capabilities);
        // No real connection change happens, so each callback registered with the shadow manager
        // is called by hand.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) callback.onAvailable(wifi);
        // Idling the main looper runs any work the callbacks posted there before the state is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(state.get() instanceof Network.State.Connected);
        assertEquals(Network.Type.Unlimited, ((Network.State.Connected) state.get()).getType());

        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) callback.onLost(wifi);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(Network.State.Disconnected.INSTANCE, state.get());
    }
}
