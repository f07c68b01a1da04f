/*
 * Holds a Bluetooth service, address, name and color, and builds a V2 reader from them only when
 * it is invoked as a Kotlin zero-argument function. Each invoke() call looks up a new low-energy
 * peripheral for the stored address and wraps it, with the name and color, in a new reader object.
 */
package com.zalsavel.payments.android.readers.pairing;

import android.bluetooth.BluetoothDevice;

import com.zalsavel.payments.android.bluetooth.Bluetooth;
import com.zalsavel.payments.android.readers.core.ReaderColor;
import com.zalsavel.payments.android.readers.vendors.datecs.DatecsReaderV2;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class DatecsV2ReaderFactory extends Lambda implements Function0 {
    final Bluetooth bluetooth;
    final String address;
    final String name;
    final ReaderColor color;

    @Override
    public Object invoke() {
        return createDatecsV2Reader();
    }

    public final DatecsReaderV2 createDatecsV2Reader() {
        return new DatecsReaderV2(
                bluetooth.peripheral(address, BluetoothDevice.DEVICE_TYPE_LE),
                name,
                color);
    }

    DatecsV2ReaderFactory(Bluetooth bluetooth, String address, String name, ReaderColor color) {
        // The arity of zero passed to Lambda matches the Function0 interface that this class
        // implements.
        super(0);
        this.bluetooth = bluetooth;
        this.address = address;
        this.name = name;
        this.color = color;
    }
}
