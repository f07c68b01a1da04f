/*
 * Builds the platform scan filter and settings from a ScannerSettings and the running Android
 * version, and defines the scanner's stop delay and state codes. A filter is built only when a
 * service or an address is requested. Otherwise the scan runs unfiltered. The settings always use
 * low-latency mode.
 */
package com.zalsavel.payments.android.bluetooth.ble;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.os.Build;
import android.os.ParcelUuid;

import com.zalsavel.android.commons.util.AndroidVersion;
import com.zalsavel.android.commons.util.PlatformVersion;
import com.zalsavel.payments.android.bluetooth.ScannerSettings;

import java.util.UUID;

public final class ScannerKt {
    /**
     * Given in milliseconds.
     */
    private static final long SCANNER_STOP_DELAY = 800;
    private static final int SCANNER_STATE_WORKING = 2;
    private static final int SCANNER_STATE_STOPPED = 0;
    private static final int SCANNER_STATE_STOPPING = 1;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    static final ScanFilter toScanFilter(ScannerSettings scannerSettings) {
        ParcelUuid parcelUuid = null;
        // Returns null when neither criterion is set, meaning no filter at all rather than a
        // filter that matches everything.
        if (scannerSettings.getService() == null && scannerSettings.getAddress() == null) {
            return null;
        }
        ScanFilter.Builder builder = new ScanFilter.Builder();
        UUID service = scannerSettings.getService();
        if (service != null) {
            // Stays null when only an address is given, so the filter then matches on address
            // alone.
            parcelUuid = new ParcelUuid(service);
        }
        return builder.setServiceUuid(parcelUuid).setDeviceAddress(scannerSettings.getAddress()).build();
    }

    @SuppressLint({"NewApi"})
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    static final ScanSettings createScanSettings(PlatformVersion platformVersion) {
        ScanSettings.Builder builder = new ScanSettings.Builder();
        // Low latency scan mode; aggressive match mode where supported (API 23+)
        builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        if (platformVersion.isAtLeast(AndroidVersion.Marshmallow)) {
            builder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
        }
        return builder.build();
    }
}
