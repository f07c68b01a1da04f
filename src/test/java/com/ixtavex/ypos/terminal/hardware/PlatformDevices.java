package com.ixtavex.ypos.terminal.hardware;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.IBinder;

import java.io.IOException;
import java.util.Collections;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

import co.belvino.os.model.Intents;
import devices.bluetooth.MatePrinter;
import standin.BelvinoPaymentTerminal;
import standin.SmartSkyPosTerminal;

/** Puts device stand-ins where the app finds them on a terminal: bound platform services, a payment app, a paired printer. */
public final class PlatformDevices {
    private static final ComponentName MSPOS = new ComponentName("com.multisoft.drivers.fiscalcore", "com.multisoft.fiscalcore");

    private PlatformDevices() {
    }

    /** Binds the MSPOS register's service interface of that action to the device. */
    public static void plugInMsPos(String action, IBinder device) {
        Intent intent = new Intent(action).setPackage(MSPOS.getPackageName()).setComponent(MSPOS);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent, MSPOS, device);
    }

    /** Binds the SmartSkyPos service to the terminal. */
    public static void bindSmartSkyPos(SmartSkyPosTerminal terminal) {
        Intent service = new Intent("com.skytech.smartskypos.ISmartSkyPos").setPackage("com.skytech.smartskypos");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(service,
                new ComponentName("com.skytech.smartskypos", "com.skytech.smartskypos.Service"), terminal);
        // as on a device: unbinding tells no onServiceDisconnected (the pin pad binds anew for each operation)
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    /** Binds the Belvino OS business and session services to the terminal, and installs its payment app. */
    public static void bindBelvino(BelvinoPaymentTerminal terminal) {
        Application app = RuntimeEnvironment.getApplication();
        Intent service = Intents.getComponentIntent(Intents.COMPONENT_BELVINO_BUSINESS_SERVICE);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(service, service.getComponent(), terminal);
        Intent session = Intents.getComponentIntent(Intents.COMPONENT_BELVINO_SESSION_SERVICE);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(session, session.getComponent(), terminal.session);
        ResolveInfo paymentApp = new ResolveInfo();
        paymentApp.activityInfo = new ActivityInfo();
        paymentApp.activityInfo.packageName = Intents.BELVINO_OS_PACKAGE;
        paymentApp.activityInfo.name = "co.belvino.os.PaymentActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(BelvinoPaymentTerminal.ACTION), paymentApp);
    }

    /** A Mate printer paired with the phone at the address, Bluetooth on and allowed; it reads its serial link. */
    public static MatePrinter pairMate(String address) throws IOException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice paired = adapter.getRemoteDevice(address);
        shadowOf(paired).setName("Mate");
        shadowOf(adapter).setBondedDevices(Collections.singleton(paired));
        UUID serialPort = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
        return new MatePrinter(shadowOf(paired.createRfcommSocketToServiceRecord(serialPort)).getOutputStreamSink());
    }

    /** The app closes the Mate's link after each print: the next connect opens it anew, as a new socket would (Robolectric hands out one). */
    @Implements(BluetoothSocket.class)
    public static class ShadowReopenedSocket extends ShadowBluetoothSocket {
        @Implementation
        @Override
        protected void connect() {
        }
    }
}
