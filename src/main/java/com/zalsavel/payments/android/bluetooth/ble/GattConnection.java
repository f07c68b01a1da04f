/*
 * Contract for one GATT connection, plus a Companion that opens one. Companion.invoke starts a
 * worker handler thread named after the peripheral. It builds a GattConnectionImpl given an
 * executor over a handler on that thread, and asks the device to connect with a
 * GattCallbackWrapper holding the same handler and the new connection. If connectGatt returns null
 * or any step throws, the thread is quit and the error is rethrown unchanged.
 */
package com.zalsavel.payments.android.bluetooth.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.zalsavel.android.commons.thread.MonitoredThreads;
import com.zalsavel.payments.android.bluetooth.ConnectionLock;
import com.zalsavel.payments.android.bluetooth.Service;

import java.io.IOException;
import java.util.List;

import kotlin.jvm.functions.Function4;

/**
 * Manage single gatt connection.
 */
public interface GattConnection {
    /**
     * Get device services.
     *
     * @return device services
     */
    List<Service> getServices();

    /**
     * Request reading value from characteristic.
     */
    void requestData(BluetoothGattCharacteristic characteristic);

    /**
     * Write data to characteristic.
     */
    void writeData(BluetoothGattCharacteristic characteristic, byte[] data, int offset);

    /**
     * Enable or disable notifications on characteristic.
     */
    void setNotificationsEnabled(BluetoothGattCharacteristic characteristic, boolean enabled);

    /**
     * Shut down the connection.
     */
    void shutdown();

    /**
     * Disable gatt object.
     */
    void disable();

    /**
     * Check if gatt is valid.
     *
     * @return is valid
     */
    boolean isValid();

    void addUsage();

    void releaseUsage();

    public static final GattConnection.Companion Companion = new Companion();

    public static final class Companion implements Function4<String, Context, BluetoothDevice, ConnectionLock, GattConnection> {


        @Override
        public final GattConnection invoke(String peripheralName, Context context, BluetoothDevice device, ConnectionLock bondingLock) {
            // Declared before the try so the catch can stop a thread that was already created.
            HandlerThread thread = null;
            try {
                thread = MonitoredThreads.Companion.handlerThread(peripheralName + "-gatt-worker");
                // The thread must be started first, because HandlerThread.getLooper() blocks until
                // the started thread has its looper.
                thread.start();
                Looper looper = thread.getLooper();
                Handler handler = new Handler(looper);
                GattConnectionImpl gattConnectionImpl = new GattConnectionImpl(device.getAddress(), new GattExecutorImpl(handler), bondingLock, new ServicesFactoryImpl());

                // autoConnect is false, so Android makes a direct connection attempt. A null
                // BluetoothGatt is treated as failure.
                if (device.connectGatt(context, false, (BluetoothGattCallback) (new GattCallbackWrapper(handler, gattConnectionImpl))) == null) {
                    throw new IOException("Can't open GATT connection");
                } else {
                    return gattConnectionImpl;
                }

            } catch (Throwable error) {
                if (thread != null) {
                    // Quits the worker looper so a failed open does not leave the thread running.
                    thread.quit();
                }
                throw sneakyRethrow(error);
            }
        }

        /**
         * Rethrows a checked exception without declaring it.
         */
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable thrown) throws T {
            // T is inferred as RuntimeException at the call site, so the IOException leaves
            // invoke() without a throws clause.
            throw (T) thrown;
        }

        private Companion() {
        }
    }
}
