/*
 * Characteristic that can be handed incoming values, write-completion notices and errors from
 * outside.
 */
package com.zalsavel.payments.android.bluetooth.ble;

import com.zalsavel.payments.android.bluetooth.Characteristic;

public interface BleCharacteristic extends Characteristic {

    void deliverValue(byte[] data);

    void deliverWriteFinished();

    void deliverError(Throwable exception);

}
