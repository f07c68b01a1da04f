package com.zalsavel.payments.android.readers

/**
 * calculateXorChecksum returns the XOR checksum for all specified bytes
 *
 * Sample:
 *  data = sequence<Byte>([1, 2, 3, 4])
 *
 *  data.calculateXorChecksum() = XOR(1, 2, 3, 4)
 *
 * @param offset the index to the first byte that should be included in the checksum
 * @param length the number of bytes that should be included in the checksum
 */
internal fun ByteArray.calculateXorChecksum(offset: Int = 0, length: Int = size - offset): Byte {
    // Masking with 0xff XORs each byte as unsigned. For [1, 2, 3, 4] the result is 4. An empty
    // range gives 0.
    return asSequence()
        .drop(offset)
        .take(length)
        .fold(0) { acc: Int, b: Byte -> acc xor (b.toInt() and 0xff) }
        .toByte()
}
