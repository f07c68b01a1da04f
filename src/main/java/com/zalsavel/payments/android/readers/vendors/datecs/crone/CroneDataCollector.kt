/*
 * Reassembles one Crone frame from chunks. append() first collects the six-byte header, then grows
 * the buffer to the announced data length plus one checksum byte. isReady() is true once the
 * buffer is full, and subclasses build() from command.
 */
package com.zalsavel.payments.android.readers.vendors.datecs.crone

internal abstract class CroneDataCollector<T> {
    private var dataSize: Int = 0
    private var expectedSize: Int = 6
    protected var command: ByteArray = ByteArray(expectedSize)

    fun append(bytes: ByteArray, offset: Int = 0, length: Int = bytes.size - offset): Int {
        var appendLength = minOf(expectedSize - dataSize, length)
        System.arraycopy(bytes, offset, command, dataSize, appendLength)
        dataSize += appendLength

        //header complete: grow the buffer to header, data and checksum and take the rest of the input
        if (dataSize == expectedSize && dataSize == 6) {
            expectedSize =
                (((command[4].toInt() and 0xff) shl 8) or (command[5].toInt() and 0xff)) + 6 + 1
            val newBuffer = ByteArray(expectedSize)
            System.arraycopy(command, 0, newBuffer, 0, command.size)

            val newAppendLength = minOf(expectedSize - 6, length - appendLength)
            System.arraycopy(bytes, offset + appendLength, newBuffer, command.size, newAppendLength)
            dataSize = command.size + newAppendLength
            command = newBuffer

            appendLength += newAppendLength
        }

        // Returns the index of the first unused input byte. With a header announcing 3 data bytes
        // and a 12-byte chunk at offset 0, 10 bytes are taken and 10 is returned.
        return offset + appendLength
    }

    fun isReady(): Boolean {
        return expectedSize == dataSize
    }

    abstract fun build(): T
}
