/*
 * Describes a parsed reply: its two status bytes, a failure flag, TLV access and conversion to
 * backend bytes. wrap builds one as an ApduResponse over a byte range.
 */
package com.zalsavel.payments.android.readers.vendors.miura.command

import com.zalsavel.payments.android.readers.TlvReader

internal interface Response {
    val sw1: Int
    val sw2: Int

    val isFailure: Boolean

    fun packToBackendCommand(): ByteArray
    fun tlvReader(): TlvReader

    companion object {

        fun wrap(value: ByteArray, offset: Int = 0, length: Int = value.size - offset): Response {
            return ApduResponse(value, offset, length)
        }
    }
}
