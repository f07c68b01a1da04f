/*
 * Adapts a TlvReader into a no-argument function; each call returns the reader's next tag, or
 * null.
 */
package com.zalsavel.payments.android.readers.vendors.miura

import com.zalsavel.payments.android.readers.TlvReader
import com.zalsavel.payments.android.readers.TlvTag

internal class ReadNextTag(private val reader: TlvReader): () -> TlvTag? {

    override fun invoke(): TlvTag? {
        return readNextTag()
    }

    fun readNextTag(): TlvTag? {
        return reader.next()
    }
}
