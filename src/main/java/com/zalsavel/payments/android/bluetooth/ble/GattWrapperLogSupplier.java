/*
 * Supplies the "GattWrapper" child of the Bluetooth log. GattKt uses it as the one-time
 * initializer for its BluetoothGattWrapper logger.
 */
package com.zalsavel.payments.android.bluetooth.ble;

import com.zalsavel.android.commons.util.Log;
import com.zalsavel.payments.android.bluetooth.BluetoothKt;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class GattWrapperLogSupplier extends Lambda implements Function0 {
    public static final GattWrapperLogSupplier INSTANCE = new GattWrapperLogSupplier();

    GattWrapperLogSupplier() {
        super(0);
    }

    public final Log getGattWrapperLog() {
        return BluetoothKt.getBluetooth(Log.Companion).get("GattWrapper");
    }

    @Override
    public Object invoke() {
        return getGattWrapperLog();
    }
}
