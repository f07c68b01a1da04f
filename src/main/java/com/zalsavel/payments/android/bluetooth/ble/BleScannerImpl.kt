/*
 * Tracks Bluetooth low energy scanning for many subscribers and passes platform scan results to
 * blocking readers. Controller state changes, filter changes and scan stops run as tasks on
 * eventsLoop. These tasks move scannerState between not scanning, shutting down and scanning, and
 * call the subclass's startScanner and stopScanner. Platform callbacks add to a shared event list
 * under lock and wake waiting readers. Each BleScanSubscription reads that list under the same
 * lock and stays valid only while session equals the value it was created with; every stop assigns
 * a new session, which ends all current readers.
 */
package com.zalsavel.payments.android.bluetooth.ble

import com.zalsavel.payments.android.bluetooth.ScannerKt
import android.bluetooth.BluetoothDevice
import android.os.SystemClock
import com.zalsavel.android.commons.state.StateObserver
import com.zalsavel.android.commons.thread.EventsLoop
import com.zalsavel.android.commons.util.Log
import com.zalsavel.android.commons.util.PlatformClock
import com.zalsavel.payments.android.bluetooth.Bluetooth
import com.zalsavel.payments.android.bluetooth.BluetoothController
import com.zalsavel.payments.android.bluetooth.BluetoothScanner
import com.zalsavel.payments.android.bluetooth.BluetoothScannerHelper
import com.zalsavel.payments.android.bluetooth.ScanEvent
import com.zalsavel.payments.android.bluetooth.ScanEventType
import com.zalsavel.payments.android.bluetooth.ScanResult
import com.zalsavel.payments.android.bluetooth.ScannerSettings
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * The values are ordered so that a check below BLE_SCANNING covers both idle and shutting down.
 */
private const val BLE_NOT_SCANNING = 0
private const val BLE_SHUTTING_DOWN_SCANNER = 1
private const val BLE_SCANNING = 2

internal abstract class BleScannerImpl(private val bluetooth: BluetoothController, private val eventsLoop: EventsLoop, private val clock: PlatformClock) : BluetoothScannerHelper {

    /**
     * True when the running platform scan was started with the only registered filter, so adding
     * another filter needs an unfiltered restart.
     */
    private var hasHardwareFilter: Boolean = false

    /**
     * Written by the state observer and read by reader threads without the lock.
     */
    @Volatile
    private var isBluetoothDisabled = false

    private var scannerState = BLE_NOT_SCANNING

    private val lock = ReentrantLock()
    private val newItem = lock.newCondition()
    /**
     * Holds at most one entry per device address, the newest replacing older ones, or a single
     * failure entry after a scan error.
     */
    private val events = mutableListOf<BleScanEvent>()
    private val filters = mutableListOf<ScannerSettings>()

    /**
     * A truncated clock reading that names the current scan run; each subscription compares it
     * with its own copy.
     */
    @Volatile
    private var session = clock.timeNanos.toInt()

    init {
        // The observer is registered with eventsLoop, the same loop that runs the posted
        // addFilter, removeFilter and stop tasks.
        bluetooth.state.addObserver(object : StateObserver<Bluetooth.State> {
            override fun onNext(state: Bluetooth.State) = when (state) {
                is Bluetooth.State.Working -> onWorking()
                is Bluetooth.State.LowEnergyScanning -> onStartScan()
                is Bluetooth.State.StoppingLowEnergyScan -> onStopScan()
                is Bluetooth.State.Disabled -> onDisabled()
                else -> Unit
            }
        }, eventsLoop)
    }

    /**
     * The subscription copies the current session before its filter is added, so a stop in between
     * ends it at once.
     */
    override fun newScanner(settings: ScannerSettings): BluetoothScanner =
        BleScanSubscription(settings, session).also { eventsLoop.post { addFilter(settings) } }

    private fun onWorking() {
        isBluetoothDisabled = false
    }

    private fun onDisabled() {
        isBluetoothDisabled = true
        onStopScan()
    }

