/*
 * Holds timing, buffer-size and connection-state constants for classic characteristics, plus their
 * log. The log is built by CharacteristicLogProvider on first access and then reused.
 */
package com.zalsavel.payments.android.bluetooth.classic;

import com.zalsavel.android.commons.util.Log;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class CharacteristicKt {
    private static final long SCANNER_AWAIT_TIMEOUT_SEC = 1L;
    private static final long LINK_DOWN_AWAIT_TIME_SEC = 10L;
    private static final int BUFFER_SIZE = 64;
    private static final int CONNECTION_STATE_CONNECTING = 0;
    private static final int CONNECTION_STATE_CONNECTED = 1;
    private static final int CONNECTION_STATE_CLOSED = 2;

    /**
     * Created on the first getValue call; every later call returns the same Log.
     */
    private static final Lazy<Log> bluetoothClassicCharacteristic = LazyKt.lazy(CharacteristicLogProvider.INSTANCE);

    /**
     * The companion argument is not read.
     */
    public static final Log getBluetoothClassicCharacteristic(Log.Companion companion) {
        return bluetoothClassicCharacteristic.getValue();
    }
}
