/*
 * Implements the base scanner's start and stop hooks with the Lollipop LE scan API, through a
 * wrapper that can be swapped out. The optional scanner settings become a scan filter, and the
 * platform ScanSettings are built once from the platform version. One callback object is shared by
 * start and stop. The callback posts every event to the events loop, so the base class's found,
 * lost and failure handlers run there and not on the platform's calling thread.
 */
package com.zalsavel.payments.android.bluetooth.ble

import com.zalsavel.payments.android.bluetooth.ScannerKt
import android.annotation.TargetApi
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Build
import com.zalsavel.android.commons.thread.EventsLoop
import com.zalsavel.android.commons.util.Log
import com.zalsavel.android.commons.util.Platform
import com.zalsavel.android.commons.util.PlatformClock
import com.zalsavel.android.commons.util.PlatformVersion
import com.zalsavel.payments.android.bluetooth.BluetoothController
import com.zalsavel.payments.android.bluetooth.ScannerSettings
import java.io.IOException

/**
 * The annotation only quiets lint about Lollipop APIs; it adds no runtime version check.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
internal class BleScanner21Impl(controller: BluetoothController,
                                eventsLoop: EventsLoop,
                                private val scanner: PlatformScannerWrapperV21 = BleScannerV21Wrapper(),
                                version: PlatformVersion = Platform.version,
                                private val settings: ScanSettings = com.zalsavel.payments.android.bluetooth.ble.ScannerKt.createScanSettings(version),
                                clock: PlatformClock = Platform.clock) :
        BleScannerImpl(controller, eventsLoop, clock) {

    private val callback = object : ScanCallback() {

        override fun onScanFailed(errorCode: Int) {
            // Already-started is not treated as a failure, since a scan with this callback is then
            // still running.
            if (errorCode != ScanCallback.SCAN_FAILED_ALREADY_STARTED) {
                eventsLoop.post {
                    onBleScanFailed(IOException("Scan failed with code: $errorCode"))
                }
            }
        }

        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            result?.let {
                when (callbackType) {
                    // First-match and all-matches callbacks are both handled as a device being
                    // found, so repeated hits for one device each reach onBleDeviceFound.
                    ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                    ScanSettings.CALLBACK_TYPE_FIRST_MATCH -> {
                        eventsLoop.post {
                            onBleDeviceFound(ScanResultImpl(it))
                        }
                    }
                    ScanSettings.CALLBACK_TYPE_MATCH_LOST -> {
                        // Lost reports need a device, unlike found reports, which are passed on
                        // without this check.
                        if (it.device != null) {
                            eventsLoop.post {
                                onBleDeviceLost(ScanResultImpl(it))
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The parameter settings is the caller's filter source and may be null, giving a null filter.
     * this.settings is the platform ScanSettings field.
     */
    override fun startScanner(settings: ScannerSettings?) = if (scanner.start(settings?.let { com.zalsavel.payments.android.bluetooth.ble.ScannerKt.toScanFilter(it) }, this.settings, callback)) {
        ScannerKt.getBluetoothScanner(Log).d("LE scanner started")
        true
    } else {
        ScannerKt.getBluetoothScanner(Log).e("Error starting LE scanner")
        false
    }

    override fun stopScanner() {
        // Stops the scan started with this same callback instance.
        scanner.stop(callback)
        ScannerKt.getBluetoothScanner(Log).d("LE scanner stopped")
    }
}
