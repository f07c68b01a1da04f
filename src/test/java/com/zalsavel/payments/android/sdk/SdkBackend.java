package com.zalsavel.payments.android.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.location.LocationManager;

import com.zalsavel.payments.android.PaymentsBackend;
import com.zalsavel.payments.android.readers.InMemoryAndroidKeyStore;

/** The SDK set up on the logged-in merchant of the payments server stand-in, as the app sets it up. */
public final class SdkBackend {
    public final PaymentsBackend backend;

    public SdkBackend() throws Exception {
        backend = new PaymentsBackend();
        InMemoryAndroidKeyStore.install();
        shadowOf(backend.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(backend.app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        BluetoothAdapter.getDefaultAdapter().enable();
        ZalsaVelSDK.INSTANCE.init(backend.app, backend.auth, false);
        // As the app's process comes to the front.
        ZalsaVelSDK.INSTANCE.start();
    }

    public void stop() {
        ZalsaVelSDKKt.delegate = null;
        backend.stop();
    }
}