    private fun onStartScan() = when {

        // perform no action if scanning is already in progress
        scannerState == BLE_SCANNING -> Unit

        // cancel pending stop scan operation
        scannerState == BLE_SHUTTING_DOWN_SCANNER -> {
            scannerState = BLE_SCANNING
        }

        else -> {
            // A single filter is handed to the platform as a hardware filter; with zero or several
            // filters the scan runs unfiltered and each reader matches with settings.match.
            val filter = filters.singleOrNull()
            if (startScanner(filter)) {
                scannerState = BLE_SCANNING
                hasHardwareFilter = filter != null
            } else {
                ScannerKt.getBluetoothScanner(Log).e("Failed to start low energy scanning")
                onStopBleScanning()
            }
        }
    }

    private fun onStopScan() {

        // Ignores the request when idle or already shutting down.
        if (scannerState < BLE_SCANNING) return

        scannerState = BLE_SHUTTING_DOWN_SCANNER

        filters.clear()

        onStopBleScanning()
    }

    internal fun addFilter(settings: ScannerSettings) {
        filters.add(settings)

        // Restarts without a filter when the running scan uses a hardware filter built from the
        // first settings alone, or when a delayed stop is pending so the scan keeps going;
        // otherwise asks the controller to start scanning.
        if (scannerState == BLE_SCANNING && hasHardwareFilter || scannerState == BLE_SHUTTING_DOWN_SCANNER) {
            // when using hardware filter and adding new interests (upgrading filters) restart scanner
            // on shutdown restart ble scanner

            stopScanner()

            // On a pending stop the state stays BLE_SHUTTING_DOWN_SCANNER here; the delayed task
            // from removeFilter then finds filters non-empty and sets BLE_SCANNING.
            if (startScanner(null)) {
                hasHardwareFilter = false
            } else {
                scannerState = BLE_NOT_SCANNING

                onStopBleScanning()
            }
        } else {
            bluetooth.action(BluetoothController.Action.StartLowEnergyScan.INSTANCE)
        }
    }

    internal fun removeFilter(settings: ScannerSettings) {
        filters.remove(settings)
        if (filters.isNotEmpty()) return

        if (scannerState != BLE_SCANNING) return

        // Stopping waits 800 ms, so a subscriber that closes and another that opens soon after
        // share one platform scan.
        scannerState = BLE_SHUTTING_DOWN_SCANNER

        // wait before killing ble scanner
        eventsLoop.schedule("ble-scanner-stop", 800L, TimeUnit.MILLISECONDS) {
            // If a filter arrived during the delay the scan continues; if a stop already happened
            // the state is no longer shutting down and nothing is done.
            if (filters.isEmpty()) {
                if (scannerState == BLE_SHUTTING_DOWN_SCANNER) {
                    onStopBleScanning()

                }
            } else {
                scannerState = BLE_SCANNING
            }
        }
    }

    /**
     * Ends the scan run; the new session plus signalAll makes every waiting reader leave its loop
     * and return null.
     */
    private fun onStopBleScanning() {
        if (scannerState != BLE_NOT_SCANNING) {
            stopScanner()
        }

        scannerState = BLE_NOT_SCANNING

        session = clock.timeNanos.toInt()

        lock.withLock {
            events.clear()

            newItem.signalAll()
        }

        // The controller is told last, after local state is reset.
        bluetooth.action(BluetoothController.Action.StopLowEnergyScan.INSTANCE)
    }

    /**
     * The generic callbacks are not used here; low energy results arrive through onBleDeviceFound,
     * onBleDeviceLost and onBleScanFailed.
     */
    override fun onDeviceFound(device: BluetoothDevice, rssi: Short) = throw AssertionError("Should never be called")
    override fun onScanStopped() = throw AssertionError("Should never be called")

    internal fun onBleDeviceFound(result: ScanResult): Boolean = lock.withLock {
        // Dropping older entries for the same address bounds the list by the number of distinct
        // addresses seen since the last clear.
        events.removeAll { it.event?.item?.address == result.address }
        events.add(BleScanEvent(SystemClock.elapsedRealtime(), ScanEvent(ScanEventType.DeviceFound, result)))
        newItem.signalAll()
        true
    }

