/*
 * Declares a classic Bluetooth peripheral that adds timed bonding, link-state callbacks and
 * service-discovery callbacks to Peripheral. The companion factory builds ClassicPeripheralImpl
 * with a default 30-second bond timeout on the shared Bluetooth events loop.
 */
package com.zalsavel.payments.android.bluetooth.classic

import com.zalsavel.payments.android.bluetooth.Bluetooth
import android.bluetooth.BluetoothDevice
import com.zalsavel.android.commons.thread.EventsLoop
import com.zalsavel.android.commons.util.BluetoothInfo
import com.zalsavel.payments.android.bluetooth.BluetoothController
import com.zalsavel.payments.android.bluetooth.BondResult
import com.zalsavel.payments.android.bluetooth.BondingLock
import com.zalsavel.payments.android.bluetooth.Peripheral
import java.util.concurrent.TimeUnit

interface ClassicPeripheral : Peripheral {
    fun bond(timeout: Long, unit: TimeUnit): BondResult

    fun onLinkStateChanged(state: Int)

    fun onServicesDiscovered()

    companion object {
        // The default bonding lock is built from the same device, controller and loop arguments,
        // so passing a different loop also changes the loop the default lock uses.
        internal fun create(controller: BluetoothController,
                   info: BluetoothInfo,
                   device: BluetoothDevice,
                   factory: ServiceFactory,
                   loop: EventsLoop = Bluetooth.Companion.INSTANCE.eventsLoop,
                   lock: BondingLock = BondingLock.create(device, controller, loop),
                   timeout: Long = 30,
                   unit: TimeUnit = TimeUnit.SECONDS): ClassicPeripheral {
            return ClassicPeripheralImpl(controller, info, device, factory, lock, timeout, unit, loop)
        }
    }
}
