/*
 * Describes how to scan for one reader model: its ScannerSettings plus tests deciding whether a
 * ScanResult is that model and whether it is powered on.
 */
package com.zalsavel.payments.android.readers.pairing;

import com.zalsavel.payments.android.bluetooth.ScanResult;
import com.zalsavel.payments.android.bluetooth.ScannerSettings;
import com.zalsavel.payments.android.readers.core.ReaderModel;

public interface ReaderScannerConfiguration {
    ReaderModel getReaderModel();

    ScannerSettings getScannerSettings();

    boolean isDesiredModel(ScanResult scanResult);

    boolean isPowerOn(ScanResult scanResult);
}
