/*
 * Implements the base scanner's start and stop hooks with the pre-Lollipop LE scan API, reached
 * through a wrapper that can be swapped out. One callback object is handed to the wrapper on start
 * and again on stop. Each platform scan hit is posted to the events loop. There it is parsed into
 * advert data and passed to the base class as a found device.
 */
package com.zalsavel.payments.android.bluetooth.ble

import com.zalsavel.payments.android.bluetooth.ScannerKt
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import com.zalsavel.android.commons.thread.EventsLoop
import com.zalsavel.android.commons.util.Log
import com.zalsavel.android.commons.util.Platform
import com.zalsavel.android.commons.util.PlatformClock
import com.zalsavel.payments.android.bluetooth.BluetoothController
import com.zalsavel.payments.android.bluetooth.ScannerSettings
internal class BleScanner14Impl(bluetoothController: BluetoothController, eventsLoop: EventsLoop,
                                private val scanner: PlatformScannerWrapperV14 = LegacyPlatformScanner(),
                                val advertiseDataFactory: AdvertDataFactory = AdvertDataFactoryImpl(),
                                clock: PlatformClock = Platform.clock) :
        BleScannerImpl(bluetoothController, eventsLoop, clock) {

    /**
     * Kept as a single instance so that stop receives the same callback object that start
     * registered.
     */
    private val callback: BluetoothAdapter.LeScanCallback = LeScanCallbackAdapter(this, eventsLoop)

    /**
     * The settings argument is not used here, so this scan has no filter; the result is whatever
     * the wrapper's start reports.
     */
    override fun startScanner(settings: ScannerSettings?) = if (scanner.start(callback)) {
        ScannerKt.getBluetoothScanner(Log).d("LE scanner started")
        true
    } else {
        ScannerKt.getBluetoothScanner(Log).e("Error starting LE scanner")
        false
    }

    override fun stopScanner() {
        scanner.stop(callback)
        ScannerKt.getBluetoothScanner(Log).d("LE scanner stopped")
    }

    private class LeScanCallbackAdapter(private val owner: BleScanner14Impl, private val loop: EventsLoop) : BluetoothAdapter.LeScanCallback {

        override fun onLeScan(device: BluetoothDevice?, rssi: Int, scanRecord: ByteArray?) {
            // Hits with a null device are dropped; a null scan record is still passed on to the
            // factory.
            device?.let {
                // Posting moves parsing and the found-device handling off the callback's calling
                // thread and onto the events loop.
                loop.post {

                    // A platform RSSI such as -60 dBm fits in a Short unchanged.
                    owner.onBleDeviceFound(ScanResultImpl(it, rssi.toShort(), owner.advertiseDataFactory.create(scanRecord)))
                }
            }
        }
    }
}
