/*
 * Supplies the Bluetooth logger for BluetoothKt's lazy delegate: invoke fetches the Log tagged
 * "Bluetooth", and INSTANCE is the zero-argument function passed to lazy.
 */
package com.zalsavel.payments.android.bluetooth;

import com.zalsavel.android.commons.util.Log;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class BluetoothLogProvider extends Lambda implements Function0 {
    public static final BluetoothLogProvider INSTANCE = new BluetoothLogProvider();

    @Override
    public final Log invoke() {
        return Log.Companion.get("Bluetooth");
    }

    BluetoothLogProvider() {
        super(0);
    }
}
