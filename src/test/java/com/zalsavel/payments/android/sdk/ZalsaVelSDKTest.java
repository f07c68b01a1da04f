/*
 * Checks that the SDK, once initialised with the test back-end's app and auth, exposes its
 * transactions and refunds managers, and that SdkLifecycle starts it on onStart and stops it about
 * a minute after onStop. Whether the SDK runs is read from the app's registered receivers. Each
 * test gets a fresh PaymentsBackend and an in-memory key store, and teardown clears the SDK's
 * static delegate and stops the back-end.
 */
package com.zalsavel.payments.android.sdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.LocationManager;
import android.os.Looper;

import com.zalsavel.payments.android.PaymentsBackend;
import com.zalsavel.payments.android.readers.InMemoryAndroidKeyStore;
import com.zalsavel.payments.android.ui.SdkLifecycle;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZalsaVelSDKTest {
    private PaymentsBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = new PaymentsBackend();
        InMemoryAndroidKeyStore.install();
    }

    @After
    public void tearDown() {
        // The delegate is a static field, so it outlives the test unless it is cleared here.
        ZalsaVelSDKKt.delegate = null;
        backend.stop();
    }

    /** Whether the SDK runs: its location watch is registered only then. */
    private boolean running() {
        // The SDK runs exactly when some receiver listens for location mode changes.
        return shadowOf(backend.app).getRegisteredReceivers().stream()
                .anyMatch(r -> r.getIntentFilter().hasAction(LocationManager.MODE_CHANGED_ACTION));
    }

    /** Set up for the merchant app, the SDK runs while the app is in front and stops a minute after it left. */
    @Test
    public void sdkIsSetUpAndFollowsTheAppsLifecycle() throws Exception {
        ZalsaVelSDK.INSTANCE.init(backend.app, backend.auth, false);
        assertNotNull(ZalsaVelSDK.INSTANCE.getTransactionsManager());
        assertNotNull(ZalsaVelSDK.INSTANCE.getRefundsManager());
        SdkLifecycle lifecycle = new SdkLifecycle(ZalsaVelSDK.INSTANCE);

        lifecycle.onStart(null);
        // await polls until the lambda gives a non-null value, so this waits for the receiver to
        // appear.
        PaymentsBackend.await(() -> running() ? true : null);
        lifecycle.onStop(null);
        // 59 s of main-looper time pass, just short of the minute the SDK waits after onStop
        // before it stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        // The pause lets any work that the idling handed to other threads finish before the check.
        Thread.sleep(200);
        assertTrue(running());
        // Two more seconds bring the total to 61 s past onStop, beyond the minute, so the SDK
        // stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        PaymentsBackend.await(() -> running() ? null : true);
        assertFalse(running());
    }
}
