/*
 * BLE-specific Peripheral whose Companion builds the GattPeripheral implementation. The Context
 * overload wires a GattConnectionCreator for the device and the shared Bluetooth events loop. It
 * then delegates to the full overload, which lets callers supply any connection factory and loop.
 */
package com.zalsavel.payments.android.bluetooth.ble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.zalsavel.android.commons.thread.EventsLoop;
import com.zalsavel.payments.android.bluetooth.Bluetooth;
import com.zalsavel.payments.android.bluetooth.BluetoothScannerHelper;
import com.zalsavel.payments.android.bluetooth.ConnectionLock;
import com.zalsavel.payments.android.bluetooth.Peripheral;

import kotlin.jvm.functions.Function1;

public interface BlePeripheral extends Peripheral {

    public static final Companion Companion = BlePeripheral.Companion.INSTANCE;

    public static final class Companion {
        public static final Companion INSTANCE = new Companion();

        public final BlePeripheral create(Context context, Bluetooth bluetooth, BluetoothScannerHelper scannerHelper, ConnectionLock bondingLock, BluetoothDevice device) {
            // The same bondingLock goes both to the connection creator and to the peripheral.
            return create(bluetooth, scannerHelper, bondingLock, device, new GattConnectionCreator(context, device, bondingLock), Bluetooth.Companion.getEventsLoop());
        }

        /**
         * connectionCreator maps a peripheral name to a new GattConnection, as
         * GattConnectionCreator does.
         */
        public final BlePeripheral create(Bluetooth bluetooth, BluetoothScannerHelper scannerHelper, ConnectionLock bondingLock, BluetoothDevice device, Function1<? super String, ? extends GattConnection> connectionCreator, EventsLoop loop) {
            return (BlePeripheral) (new GattPeripheral(bluetooth, loop, device, scannerHelper, bondingLock, connectionCreator));
        }

        private Companion() {
        }

    }
}
