package com.zalsavel.payments.android.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.location.LocationManager;

import com.zalsavel.payments.android.PaymentsBackend;
import com.zalsavel.payments.android.bluetooth.Peripheral;
import com.zalsavel.payments.android.readers.InMemoryAndroidKeyStore;
import com.zalsavel.payments.android.readers.core.CardReaderInfo;
import com.zalsavel.payments.android.readers.storage.Storage;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.robolectric.shadows.ShadowSystemClock;

import paymentsserver.PaymentsServer;
import paymentsserver.ReadersHandler;

/** The SDK set up on the logged-in merchant of the payments server stand-in, as the app sets it up. */
public final class SdkBackend {
    public final PaymentsBackend backend;

    public SdkBackend() throws Exception {
        this(null, null, null);
    }

    /**
     * With a reader the merchant paired earlier (bonded to the phone and saved by the SDK); the
     * back-end configures it with the named command blocks.
     */
    public SdkBackend(Peripheral reader, CardReaderInfo paired, Map<String, List<String>> blocks) throws Exception {
        this(reader, paired, blocks, backend -> { });
    }

    /** The same, with the merchant's account set up on the back-end before the SDK starts. */
    public SdkBackend(Peripheral reader, CardReaderInfo paired, Map<String, List<String>> blocks, Consumer<PaymentsBackend> merchant) throws Exception {
        backend = new PaymentsBackend();
        merchant.accept(backend);
        if (reader != null) {
            mountReaders(backend.server, blocks);
            ShadowReaderDevice.add(reader);
            Storage.Companion.create(backend.app, backend.auth.getClientInfo().getUniqueDeviceId()).getReaders().replace(reader.getAddress(), paired);
            // The phone has been on for a while (the SDK waits 10 s after boot before it opens a link).
            ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
            shadowOf(backend.app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        }
        InMemoryAndroidKeyStore.install();
        shadowOf(backend.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(backend.app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        BluetoothAdapter.getDefaultAdapter().enable();
        // Set up anew on this merchant, even where the app's pin pad set it up on loading.
        ZalsaVelSDKKt.delegate = null;
        ZalsaVelSDK.INSTANCE.init(backend.app, backend.auth, false);
        // As the app's process comes to the front.
        ZalsaVelSDK.INSTANCE.start();
    }

    /** The back-end's reader configuration calls, configuring readers with the named command blocks. */
    public static ReadersHandler mountReaders(PaymentsServer server, Map<String, List<String>> blocks) {
        ReadersHandler readers = new ReadersHandler(server.oauth);
        readers.setNamedBlocks(blocks);
        server.add("/cardpayment/datecs/config", readers);
        server.add("/cardpayment/miura/config", readers);
        return readers;
    }

    public void stop() {
        ZalsaVelSDKKt.delegate = null;
        backend.stop();
    }
}
