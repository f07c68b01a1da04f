/*
 * Defines a read-only byte sequence with indexed access, iteration, range copying and a size; wrap
 * builds one from a ByteArray with an offset and length that default to the whole array.
 */
package com.zalsavel.payments.android.core

interface DataChunk {

    operator fun get(index: Int): Byte

    operator fun iterator(): Iterator<Byte>

    fun copyOfRange(fromIndex: Int = 0, toIndex: Int = size): ByteArray

    val size: Int

    override fun toString(): String

    companion object {

        fun wrap(byteArray: ByteArray, offset: Int = 0, length: Int = byteArray.size): DataChunk = ByteArrayDataChunk(byteArray, offset, length)
    }
}
