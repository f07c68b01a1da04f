/*
 * Keeps one BLE GATT connection: Android callbacks arrive through the GattConnectionCallbacks
 * methods, while characteristics call requestData, writeData and setNotificationsEnabled, which
 * queue work on the executor. A successful connect starts service discovery. Discovery wraps each
 * platform service with the factory and wakes threads blocked in getServices. Read, write and
 * descriptor-write callbacks call tryRunNext so queued work continues, and read and change results
 * are routed to the BleService whose UUID matches. A usage counter keeps the link alive while
 * characteristics have readers, and shuts it down when the count falls to zero. Any close or
 * disable drops the services and marks the connection invalid.
 */
package com.zalsavel.payments.android.bluetooth.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import com.zalsavel.android.commons.util.Log
import com.zalsavel.payments.android.bluetooth.BuffersFactoryImpl
import com.zalsavel.payments.android.bluetooth.ConnectionLock
import com.zalsavel.payments.android.bluetooth.Service
import com.zalsavel.payments.android.core.toHexString
import java.io.IOException
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * The address is used only to pick the logger. This same instance is handed to the characteristics
 * factory, so the characteristics it builds call back into this connection.
 */
internal class GattConnectionImpl(
    address: String,
    private val executor: GattTasksExecutor,
    private val connectionLock: ConnectionLock,
    private val factory: ServicesFactory
) : GattConnection, GattConnectionCallbacks {

    /**
     * Guards _services and _isValid, and backs the isReady condition that getServices waits on.
     */
    private val lock = ReentrantLock()
    private val logger = GattKt.getBluetoothGatt(Log)[address]
    private val isReady = lock.newCondition()

    /**
     * Set on a successful connect and cleared on close, disable, shutdown or a failed callback.
     * Queued tasks read it when they run, so a null value makes them do nothing.
     */
    private var _gatt: BluetoothGatt? = null
    /**
     * Null both before discovery finishes and after a close; _isValid tells the two cases apart
     * for getServices.
     */
    private var _services: List<BleService>? = null
    private var _isValid: Boolean = true
    /**
     * Counts holders that need the link; reaching zero in releaseUsage triggers shutdown.
     */
    private val users = AtomicInteger(0)

    private val buffersFactory = BuffersFactoryImpl()
    private val characteristicsFactory = CharacteristicsFactoryImpl(this, buffersFactory)

    override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
        logger.d("Connection state changed: ${GattKt.toConnectionStatus(newState)}. Status: $status")

        when (newState) {
            BluetoothProfile.STATE_CONNECTED -> {
                // A connected state with a non-success status is handled like a disconnect.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    doConnect(gatt)
                } else {
                    doClose(gatt)
                }
            }

            BluetoothProfile.STATE_DISCONNECTED -> doClose(gatt)
        }
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
        logger.d("Services discovery finished. Status: $status")

        // A failed status, a missing gatt or an empty service list disconnects and yields null.
        // Otherwise each platform service is wrapped by the factory.
        val services = when {
            status != BluetoothGatt.GATT_SUCCESS || gatt == null || gatt.services.isNullOrEmpty() -> {
                gatt?.disconnect()
                _gatt = null
                null
            }

            else -> gatt.services
                ?.asSequence()
                ?.map { factory.create(it, characteristicsFactory) }
                ?.toList()
        }

        lock.withLock {
            // Only the first result decides. On success one usage is held for
            // INITIAL_CONNECTION_TIMEOUT_MILLIS, so the link stays up before any reader appears.
            // On failure the connection is marked invalid, so getServices stops waiting and
            // throws. Example: the count goes from 0 to 1, a reader raises it to 2, the delayed
            // release drops it to 1, and when the reader closes it reaches 0 and shutdown runs.
            if (_services == null) {
                if (services != null) {
                    // Keep the connection in use for a while after the first discovery
                    addUsage()
                    executor.executeDelayed(GattKt.INITIAL_CONNECTION_TIMEOUT_MILLIS) { releaseUsage() }
                } else {
                    _isValid = false
                }
            }

            _services = services
            isReady.signalAll()
        }
    }

    override fun onDescriptorWrite(
        gatt: BluetoothGatt?,
        descriptor: BluetoothGattDescriptor?,
        status: Int
    ) {
        logger.d("onDescriptorWrite() characteristic: ${descriptor?.characteristic?.uuid}. Status: $status")

        // On failure tryRunNext is not called; the disconnect request is the only follow-up.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            logger.d("onDescriptorWrite()  descriptor: ${descriptor?.characteristic?.uuid} status: $status")
            gatt?.disconnect()
            _gatt = null
        } else {
            executor.tryRunNext()
        }
    }

    override fun onCharacteristicRead(
        status: Int,
        service: BluetoothGattService?,
        uuid: UUID?,
        value: ByteArray?
    ) {
        logger.d("onCharacteristicRead() $uuid called")

        if (service != null && uuid != null && value != null) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                logger.d("Device <- Peripheral 0x${value.toHexString()} [$uuid]")
            } else {
                logger.d("Characteristic read failed 0x${status.toString(16)} [$uuid]")
            }
            // The result goes to the wrapped service with the matching UUID. With no match, or
            // before discovery, it is dropped, yet tryRunNext still runs below.
            _services?.firstOrNull { it.uuid == service.uuid }?.let {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    it.deliverValue(uuid, value)
                } else {
                    it.deliverError(uuid, GattException(status, "Can't read the characteristic value. Error code: $status"))
                }
            }
        }

        executor.tryRunNext()
    }

    override fun onCharacteristicChanged(
        service: BluetoothGattService?,
        uuid: UUID?,
        value: ByteArray?
    ) {
        // Notifications are not replies to a queued task, so this callback does not call
        // tryRunNext.
        if (service == null || uuid == null || value == null) return

        logger.d("Device <- Peripheral 0x${value.toHexString()} [$uuid]")
        _services?.firstOrNull { it.uuid == service.uuid }?.deliverValue(uuid, value)
    }

    override fun onCharacteristicWrite(
        status: Int,
        service: BluetoothGattService?,
        uuid: UUID?,
        value: ByteArray?
    ) {
        logger.d("onCharacteristicWrite() called $uuid")
        if (service != null && uuid != null && value != null) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                logger.d("Device -> Peripheral 0x${value.toHexString()} [$uuid]")
            }
            _services?.firstOrNull { it.uuid == service.uuid }?.let {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    it.deliverWriteFinished(uuid)
                } else {
                    it.deliverError(uuid, GattException(status, "Can't write the characteristic value. Error code: $status"))
                }
            }
        }
        executor.tryRunNext()
    }

    private fun doConnect(gatt: BluetoothGatt?) {
        // Discovery is started before _gatt is stored; its result arrives in onServicesDiscovered.
        gatt?.discoverServices()
        _gatt = gatt
        // connectionLock is released on connect, in doClose and in disable, so each outcome of a
        // connect attempt releases it.
        connectionLock.unlock()
    }

    private fun doClose(gatt: BluetoothGatt?) {
        _gatt = null
        connectionLock.unlock()

        gatt?.close()
        // The services are swapped out under the lock but closed after it is released. Woken
        // waiters see _isValid false, so getServices throws.
        val services = lock.withLock {
            _services.also { _services = null }.also {
                isReady.signalAll()
                _isValid = false
            }
        }
        services?.forEach { it.close() }
        executor.shutdown()
    }

    override fun isValid(): Boolean {
        lock.withLock {
            return _isValid
        }
    }

    /**
     * Returns at once when services exist. Otherwise it blocks until discovery stores them or the
     * connection turns invalid, and throws IOException if none were stored, as after a failed
     * discovery or a close.
     */
    override fun getServices(): List<Service> {
        return lock.withLock {
            _services ?: run {
                while (_services == null && _isValid) isReady.await()
                _services
            } ?: throw IOException("Connection closed")
        }
    }

    override fun addUsage() {
        users.incrementAndGet()
    }

    override fun releaseUsage() {
        val newUsage = users.decrementAndGet()

        // Each release must match an earlier addUsage; more releases than adds throw.
        if (newUsage < 0) {
            throw AssertionError("Users count is less then 0. It is definitely a bug")
        }

        if (newUsage == 0) {
            shutdown()
        }
    }

    override fun requestData(characteristic: BluetoothGattCharacteristic) {
        // The task returns false once readCharacteristic was issued and true when there is no
        // gatt; onCharacteristicRead then calls tryRunNext. A refused request disconnects the
        // link.
        executor.schedule {
            _gatt?.let {
                if (!it.readCharacteristic(characteristic)) {
                    logger.e("Data request for ${characteristic.uuid} unexpectedly failed")
                    it.disconnect()
                }
                false
            } ?: true
        }
    }

    override fun writeData(
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray,
        writeType: Int
    ) {
        executor.schedule {
            _gatt?.let {
                // Value and write type are set on the characteristic inside the task, right before
                // the write, rather than when it is scheduled.
                characteristic.value = value
                characteristic.writeType = writeType
                if (!it.writeCharacteristic(characteristic)) {
                    logger.e("Write data unexpectedly failed for ${characteristic.uuid}")
                    it.disconnect()
                }
                false
            } ?: true
        }
    }

    override fun setNotificationsEnabled(
        characteristic: BluetoothGattCharacteristic,
        enabled: Boolean
    ) {
        executor.schedule {
            _gatt?.let {
                // Notifications need both the local setCharacteristicNotification call and a write
                // of the notification descriptor. The descriptor write completes in
                // onDescriptorWrite.
                if (it.setCharacteristicNotification(characteristic, enabled)) {
                    val value = if (enabled) {
                        BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    } else {
                        BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
                    }

                    // Without a notification descriptor the task returns true at once, since no
                    // write was issued.
                    characteristic.descriptors.firstOrNull { it.uuid == GattKt.getNOTIFICATIONS_UUID() }
                        ?.let { descriptor ->
                            descriptor.value = value
                            if (!it.writeDescriptor(descriptor)) {
                                logger.e("Updating notification descriptor for ${characteristic.uuid} failed")
                                it.disconnect()
                            }
                        } ?: return@schedule true
                } else {
                    logger.e("Can't ${if (enabled) "enable" else "disable"} notifications for ${characteristic.uuid}")
                    it.disconnect()
                }
                false
            } ?: true
        }
    }

    /**
     * The disconnect runs as a queued task, while _isValid turns false at once.
     */
    override fun shutdown() {
        executor.schedule {
            _gatt?.disconnect()
            _gatt = null
            true
        }
        lock.withLock { _isValid = false }
    }

    /**
     * Works like doClose but never calls disconnect or close on the BluetoothGatt. It only drops
     * the reference, closes the services, stops the executor and releases connectionLock last.
     */
    override fun disable() {
        val services = lock.withLock {
            _gatt = null
            _services.also { _services = null }.also {
                isReady.signalAll()
                _isValid = false
            }
        }

        services?.forEach { it.close() }
        executor.shutdown()
        connectionLock.unlock()
    }

}
