/*
 * Exposes a notifying characteristic through a round buffer. Notifications and read results pushed
 * by the connection land in the buffer, and each reader takes them through its own buffer reader.
 * The first reader turns notifications on and holds a connection usage. The last one to close
 * turns them off and releases it, so notifications stay on only while someone reads.
 */
package com.zalsavel.payments.android.bluetooth.ble

import android.bluetooth.BluetoothGattCharacteristic
import com.zalsavel.payments.android.bluetooth.BuffersFactory
import com.zalsavel.payments.android.bluetooth.CharacteristicValueReader
import com.zalsavel.payments.android.bluetooth.StreamableCharacteristic
import com.zalsavel.payments.android.core.DataChunk
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger

internal open class StreamableBleCharacteristic(
    private val gatt: GattConnection,
    private val characteristic: BluetoothGattCharacteristic,
    factory: BuffersFactory,
    private val repeatLast: Boolean
) : StreamableCharacteristic, BleCharacteristic {

    override val uuid: UUID = characteristic.uuid

    /**
     * repeatLast is passed to the buffer and also decides whether the first reader triggers a read
     * of the current value.
     */
    private val buffer = factory.roundBuffer(repeatLast)
    private val readersCount = AtomicInteger()

    override fun deliverValue(value: ByteArray) {
        buffer.push(value)
    }

    override fun deliverError(e: Throwable) {
        buffer.error(e)
    }

    @Throws(java.io.IOException::class)
    override fun close() {
        buffer.close()
    }

    /**
     * This characteristic is never written.
     */
    override fun deliverWriteFinished() {
        throw AssertionError("Should never be called")
    }

    override fun newReader(): CharacteristicValueReader {
        val reader = StreamableCharacteristicReader()

        // Only the change from 0 to 1 subscribes; later readers share the same notifications.
        if (readersCount.incrementAndGet() == 1) {
            gatt.addUsage()
            gatt.setNotificationsEnabled(characteristic, true)
            if (repeatLast) {
                // Fetch the current value so the reader gets data without waiting for the next notification.
                gatt.requestData(characteristic)
            }
        }

        return reader
    }

    private inner class StreamableCharacteristicReader : CharacteristicValueReader {
        private val reader = buffer.newReader()

        override fun read(): DataChunk? {
            return buffer.read(reader)
        }

        override fun close() {
            // The count drops only when buffer.closeReader returns true.
            if (buffer.closeReader(reader)) {
                closeReader()
            }
        }
    }

    private fun closeReader() {
        if (readersCount.decrementAndGet() == 0) {
            // Notifications are disabled before releaseUsage, which may reach zero and call
            // shutdown. This way the descriptor task is scheduled ahead of the disconnect task.
            gatt.setNotificationsEnabled(characteristic, false)
            gatt.releaseUsage()
        }
    }

}