    internal fun onBleDeviceLost(result: ScanResult): Boolean = lock.withLock {
        events.removeAll { it.event?.item?.address == result.address }
        events.add(BleScanEvent(SystemClock.elapsedRealtime(), ScanEvent(ScanEventType.DeviceLost, result)))
        newItem.signalAll()
        true
    }

    /**
     * A reader that reaches this entry throws IOException; after the posted stop changes the
     * session, readers return null instead.
     */
    internal fun onBleScanFailed(exception: Exception): Boolean = lock.withLock {
        // deliver the scanning error to all current listeners

        // remove all previous scan results

        events.clear()

        events.add(BleScanEvent(SystemClock.elapsedRealtime(), exception))

        newItem.signalAll()

        // The platform scan has ended, so the scanner state is reset and the session ends.
        eventsLoop.post { onStopBleScanning() }

        true
    }

    internal abstract fun stopScanner()
    internal abstract fun startScanner(filter: ScannerSettings?): Boolean

    /**
     * One reader's view of the shared events; it remembers the timestamp and address of the last
     * event it returned so it does not return the same entry twice in a row.
     */
    private inner class BleScanSubscription(
        private val settings: ScannerSettings,
        private val sessionId: Int
    ) : BluetoothScanner {

        private var closed: Boolean = false
        private var lastAddress: String? = null
        private var lastTimestamp = Long.MIN_VALUE
        /**
         * eventIndex is reset at the start of each pass, so this starting value is never read.
         */
        private var eventIndex = Int.MAX_VALUE

        override fun next(): ScanEvent? = awaitEvent(nanoseconds = 0L)
        override fun next(timeout: Long, unit: TimeUnit): ScanEvent? = awaitEvent(unit.toNanos(timeout))
        override fun close() {
            lock.withLock {
                if (closed) return
                closed = true
                newItem.signalAll()
            }
            eventsLoop.post { removeFilter(settings) }
        }

        private fun awaitEvent(nanoseconds: Long): ScanEvent? {
            if (isBluetoothDisabled) {
                ScannerKt.getBluetoothScanner(Log).d("Bluetooth disabled, ignoring scan attempt")
                return null
            }

            lock.withLock {
                var timeout = nanoseconds
                // Leaves with null once closed or once a stop has changed session.
                while (!closed && session == sessionId) {
                    if (events.isNotEmpty()) {
                        // Removals shift indexes, so on every pass the reader walks back to the
                        // newest event no newer than the last one returned, or to index 0.
                        // iterate through set of events up to last sent event
                        eventIndex = events.lastIndex
                        // Example: with lastTimestamp 100 and timestamps 90, 100, 120, the index
                        // stops at 1, the entry at 100 is skipped if its address matches, and the
                        // one at 120 is returned. At first lastTimestamp is Long.MIN_VALUE, so the
                        // walk reaches index 0.
                        while (eventIndex > 0 && (events[eventIndex].timestamp > lastTimestamp)) {
                            eventIndex--
                        }

                        while (eventIndex < events.size) {
                            val event = events[eventIndex++]
                            // An error entry reaches every reader that scans it, before any later
                            // entries.
                            if (event.exception != null) throw IOException( "Scan attempt failed", event.exception)
                            if (event.event == null) continue
                            if (!settings.match(event.event.item)) continue
                            if (lastTimestamp == event.timestamp && lastAddress == event.event.item.address) continue
                            lastTimestamp = event.timestamp
                            lastAddress = event.event.item.address
                            return event.event
                        }
                    }

                    // A zero wait means next() blocks until an event, close or session change.
                    // Otherwise the time left from awaitNanos carries over, and TimeoutException
                    // follows once none is left.
                    when (nanoseconds) {
                      0L -> newItem.await()
                      else -> when {
                          // Example: next(50, MILLISECONDS) with no events waits about 50 ms,
                          // awaitNanos returns zero or less, the loop checks events once more, and
                          // then this throws.
                          timeout <= 0 -> throw TimeoutException()
                          else -> timeout = newItem.awaitNanos(timeout)
                      }
                    }
                }
            }

            return null
        }
    }
}
