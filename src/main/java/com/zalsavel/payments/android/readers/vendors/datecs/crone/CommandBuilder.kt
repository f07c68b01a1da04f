/*
 * Builds one unencrypted Crone command frame: data() records a payload slice, then build() writes
 * the header, copies the slice and appends a checksum byte.
 */
package com.zalsavel.payments.android.readers.vendors.datecs.crone

import com.zalsavel.payments.android.readers.calculateXorChecksum

internal class CommandBuilder(private val sequence: Short, private val command: Int) {
    private var dataOffset: Int = 0
    private var data: ByteArray = byteArrayOf()
    private var dataSize: Int = data.size

    /**
     * Keeps only the array reference and bounds, and build() copies the bytes. Without a call
     * here, the frame carries no data.
     */
    fun data(data: ByteArray, dataOffset: Int = 0, dataSize: Int = data.size - dataOffset): CommandBuilder {
        this.data = data
        this.dataOffset = dataOffset
        this.dataSize = dataSize

        return this
    }

    fun build(): CroneCommand {
        //sequence, command1, command2, unused, data size1, data size2, data, checksum
        val result = ByteArray(7 + dataSize)

        //sequence
        result[0] = sequence.toByte()

        //command
        result[1] = ((command shr 8) and 0xff).toByte()
        // With command 0x0102 and three data bytes, bytes 1-2 are 01 02, bytes 4-5 are 00 03, byte
        // 3 stays zero and the frame is 10 bytes long.
        result[2] = (command and 0xff).toByte()

        //data size
        result[4] = ((dataSize shr 8) and 0xff).toByte()
        result[5] = (dataSize and 0xff).toByte()

        //data
        System.arraycopy(data, dataOffset, result, 6, dataSize)

        //checksum
        result[result.lastIndex] = result.calculateXorChecksum(0, result.lastIndex)

        return CroneCommandImpl(result, 0, result.size)
    }
}
