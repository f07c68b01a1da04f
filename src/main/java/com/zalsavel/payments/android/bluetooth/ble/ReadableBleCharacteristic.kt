/*
 * Exposes a readable characteristic through a shared buffer. Each fetch the buffer asks for goes
 * out as a queued GATT read, and values or errors from the connection are pushed into the buffer
 * for all readers. The reader count holds one connection usage while at least one reader is open.
 */
package com.zalsavel.payments.android.bluetooth.ble

import android.bluetooth.BluetoothGattCharacteristic
import com.zalsavel.payments.android.bluetooth.BuffersFactory
import com.zalsavel.payments.android.bluetooth.CharacteristicValueReader
import com.zalsavel.payments.android.bluetooth.DataBuffer
import com.zalsavel.payments.android.bluetooth.ReadableCharacteristic
import com.zalsavel.payments.android.core.DataChunk
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger

internal open class ReadableBleCharacteristic(
    private val gatt: GattConnection,
    private val characteristic: BluetoothGattCharacteristic,
    factory: BuffersFactory
) : ReadableCharacteristic, BleCharacteristic {

    /**
     * fetchData is handed to the buffer as its fetch callback and only asks the connection for a
     * read; the data returns through deliverValue.
     */
    private val buffer = factory.sharedBuffer(this::fetchData)

    override val uuid: UUID = characteristic.uuid

    private val readersCount = AtomicInteger()

    override fun newReader(): CharacteristicValueReader {
        val reader = ReadableCharacteristicReader()

        // Only the first reader adds a usage. For example, three open readers hold one usage,
        // which is released when closeReader brings the count back to zero.
        if (readersCount.incrementAndGet() == 1) {
            gatt.addUsage()
        }

        return reader
    }

    private fun fetchData(buffer: DataBuffer) {
        gatt.requestData(characteristic)
    }

    override fun deliverValue(value: ByteArray) {
        buffer.push(value)
    }

    override fun deliverError(e: Throwable) {
        buffer.error(e)
    }

    /**
     * Reads never produce a write completion.
     */
    override fun deliverWriteFinished() {
        throw AssertionError("Should never be called")
    }

    @Throws(java.io.IOException::class)
    override fun close() {
        buffer.close()
    }

    private inner class ReadableCharacteristicReader : CharacteristicValueReader {
        private val reader = buffer.newReader()

        override fun read(): DataChunk? {
            return buffer.read(reader)
        }

        override fun close() {
            // The count drops only when buffer.closeReader returns true; otherwise it stays
            // unchanged.
            if (buffer.closeReader(reader)) {
                closeReader()
            }
        }
    }

    private fun closeReader() {
        if (readersCount.decrementAndGet() == 0) {
            gatt.releaseUsage()
        }
    }

}
