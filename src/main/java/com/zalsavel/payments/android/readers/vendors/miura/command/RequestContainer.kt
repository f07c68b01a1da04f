/*
 * Defines an outgoing request that writes itself to a characteristic writer. It also gives helpers
 * that frame a payload with a header and an XOR checksum.
 */
package com.zalsavel.payments.android.readers.vendors.miura.command

import com.zalsavel.payments.android.bluetooth.CharacteristicValueWriter
import com.zalsavel.payments.android.readers.calculateXorChecksum
import java.io.IOException

internal interface RequestContainer : Container {
    @Throws(IOException::class)
    fun write(writer: CharacteristicValueWriter)

    companion object {
        // Frame layout is 0x01, then 0x00, then the payload length, then the payload, then the XOR
        // of all preceding bytes. For example, a 2-byte payload gives a 6-byte frame.
        fun pack(value: ByteArray, offset: Int = 0, length: Int = value.size - offset): RequestContainer {
            if (length > 0xFF) throw IllegalArgumentException("Commands can't be longer than 255 bytes. Current command size is $length bytes")

            val buffer = ByteArray(length + 4)
            buffer[0] = 0x01
            buffer[1] = 0x00 // 0x00 - Single frame or end of multi-frame
            buffer[2] = (length and 0xFF).toByte()

            System.arraycopy(value, offset, buffer, 3, length)

            buffer[buffer.lastIndex] = buffer.calculateXorChecksum(0, buffer.size - 1)

            return RawRequestContainer(buffer, 0, buffer.size)
        }

        // The command's first four bytes and its last byte are dropped before reframing, so the
        // input must be at least 5 bytes.
        fun repackFromBackendCommand(command: ByteArray): RequestContainer {
            return pack(
                value = command,
                offset = 4,
                length = command.size - 5
            )
        }
    }
}
