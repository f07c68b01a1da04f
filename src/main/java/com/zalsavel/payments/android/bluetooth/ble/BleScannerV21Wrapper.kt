/*
 * Starts and stops BLE scans on the default adapter, and start returns false when there is no
 * adapter, it is disabled, or it has no LE scanner. The given filter is passed to the platform
 * only when offloaded filtering is supported; otherwise the scan runs with a null filter list.
 */
package com.zalsavel.payments.android.bluetooth.ble

import com.zalsavel.payments.android.bluetooth.BluetoothKt
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings
import com.zalsavel.android.commons.util.Log
internal class BleScannerV21Wrapper : PlatformScannerWrapperV21 {
    override fun start(filter: ScanFilter?, settings: ScanSettings, callback: ScanCallback): Boolean {
        val adapter = BluetoothAdapter.getDefaultAdapter()

        adapter ?: return false
        if (!adapter.isEnabled) return false

        val filters = if (adapter.isOffloadedFilteringSupported) {
            if (filter == null) {
                BluetoothKt.getBluetooth(Log).w("LE scanner started without filters. It may slowdown scanning")
                null
            } else listOf(filter)
        } else null

        // startScan returns Unit, so the elvis branch returns false only when bluetoothLeScanner
        // is null.
        adapter.bluetoothLeScanner?.startScan(
            filters,
            settings,
            callback
        ) ?: return false

        return true
    }

    override fun stop(callback: ScanCallback) {
        val adapter = BluetoothAdapter.getDefaultAdapter()

        adapter ?: return
        if (!adapter.isEnabled) return

        // Stopping is skipped without error when the adapter is missing or disabled.
        adapter.bluetoothLeScanner?.stopScan(callback)
    }
}
