/*
 * Builds the Reader for a card reader according to its model. Datecs Touch V1 readers come from
 * the given manager. Datecs V1, Datecs V2 and both Miura models are built around a Bluetooth
 * peripheral at the given address, with the reader's name. The companion parameter only lets this
 * be called as a factory on Reader.Companion.
 */
package com.zalsavel.payments.android.readers;

import android.bluetooth.BluetoothDevice;

import com.zalsavel.payments.android.bluetooth.Bluetooth;
import com.zalsavel.payments.android.readers.core.CardReaderInfo;
import com.zalsavel.payments.android.readers.core.Reader;
import com.zalsavel.payments.android.readers.core.ReaderModel;
import com.zalsavel.payments.android.readers.vendors.datecs.DatecsReaderV1;
import com.zalsavel.payments.android.readers.vendors.datecs.DatecsReaderV2;
import com.zalsavel.payments.android.readers.vendors.datecs.touchv1.DatecsReaderTouchV1Manager;
import com.zalsavel.payments.android.readers.vendors.miura.MiuraReader;

import kotlin.NoWhenBranchMatchedException;

public final class ReaderKt {
    public static final Reader create(Reader.Companion companion, DatecsReaderTouchV1Manager datecsReaderTouchV1Manager, Bluetooth bluetooth, String address, CardReaderInfo cardReaderInfo) {
        ReaderModel model = cardReaderInfo.getModel();
        switch (model) {
            case DatecsTouchV1:
                // On this path the Bluetooth and address arguments go unused; the manager alone
                // supplies the reader.
                return datecsReaderTouchV1Manager.createReader();
            case DatecsV1:
                // The third to fifth parameters take their defaults.
                return new DatecsReaderV1(bluetooth.peripheral(address, BluetoothDevice.DEVICE_TYPE_CLASSIC), cardReaderInfo.getName());
            case DatecsV2:
                // The fourth to sixth parameters take their defaults. V2 also passes the color and
                // asks for an LE peripheral, while the others ask for a classic one.
                return new DatecsReaderV2(bluetooth.peripheral(address, BluetoothDevice.DEVICE_TYPE_LE), cardReaderInfo.getName(), cardReaderInfo.getColor());
            // Both Miura models share one construction, and the model itself is not passed to
            // MiuraReader.
            case Miura:
            case MiuraContactless:
                return MiuraReader.Companion.invoke(bluetooth.peripheral(address, BluetoothDevice.DEVICE_TYPE_CLASSIC), cardReaderInfo.getName());
            // Reached by a model outside the five listed; a null model fails earlier, with a
            // NullPointerException, when the switch reads it.
            default:
                throw new NoWhenBranchMatchedException();
        }
    }
}
