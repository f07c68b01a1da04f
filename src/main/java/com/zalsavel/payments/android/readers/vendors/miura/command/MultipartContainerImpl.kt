/*
 * Joins the payloads of one or more received frames into one response. Each append takes a whole
 * frame (3-byte header, payload, 1-byte XOR checksum) and adds its payload to the end. It also
 * updates validity, the unsolicited flag and whether more frames follow. toResponse wraps the
 * joined payload.
 */
package com.zalsavel.payments.android.readers.vendors.miura.command

import com.zalsavel.payments.android.core.toHexString
import com.zalsavel.payments.android.readers.calculateXorChecksum

internal class MultipartContainerImpl : MultipartResponseContainer {
    private var data = byteArrayOf()

    override fun toResponse(): Response = Response.wrap(data)

    override var isValid = true
        private set

    override var isUnsolicited = false
        private set

    override var dataSize = 0
        private set

    override var isReady = false
        private set

    override fun append(value: ByteArray, offset: Int, length: Int) {
        // A frame too short for a header and checksum, or too short for its declared size, marks
        // the response invalid and ready, which ends collection.
        if (length < 4) {
            isValid = false
            isReady = true
            return
        }

        val valueSize = value[offset + 2].toInt() and 0xFF
        if (valueSize + 4 > length) {
            isValid = false
            isReady = true
            return
        }

        // A single bad checksum makes the whole response invalid. The payload is still appended.
        isValid = isValid && value.calculateXorChecksum(offset, length - 1) == value[length + offset - 1]

        isUnsolicited = isUnsolicited || (value[offset + 1].toInt() and 0x40) == 0x40
        // A clear 0x01 bit in the second header byte marks the last frame. A 0x40 bit in any frame
        // makes the response unsolicited.
        isReady = (value[offset + 1].toInt() and 0x01) == 0x00

        val tmpData = ByteArray(dataSize + valueSize)
        System.arraycopy(data, 0, tmpData, 0, dataSize)
        System.arraycopy(
            value,
            offset + 3,
            tmpData,
            dataSize,
            valueSize
        )
        data = tmpData
        dataSize += valueSize
    }

    override fun toString() = "0x${data.toHexString()}"

}
