/*
 * Wraps a TlvReader as a function that returns its next tag on each call, suitable as a
 * generateSequence source.
 */
package com.zalsavel.payments.android.readers.vendors.miura

import com.zalsavel.payments.android.readers.TlvReader
import com.zalsavel.payments.android.readers.TlvTag

internal class SecondaryTagProvider(private val reader: TlvReader) : () -> TlvTag? {
    override fun invoke(): TlvTag? = nextTag()

    private fun nextTag(): TlvTag? = reader.next()
}
