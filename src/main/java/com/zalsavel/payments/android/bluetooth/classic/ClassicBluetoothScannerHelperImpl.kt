/*
 * Shares one list of found classic devices among any number of scanner iterators, requesting a
 * classic scan from the controller when the first iterator is created and stopping the platform
 * scanner when the last one closes. Controller state changes arrive on the events loop and drive
 * startScanner, stopScanner and the disabled flag. onDeviceFound appends to the list under the
 * lock and wakes waiting readers, and each iterator keeps its own read index into that list. Each
 * iterator is bound to the session value at creation, and stopping the scanner draws a new
 * session, so every older iterator ends by returning null.
 */
package com.zalsavel.payments.android.bluetooth.classic

import com.zalsavel.payments.android.bluetooth.ScannerKt
import android.bluetooth.BluetoothDevice
import com.zalsavel.android.commons.state.StateObserver
import com.zalsavel.android.commons.thread.EventsLoop
import com.zalsavel.android.commons.util.Log
import com.zalsavel.android.commons.util.Platform
import com.zalsavel.android.commons.util.PlatformClock
import com.zalsavel.payments.android.bluetooth.Bluetooth
import com.zalsavel.payments.android.bluetooth.BluetoothController
import com.zalsavel.payments.android.bluetooth.BluetoothScanner
import com.zalsavel.payments.android.bluetooth.BluetoothScannerHelper
import com.zalsavel.payments.android.bluetooth.ScanEvent
import com.zalsavel.payments.android.bluetooth.ScanEventType
import com.zalsavel.payments.android.bluetooth.ScannerSettings
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal class ClassicBluetoothScannerHelperImpl(private val bluetooth: BluetoothController,
                                                 private val eventsLoop: EventsLoop,
                                                 private val scanner: PlatformScannerWrapper = AndroidPlatformScanner(),
                                                 private val clock: PlatformClock = Platform.clock) : BluetoothScannerHelper {

    /**
     * While true, iterators return null at once instead of waiting for devices.
     */
    @Volatile
    private var isBluetoothDisabled = false

    // 0: stopped, 1: stopping, 2: started
    @Volatile
    private var scannerState = 0

    /**
     * Counts open iterators: the 0 to 1 step requests the scan from the controller, and the 1 to 0
     * step in removeUser stops the platform scanner.
     */
    private val users = AtomicInteger()
    private val lock = ReentrantLock()
    private val deviceFound = lock.newCondition()
    /**
     * Guarded by lock; deviceFound is signalled when the list grows, when it is cleared by
     * stopScanner, and when an iterator closes.
     */
    private val devices = ArrayList<ClassicScanEvent>()
    /**
     * Clock nanoseconds truncated to Int; an iterator compares its captured value with this field
     * to tell that the scan it was reading has ended.
     */
    @Volatile
    private var session = clock.timeNanos.toInt()

    init {
        bluetooth.state.addObserver(object : StateObserver<Bluetooth.State> {
            override fun onNext(state: Bluetooth.State) {
                when (state) {
                    is Bluetooth.State.Working -> onWorking()
                    is Bluetooth.State.ClassicScanning -> startScanner()
                    is Bluetooth.State.StoppingClassicScan -> stopScanner()
                    is Bluetooth.State.Disabled -> onDisabled()
                }
            }
        }, eventsLoop)
    }

    override fun newScanner(settings: ScannerSettings): BluetoothScanner {
        val scanner = ClassicScanIterator(session)

        // Only the first user asks the controller; the platform scan itself starts when the
        // controller reports ClassicScanning.
        if (users.incrementAndGet() == 1) {
            bluetooth.action(BluetoothController.Action.StartClassicScan.INSTANCE)
        }

        return scanner
    }

    private fun removeUser() {
        if (users.decrementAndGet() != 0) return

        lock.withLock {
            scannerState = 1
            devices.clear()
        }

        scanner.stop()
    }

    private fun onWorking() {
        isBluetoothDisabled = false
    }

    private fun onDisabled() {
        isBluetoothDisabled = true

        stopScanner()
    }

    override fun onDeviceFound(device: BluetoothDevice, rssi: Short) {
        lock.withLock {
            // Dual-mode devices are dropped if an event with the same address is already listed;
            // devices of other types are always appended.
            if (device.type == BluetoothDevice.DEVICE_TYPE_DUAL) {
                if (devices.any { it.event?.item?.address == device.address }) {
                    return@withLock
                }
            }

            devices += ClassicScanEvent(
                ScanEvent(
                    ScanEventType.DeviceFound,
                    ClassicBluetoothScanResult(device, rssi)
                ),
                null
            )

            deviceFound.signalAll()
        }
    }

    override fun onScanStopped() {
        ScannerKt.getBluetoothScanner(Log).d("Classic bluetooth scanner stopped by system")

        // With iterators still open, a restart is tried, and success returns without telling the
        // controller. If it fails, an error entry is queued that each reader throws as IOException
        // on reaching it, and the code falls through to the stop path.
        if (users.get() != 0) {
            if (scanner.start()) {
                ScannerKt.getBluetoothScanner(Log).d("Classic bluetooth scanner successfully restarted")

                return
            }

            lock.withLock {
                devices += ClassicScanEvent(null, IOException("Can't restart scanning"))
                deviceFound.signalAll()
            }
        }

        bluetooth.action(BluetoothController.Action.StopClassicScan.INSTANCE)
        scannerState = 0

        ScannerKt.getBluetoothScanner(Log).d("Classic bluetooth scanner stopped")
    }

    private fun stopScanner() {
        // The unlocked read avoids locking when not started; the check under the lock ensures only
        // one caller moves the state from started to stopping.
        if (scannerState < 2) return

        lock.withLock {
            if (scannerState < 2) return

            // start new session
            session = clock.timeNanos.toInt()
            devices.clear()

            deviceFound.signalAll()
            scannerState = 1
        }

        scanner.stop()
    }

    private fun startScanner() {
        // Same double check as stopScanner, so only one caller sets the started state and calls
        // scanner.start.
        if (scannerState == 2) return

        lock.withLock {
            if (scannerState == 2) return

            scannerState = 2
        }

        if (scanner.start()) {
            ScannerKt.getBluetoothScanner(Log).d("Classic bluetooth scanner started")
        } else {
            // The stop request is posted to a later pass of the events loop rather than issued
            // from inside the state observer callback.
            eventsLoop.post { bluetooth.action(BluetoothController.Action.StopClassicScan.INSTANCE) }
            ScannerKt.getBluetoothScanner(Log).d("Can't start classic bluetooth scanner")
        }
    }

    private inner class ClassicScanIterator(private val sessionId: Int) : BluetoothScanner {
        private var index = 0
        private var closed = false

        override fun next(): ScanEvent? {
            return awaitEvent(0)
        }

        override fun next(timeout: Long, unit: TimeUnit): ScanEvent? {
            return awaitEvent(unit.toNanos(timeout))
        }

        /**
         * A timeout of 0 means waiting without limit. For next(2, SECONDS), 2_000_000_000 ns is
         * passed and awaitNanos returns the time still left, so extra wakeups do not extend the
         * total wait. Once it reaches zero with nothing new, a TimeoutException is thrown.
         */
        private fun awaitEvent(timeout: Long): ScanEvent? {
            if (isBluetoothDisabled) {
                ScannerKt.getBluetoothScanner(Log).d("Bluetooth disabled, ignoring scan attempt")

                return null
            }

            var nanosLeft = timeout

            lock.withLock {
                // The loop ends, returning null, once this iterator is closed or the session
                // changes.
                while (!closed && session == sessionId) {
                    if (index >= devices.size) {
                        if (timeout == 0L) { // if no timeout specified, wait infinitely
                            deviceFound.await()

                            continue
                        }

                        if (nanosLeft <= 0)
                            throw TimeoutException()

                        nanosLeft = deviceFound.awaitNanos(nanosLeft)

                        continue
                    }

                    // The index also moves past error entries, so each iterator throws a given
                    // error only once.
                    val deviceEvent = devices[index++]

                    if (deviceEvent.exception != null) throw IOException(
                        "Scan attempt failed",
                        deviceEvent.exception
                    )

                    return deviceEvent.event
                }
            }

            return null
        }

        /**
         * A second close does nothing; signalAll wakes a thread blocked in next on this iterator
         * so it can see the closed flag.
         */
        override fun close() {
            lock.withLock {
                if (closed) return

                closed = true
                deviceFound.signalAll()
            }

            removeUser()
        }
    }
}
