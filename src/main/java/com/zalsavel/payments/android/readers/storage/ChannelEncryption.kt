/*
 * Contract for encrypting or decrypting a slice of one byte array into another at given offsets;
 * length defaults to the rest of the source array, and failures are reported as IOException.
 */
package com.zalsavel.payments.android.readers.storage

import java.io.IOException

internal interface ChannelEncryption {
    val keySize: Int
    val kcv: ByteArray

    @Throws(IOException::class)
    fun encrypt(plain: ByteArray, offset: Int = 0, length: Int = plain.size - offset, data: ByteArray, dataOffset: Int = 0)

    @Throws(IOException::class)
    fun decrypt(data: ByteArray, dataOffset: Int = 0, length: Int = data.size - dataOffset, plain: ByteArray, plainOffset: Int = 0)
}
