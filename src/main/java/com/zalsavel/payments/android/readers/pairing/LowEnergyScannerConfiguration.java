/*
 * Describes how to find one reader model in a Bluetooth Low Energy scan: the scan is narrowed by a
 * service UUID in the settings, every result is accepted as the right model, and power is read
 * from the advertised manufacturer data.
 */
package com.zalsavel.payments.android.readers.pairing;

import com.zalsavel.payments.android.bluetooth.ScanResult;
import com.zalsavel.payments.android.bluetooth.ScannerSettings;
import com.zalsavel.payments.android.bluetooth.ScannerType;
import com.zalsavel.payments.android.readers.core.ReaderModel;
import com.zalsavel.payments.android.readers.vendors.datecs.AdvertData;
import com.zalsavel.payments.android.readers.vendors.datecs.ReaderPowerState;

import java.util.UUID;

final class LowEnergyScannerConfiguration implements ReaderScannerConfiguration {
    private final ReaderModel readerModel;
    private final ScannerSettings scannerSettings;

    public LowEnergyScannerConfiguration(ReaderModel readerModel, UUID serviceId) {
        this.readerModel = readerModel;
        // Built once with the service UUID as the scan filter, and shared by every
        // getScannerSettings call.
        scannerSettings = new ScannerSettings.Builder(ScannerType.LowEnergy)
                .service(serviceId)
                .build();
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
        return true;
    }

    @Override
    public boolean isPowerOn(ScanResult scanResult) {
        // Only a decoded PowerOn state returns true.
        return AdvertData.COMPANION.wrap(scanResult.getManufacturerData()).getPowerState() == ReaderPowerState.PowerOn;
    }
}
