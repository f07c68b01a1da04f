/*
 * Combines streaming and writing for a classic characteristic and adds a link-state callback,
 * which ClassicServiceImpl forwards to its characteristic.
 */
package com.zalsavel.payments.android.bluetooth.classic;

import com.zalsavel.payments.android.bluetooth.StreamableCharacteristic;
import com.zalsavel.payments.android.bluetooth.WritableCharacteristic;

public interface ClassicCharacteristic extends StreamableCharacteristic, WritableCharacteristic {

    void onLinkStateChanged(int state);
}
