/*
 * Declares a lock with a timed bond call that returns a Boolean and a callback for bond state
 * changes; create builds a DeviceBondingLock and uses the shared Bluetooth events loop when no
 * loop is given.
 */
package com.zalsavel.payments.android.bluetooth

import android.bluetooth.BluetoothDevice
import com.zalsavel.android.commons.thread.EventsLoop
import java.util.concurrent.TimeUnit

internal interface BondingLock {
    fun bond(timeout: Long, unit: TimeUnit): Boolean

    fun onBondStateChanged(state: Int): Unit

    companion object {
        fun create(
            device: BluetoothDevice,
            controller: BluetoothController,
            loop: EventsLoop = Bluetooth.Companion.INSTANCE.eventsLoop
        ): BondingLock =
            DeviceBondingLock(controller, loop, device)
    }
}
