package com.zalsavel.payments.android.bluetooth.ble;

import com.zalsavel.payments.android.bluetooth.Service;

import java.io.Closeable;
import java.util.UUID;

/**
 * BLE specific extensions to {@link Service}.
 */
public interface BleService extends Service, Closeable {

    /**
     * Called when gatt returned data on characteristic.
     */
    void deliverValue(UUID characteristic, byte[] data);

    /**
     * Called when characteristic write finished.
     */
    void deliverWriteFinished(UUID characteristic);

    /**
     * Called on characteristic error.
     */
    void deliverError(UUID characteristic, Throwable exception);

}
