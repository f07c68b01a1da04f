package com.zalsavel.payments.android.readers

import java.io.IOException

/**
 * TlvReader is a specialized reader able to read and decode incoming tlv data
 * @see [TlvTag]
 */
internal interface TlvReader {

    /**
     * Reads next tlv element in the source data
     * This method must be called in the loop until it returns null. Example:
     * ```
     * val tlvReader = TlvReader.create(data)
     * while (true) {
     *   val tlvTag = tlvReader.next()
     *   //Stop loop if we have read the whole data
     *   if (tlvTag == null) {
     *     break
     *   }
     *   //Process tlv tag
     * }
     * ```
     */
    @Throws(IOException::class)
    fun next(): TlvTag?

    companion object {
        /**
         * Creates new TlvReader instance for the specified data
         */
        fun create(data: ByteArray, start: Int = 0, length: Int = data.size - start): TlvReader {
            // By default the whole array is read. If only start is given, reading runs to the end:
            // size 10 with start 4 gives length 6.
            return TlvReaderImpl(data, start, length)
        }

    }
}
