/*
 * Keeps a single static Bluetooth connection to the printer and exposes it as a one-shot Single.
 * connect checks the preconditions on subscription and then asks MateCommandWriter to connect to
 * the device found by the configured address. The outcome arrives later as handler messages, which
 * update the shared connected and connecting flags and succeed or fail the stored subscriber.
 * configure or handleRequestResult must supply settings before connect, otherwise the Single
 * fails; reset drops the connector so the next use builds a fresh one.
 */
package com.ixtavex.ypos.terminal.indiamtp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.ixtavex.ypos.terminal.common.RequestCodes;
import com.ixtavex.ypos.terminal.common.application.Application;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.core.errors.PosFail;
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable;
import com.ixtavex.ypos.terminal.core.errors.PosFailType;
import com.ixtavex.ypos.terminal.core.errors.PosLogicException;
import com.ixtavex.ypos.terminal.ui.base.BaseActivity;

import java.util.Locale;

import rx.functions.Func1;
import rx.Single;
import rx.SingleSubscriber;

public class MateSdk {
    private static boolean connected;
    private static boolean connecting;

    private static IndiaMateSettings settings;

    // Member object for the connector services
    private static MateCommandWriter connector;
    private static BluetoothDevice device;

    private static final Handler handler = new ConnectionHandler();
    /**
     * Subscriber of the current connect call; the handler signals it at most once and then clears
     * it.
     */
    private static SingleSubscriber<Object> pendingSubscriber;

    public static boolean isConnected() {
        return connected;
    }

    public static MateCommandWriter getConnector() {
        return connector;
    }

    public static Single<Object> connect() {
        // The flatMap delays connectPrinter until subscription, so the checks run on each
        // subscribe and their exceptions go to the subscriber's error path.
        return Single.just(Utilities.ignoreToken)
                .flatMap((Func1<Object, Single<? extends Object>>) token -> connectPrinter(token));
    }

    private static Single connectPrinter(Object token) {
        AppLogger.logDebug("IndiaMateBTHelper", "connect printer");
        Application app = Application.getInstance();
        // Rejects a new attempt only after the handler has reported STATE_CONNECTING.
        if (connecting) {
            throw new PosFailThrowable(PosFail.fromType(PosFailType.OPERATION_IN_PROGRESS));
        }
        initConnector(app);

        if (!connector.isAvailable()) {
            throw new PosFailThrowable(PosFail.fromType(PosFailType.BLUETOOTH_NOT_AVAILABLE));
        }
        if (!connector.isEnabled()) {
            // enable only starts switching Bluetooth on, so this attempt fails and a later connect
            // finds the adapter enabled.
            BluetoothAdapter.getDefaultAdapter().enable();
            throw new PosLogicException("Bluetooth is turning on");
        }
        if (!connector.isEnabled()) {
            throw new PosLogicException("Bluetooth should be turned on this moment");
        }

        if (settings == null) {
            throw new PosLogicException("No settings is set");
        }

        // The connection starts only when the returned Single is subscribed; its result comes
        // through ConnectionHandler.
        return Single.create((Single.OnSubscribe<Object>) subscriber -> startConnection(subscriber));
    }

    private static void startConnection(SingleSubscriber subscriber) {
        // The device is looked up again from settings here, replacing the one found in configure.
        device = connector.findDevice(settings.macAddress);
        connector.connectDevice(device);
        pendingSubscriber = subscriber;
    }

    private static void initConnector(Application app) {
        // One connector, sharing the static handler, is reused until reset clears it.
        if (connector == null) {
            connector = new MateCommandWriter(handler);
        }
    }

    public static void launchSettings() {
        final BaseActivity activity = Application.getInstance().getCurrentActivity();
        if (activity != null) {
            activity.startActivityForResult(new Intent(activity, IndiaMateSettingsActivity.class), RequestCodes.INDIA_MATE_SETTINGS);
        } else {
            AppLogger.logException(new PosLogicException("currentActivity is null"));
        }
    }

    public static void configure(IndiaMateSettings settings) {
        MateSdk.settings = settings;
        initConnector(null);
        // Remembers the settings and resolves the device now, creating the connector if needed.
        device = connector.findDevice(settings.macAddress);
    }

    public static void reset() {
        // Disconnect is tried only on an available connector, and any failure is only logged so
        // the fields below are still cleared.
        if (connector != null && connector.isAvailable()) {
            try {
                connector.disconnect();
            } catch (Exception e) {
                AppLogger.logException(e);
            }
        }
        connector = null;
        device = null;
        connected = false;
    }

    public static String describeState() {
        // With connected false, connecting true and no settings this yields "connected
        // false\nconnecting true\ndoNotKeepConn NULL"; otherwise the last value is
        // settings.loaded.
        String s = String.format(Locale.US, "connected %s\nconnecting %s\ndoNotKeepConn ",
                Boolean.toString(isConnected()),
                Boolean.toString(connecting)
        );
        IndiaMateSettings settings = MateSdk.settings;
        if (settings == null) {
            s += "NULL";
        } else {
            s += Boolean.toString(settings.loaded);
        }
        return s;
    }


    /**
     * Created during class initialisation with the no-argument Handler constructor, so it is tied
     * to the Looper of the thread that first loads MateSdk.
     */
    private static class ConnectionHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MateCommandWriter.MESSAGE_STATE_CHANGE:
                    switch (msg.arg1) {
                        case MateCommandWriter.STATE_CONNECTED:
                            connected = true;
                            connecting = false;
                            // Completes the waiting connect only once; a later STATE_CONNECTED
                            // with no pending subscriber just updates the flags.
                            if (pendingSubscriber != null) {
                                pendingSubscriber.onSuccess(Utilities.ignoreToken);
                                pendingSubscriber = null;
                            }
                            break;
                        case MateCommandWriter.STATE_CONNECTING:
                            connected = false;
                            connecting = true;
                            break;
                        case 1:
                        case MateCommandWriter.STATE_NONE:
                            connected = false;
                            connecting = false;
                            break;
                    }
                    break;
                case MateCommandWriter.MESSAGE_UNABLE_CONNECT:
                    connected = false;
                    // reset drops the connector, so the next connect builds a new one; if no
                    // connect is pending, only the state is cleared.
                    reset();
                    if (pendingSubscriber != null) {
                        PosFail posFail = PosFail.fromDeviceError("connect", "IndiaMateBTConnector.MESSAGE_UNABLE_CONNECT");
                        pendingSubscriber.onError(new PosFailThrowable(posFail));
                        pendingSubscriber = null;
                    }
                    break;
                case MateCommandWriter.MESSAGE_CONNECTION_LOST:
                    connected = false;
                    reset();
                    if (pendingSubscriber != null) {
                        PosFail posFail = PosFail.fromDeviceError("connect", "IndiaMateBTConnector.MESSAGE_CONNECTION_LOST");
                        pendingSubscriber.onError(new PosFailThrowable(posFail));
                        pendingSubscriber = null;
                    }
                    break;
            }
        }
    }

    /**
     * A result under INDIA_MATE_PRINTER: the stored settings, when complete, are applied again.
     */
    public static void handleRequestResult() {
        // Incomplete stored settings leave the current settings and device as they were.
        IndiaMateSettings stored = IndiaMateSettings.load();
        if (!stored.isIncomplete()) {
            configure(stored);
        }
    }

    /**
     * Null until configure has been called.
     */
    public static IndiaMateSettings getSettings() {
        return settings;
    }

}
