/*
 * Renders a byte range as uppercase hex, two digits per byte, masking each byte so negatives print
 * as 80 to FF.
 */
@file:JvmName("BuffersKt")

package com.zalsavel.payments.android.core

fun ByteArray.toHexString(offset: Int = 0, length: Int = this.size): String {
    return drop(offset).take(length).joinToString(separator = "") {
        it.toInt().and(0xff)
                .toString(radix = 16).padStart(length = 2, padChar = '0')
    }.uppercase()
}
