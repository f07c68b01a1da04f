/*
 * Describes how to find one reader model in a classic Bluetooth scan: the settings request a
 * classic scan, and a result matches only if its name starts with a fixed prefix and its device
 * class equals the value given at construction.
 */
package com.zalsavel.payments.android.readers.pairing;

import android.bluetooth.BluetoothClass;

import com.zalsavel.payments.android.bluetooth.ScanResult;
import com.zalsavel.payments.android.bluetooth.ScannerSettings;
import com.zalsavel.payments.android.bluetooth.ScannerType;
import com.zalsavel.payments.android.readers.core.ReaderModel;

import kotlin.text.StringsKt;

final class ClassicScannerConfiguration implements ReaderScannerConfiguration {
    private final ReaderModel readerModel;
    private final int deviceClass;
    private final ScannerSettings scannerSettings;

    public ClassicScannerConfiguration(ReaderModel readerModel, int deviceClass) {
        this.readerModel = readerModel;
        this.deviceClass = deviceClass;
        // Built once, so every getScannerSettings call returns this same object.
        scannerSettings = new ScannerSettings.Builder(ScannerType.Classic).build();
    }

    @Override
    public ReaderModel getReaderModel() {
        return readerModel;
    }

    @Override
    public ScannerSettings getScannerSettings() {
        return scannerSettings;
    }

    @Override
    public boolean isDesiredModel(ScanResult scanResult) {
        String name = scanResult.getName();
        // A result with a null name is rejected, and the prefix check is case-sensitive because
        // ignoreCase is false.
        if (name != null && StringsKt.startsWith(name, "zalsaVel", false)) {
            BluetoothClass bluetoothClass = scanResult.getBluetoothClass();
            if (bluetoothClass != null && bluetoothClass.getDeviceClass() == deviceClass) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isPowerOn(ScanResult scanResult) {
        // Every result counts as powered on.
        return true;
    }
}
