/*
 * Chooses how to read a response frame from its flags byte.
 */
package com.zalsavel.payments.android.readers.vendors.datecs.crone

internal interface ResponseContainer {
    val size: Int

    val status: Int

    fun isValid(): Boolean

    companion object {
        fun wrap(value: ByteArray, offset: Int = 0, size: Int = value.size - offset): ResponseContainer {
            // Bit 0x80 of the byte after offset selects the encrypted reader. Arrays of at most
            // two bytes stay plain.
            return if (value.size <= 2 || (value[offset + 1].toInt() and 0x80) != 0x80) {
                PlainResponseContainerImpl(value, offset, size)
            } else {
                EncryptedResponseContainerImpl(value, offset, size)
            }
        }
    }
}
