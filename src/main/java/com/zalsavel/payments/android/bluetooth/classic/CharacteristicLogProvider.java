/*
 * Supplies the classic characteristic log as a child named "ClassicCharacteristic" of the
 * Bluetooth log. Its single INSTANCE is the lazy initializer in CharacteristicKt.
 */
package com.zalsavel.payments.android.bluetooth.classic;

import com.zalsavel.android.commons.util.Log;
import com.zalsavel.payments.android.bluetooth.BluetoothKt;

import kotlin.jvm.functions.Function0;

final class CharacteristicLogProvider implements Function0<Log> {
    public static final CharacteristicLogProvider INSTANCE = new CharacteristicLogProvider();

    CharacteristicLogProvider() {}

    @Override
    public Log invoke() {
        return BluetoothKt.getBluetooth(Log.Companion).get("ClassicCharacteristic");
    }
}
