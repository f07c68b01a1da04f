/*
 * One-argument Kotlin function that captures context, device and lock. Invoking it with a
 * peripheral name opens a new GATT connection through GattConnection.Companion, and each call
 * opens a separate connection.
 */
package com.zalsavel.payments.android.bluetooth.ble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.zalsavel.payments.android.bluetooth.ConnectionLock;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class GattConnectionCreator extends Lambda implements Function1 {
    final Context context;
    final BluetoothDevice device;
    final ConnectionLock lock;


    public final GattConnection createConnection(final String peripheralName) {
        return GattConnection.Companion.invoke(peripheralName, GattConnectionCreator.this.context, GattConnectionCreator.this.device, GattConnectionCreator.this.lock);
    }

    @Override
    public Object invoke(Object peripheralName) {
        // A non-String argument fails here with ClassCastException.
        return createConnection((String) peripheralName);
    }

    GattConnectionCreator(Context context, BluetoothDevice device, ConnectionLock lock) {
        // Arity 1, matching Function1.
        super(1);
        this.context = context;
        this.device = device;
        this.lock = lock;
    }
}
