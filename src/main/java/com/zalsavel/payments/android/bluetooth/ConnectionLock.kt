/*
 * Declares a lock that waits up to a timeout and may throw IOException, and an unlock that
 * releases it; create builds a ConnectionLockImpl for an address and defaults to the shared
 * Bluetooth events loop.
 */
package com.zalsavel.payments.android.bluetooth

import com.zalsavel.android.commons.thread.EventsLoop
import java.io.IOException
import java.util.concurrent.TimeUnit

internal interface ConnectionLock {
    @Throws(IOException::class)
    fun lock(timeout: Long, unit: TimeUnit): Boolean

    fun unlock(): Unit

    companion object {
        fun create(
            address: String,
            controller: BluetoothController,
            loop: EventsLoop = Bluetooth.Companion.INSTANCE.eventsLoop
        ): ConnectionLock =
            ConnectionLockImpl(address, controller, loop)
    }
}
