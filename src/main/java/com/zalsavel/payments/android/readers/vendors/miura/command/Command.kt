/*
 * Describes an APDU-style command with class, instruction and two parameter bytes that packs into
 * a RequestContainer. The companion either wraps existing bytes or assembles a fresh array from
 * fields, and both paths yield an ApduCommand.
 */
package com.zalsavel.payments.android.readers.vendors.miura.command

internal interface Command {

    val cla: Int

    val ind: Int

    val param1: Int

    val param2: Int

    fun packToContainer(): RequestContainer

    companion object {
        /**
         * length defaults to everything after offset, so a 10-byte array wrapped at offset 2
         * covers 8 bytes.
         */
        fun wrap(bytes: ByteArray, offset: Int = 0, length: Int = bytes.size - offset): Command = ApduCommand(bytes, offset, length)

        fun create(
            cla: Int,
            ind: Int,
            param1: Int = 0,
            param2: Int = 0,
            data: ByteArray? = null
        ): Command {

            // Each int keeps only its low 8 bits through toByte. With no data the header is five
            // bytes ending in 0x00.
            val bytes = if (data == null) {
                byteArrayOf(
                    cla.toByte(),
                    ind.toByte(),
                    param1.toByte(),
                    param2.toByte(),
                    0x00
                )
            } else {
                ByteArray(data.size + 5).apply {
                    this[0] = cla.toByte()
                    this[1] = ind.toByte()
                    this[2] = param1.toByte()
                    this[3] = param2.toByte()
                    // The length byte is data.size truncated to 8 bits: 3 data bytes give 0x03 in
                    // an 8-byte array, but 256 bytes would give 0x00.
                    this[4] = data.size.toByte()

                    System.arraycopy(data, 0, this, 5, data.size)
                }
            }

            return ApduCommand(bytes, 0, bytes.size)
        }
    }
}
