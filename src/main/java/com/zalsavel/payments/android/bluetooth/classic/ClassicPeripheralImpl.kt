/*
 * Represents one classic Bluetooth device and builds its service list lazily from the device's SDP
 * UUIDs. getServices goes through loadServices. That method refuses to run while the peripheral is
 * closed, or while the adapter is enabled and the device is not bonded. Otherwise it fills the
 * cache under a lock, starting an SDP fetch when no UUIDs are known and waiting on a condition
 * that onServicesDiscovered signals. An observer registered at construction watches the controller
 * state: on Disabled or Stopped it drops and closes the cached services, marks the peripheral
 * closed and wakes any waiting loader, and on Working it reopens the peripheral.
 */
package com.zalsavel.payments.android.bluetooth.classic

import com.zalsavel.payments.android.bluetooth.BluetoothKt
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothDevice.BOND_BONDED
import com.zalsavel.android.commons.state.StateObserver
import com.zalsavel.android.commons.thread.EventsLoop
import com.zalsavel.android.commons.util.BluetoothInfo
import com.zalsavel.android.commons.util.Log
import com.zalsavel.payments.android.bluetooth.Bluetooth
import com.zalsavel.payments.android.bluetooth.BluetoothController
import com.zalsavel.payments.android.bluetooth.BondResult
import com.zalsavel.payments.android.bluetooth.BondingLock
import com.zalsavel.payments.android.bluetooth.Service
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal class ClassicPeripheralImpl(
    controller: BluetoothController,
    private val bluetoothInfo: BluetoothInfo,
    private val device: BluetoothDevice,
    private val serviceFactory: ServiceFactory,
    private val bondingLock: BondingLock,
    private val timeout: Long,
    private val timeUnit: TimeUnit,
    loop: EventsLoop
) : ClassicPeripheral {

    override fun onServicesDiscovered() {
        // Wakes a loadServices caller blocked after fetchUuidsWithSdp, which then rereads
        // device.uuids.
        lock.withLock { condition.signalAll() }
    }

    override fun onLinkStateChanged(state: Int) {
        // Only services already cached receive the new state; nothing is loaded here.
        cachedServices?.let { currentServices ->
            currentServices.list.forEach { it.onLinkStateChanged(state) }
        }
    }

    /**
     * Bond state is checked both before and after bondingLock.bond. A true return with the device
     * still unbonded counts as Failed, and a false return (timeout) or an IOException is logged
     * and also gives Failed.
     */
    override fun bond(timeout: Long, timeUnit: TimeUnit): BondResult {
        return if (device.bondState == BOND_BONDED) {
            BondResult.AlreadyBonded
        } else {
            try {
                if (bondingLock.bond(timeout, timeUnit)) {
                    if (device.bondState == BOND_BONDED) {
                        BondResult.Bonded
                    } else {
                        BondResult.Failed
                    }
                } else {
                    BluetoothKt.getBluetooth(Log).e("Timeout reached while bonding to ${device.address}")
                    BondResult.Failed
                }
            } catch (e: IOException) {
                BluetoothKt.getBluetooth(Log).e("Bonding to ${device.address} failed", e)
                BondResult.Failed
            }
        }
    }

    override fun getAddress(): String = device.address

    override fun getServices(): List<Service> = loadServices().list

    @Volatile
    private var closed: Boolean = false

    @Volatile
    private var cachedServices: ServiceList? = null

    private val lock: ReentrantLock = ReentrantLock()

    private val condition: Condition = lock.newCondition()

    private fun loadServices(): ServiceList {
        if (closed) throw IOException("Peripheral is stopped")
        if (isBondingRequired) throw DeviceIsNotBondedException()

        // Double-checked caching: the fast path reads the volatile field without locking. The
        // closed and bonding checks repeat under the lock because the state observer may have
        // changed them while this caller waited for it.
        return cachedServices ?: lock.withLock {
            if (closed) throw IOException("Peripheral is stopped")
            if (isBondingRequired) throw DeviceIsNotBondedException()

            cachedServices ?: run {
                val uuids = device.uuids
                if (uuids == null || uuids.isEmpty()) {
                    device.fetchUuidsWithSdp()
                    // await releases the lock while waiting, and false means the timeout passed
                    // with no signal. The Disabled/Stopped observer also signals, so closed is
                    // checked again after a true return.
                    if (condition.await(timeout, timeUnit)) {
                        if (closed) throw IOException("Peripheral is stopped")
                    } else {
                        throw IOException("Can't discover services from ${device.name}")
                    }
                }

                cachedServices ?: run {
                    // Even after a signal the UUIDs can still be null, and that case is reported
                    // as an SDP timeout.
                    val deviceUuids = device.uuids
                        ?: throw IOException("SDP request timeout. Most probably device is unreachable.")
                    cachedServices = ServiceList(
                        deviceUuids.map { serviceFactory.create(it.uuid) }
                            .toList()
                    )
                    cachedServices!!
                }
            }
        }
    }

    /**
     * Bonding is demanded only while the adapter reports enabled.
     */
    private val isBondingRequired
        get() = bluetoothInfo.isEnabled && device.bondState != BOND_BONDED


    init {
        controller.state.addObserver(object : StateObserver<Bluetooth.State> {
            override fun onNext(value: Bluetooth.State) {
                when (value) {
                    is Bluetooth.State.Disabled,
                    is Bluetooth.State.Stopped -> {
                        // Clearing the cache and setting closed under the lock means a loader that
                        // later takes the lock sees closed and throws, instead of installing a
                        // list. The services themselves are closed outside the lock.
                        val serviceList = lock.withLock {
                            val currentServices = cachedServices
                            cachedServices = null
                            closed = true
                            condition.signalAll()
                            currentServices?.list
                        }
                        serviceList?.forEach { it.close() }
                    }
                    is Bluetooth.State.Working -> closed = false
                    else -> {
                    }
                }
            }
        }, loop)
    }

    /**
     * Wrapping the list lets cachedServices publish a finished list through one volatile
     * reference.
     */
    private class ServiceList(val list: List<ClassicService>)
}
