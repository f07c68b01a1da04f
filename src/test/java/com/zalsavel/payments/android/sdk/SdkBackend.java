package com.zalsavel.payments.android.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.location.LocationManager;
import android.os.Looper;

import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.zalsavel.payments.android.PaymentsBackend;
import com.zalsavel.payments.android.bluetooth.Peripheral;
import com.zalsavel.payments.android.readers.InMemoryAndroidKeyStore;
import com.zalsavel.payments.android.readers.core.CardReaderInfo;
import com.zalsavel.payments.android.readers.core.Reader;
import com.zalsavel.payments.android.readers.core.ReaderState;
import com.zalsavel.payments.android.readers.manager.CardReaderStateObserver;
import com.zalsavel.payments.android.readers.manager.ReadersManager;
import com.zalsavel.payments.android.readers.storage.Storage;
import com.zalsavel.payments.android.ui.SdkLifecycle;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import paymentsserver.PaymentsServer;
import paymentsserver.ReadersHandler;

/** The SDK set up on the logged-in merchant of the payments server stand-in, as the app sets it up. */
public final class SdkBackend {
    public final PaymentsBackend backend;
    private final SdkLifecycle lifecycle = new SdkLifecycle(ZalsaVelSDK.INSTANCE);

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
        startProcess();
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
        // Started as the app starts it: when its process comes to the front (the manifest's
        // lifecycle-process provider), and the first screen does.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(lifecycle);
        shadowOf(Looper.getMainLooper()).idle();
        // The app's screens come a moment later, once the SDK has loaded the merchant's readers.
        AtomicBoolean loaded = new AtomicBoolean();
        readersManager().getState().addObserver(state ->
                loaded.compareAndSet(false, state instanceof ReadersManager.State.Empty || state instanceof ReadersManager.State.HasReaders));
        PaymentsBackend.await(() -> loaded.get() ? true : null);
    }

    /**
     * As a device starts the app's process: each content provider the manifest declares is created
     * (Robolectric creates none).
     */
    public static void startProcess() throws Exception {
        // A new process: lifecycle-process watches the new application's screens and counts them
        // afresh (its state is static, and Robolectric runs the tests in one process).
        Field dispatcher = Class.forName("androidx.lifecycle.LifecycleDispatcher").getDeclaredField("sInitialized");
        dispatcher.setAccessible(true);
        ((AtomicBoolean) dispatcher.get(null)).set(false);
        ProcessLifecycleOwner owner = (ProcessLifecycleOwner) ProcessLifecycleOwner.get();
        for (String name : new String[]{"mStartedCounter", "mResumedCounter", "mPauseSent", "mStopSent", "mRegistry"}) {
            Field field = ProcessLifecycleOwner.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(owner, name.startsWith("mRegistry") ? new LifecycleRegistry(owner) : name.endsWith("Sent") ? (Object) true : (Object) 0);
        }
        Application app = RuntimeEnvironment.getApplication();
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class), provider.authority);
        }
    }

    /** The back-end's reader configuration calls, configuring readers with the named command blocks. */
    public static ReadersHandler mountReaders(PaymentsServer server, Map<String, List<String>> blocks) {
        ReadersHandler readers = new ReadersHandler(server.oauth);
        readers.setNamedBlocks(blocks);
        server.add("/cardpayment/datecs/config", readers);
        server.add("/cardpayment/miura/config", readers);
        return readers;
    }

    /** The SDK's readers manager (a private field of the SDK). */
    private static ReadersManager readersManager() throws ReflectiveOperationException {
        Field readersManager = ZalsaVelSDKImpl.class.getDeclaredField("readersManager");
        readersManager.setAccessible(true);
        return (ReadersManager) readersManager.get(ZalsaVelSDKKt.delegate);
    }

    /**
     * Stops the SDK as the app does once it has stayed in the background, and waits until its
     * readers are disconnected: none of them, nor a call of theirs, runs on into the next test. A
     * reader stopped before it began to connect (Initial) stays Disconnecting: it has no link to close.
     */
    public void stop() throws Exception {
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(lifecycle);
        AtomicReference<ReadersManager.State> manager = new AtomicReference<>();
        Map<Reader, AtomicReference<ReaderState>> readers = new ConcurrentHashMap<>();
        Set<Reader> linked = ConcurrentHashMap.newKeySet();
        readersManager().getState().addObserver(state -> {
            manager.set(state);
            if (!(state instanceof ReadersManager.State.HasReaders)) return;
            for (CardReaderStateObserver reader : ((ReadersManager.State.HasReaders) state).getObservers().values()) {
                readers.computeIfAbsent(reader.getReader(), r -> {
                    AtomicReference<ReaderState> current = new AtomicReference<>();
                    r.getState().addObserver(readerState -> {
                        current.set(readerState);
                        if (!(readerState instanceof ReaderState.Initial || readerState instanceof ReaderState.Disconnecting)) linked.add(r);
                    });
                    return current;
                });
            }
        });
        ZalsaVelSDK.INSTANCE.stop();
        PaymentsBackend.await(() -> !(manager.get() instanceof ReadersManager.State.Paused || manager.get() instanceof ReadersManager.State.Initial)
                || readers.entrySet().stream().anyMatch(reader -> !(reader.getValue().get() instanceof ReaderState.Disconnected
                        || reader.getValue().get() instanceof ReaderState.Disconnecting && !linked.contains(reader.getKey()))) ? null : true);
        ZalsaVelSDKKt.delegate = null;
        backend.stop();
    }
}
