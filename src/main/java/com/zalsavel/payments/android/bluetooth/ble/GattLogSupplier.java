/*
 * Supplies the lazily built "Gatt" child of the Bluetooth log, used as the initializer for the
 * BluetoothGatt logger in GattKt.
 */
package com.zalsavel.payments.android.bluetooth.ble;

import com.zalsavel.android.commons.util.Log;
import com.zalsavel.payments.android.bluetooth.BluetoothKt;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class GattLogSupplier extends Lambda implements Function0 {
    public static final GattLogSupplier INSTANCE = new GattLogSupplier();

    GattLogSupplier() {
        super(0);
    }

    public final Log getGattLog() {
        return BluetoothKt.getBluetooth(Log.Companion).get("Gatt");
    }

    @Override
    public Object invoke() {
        return getGattLog();
    }
}
