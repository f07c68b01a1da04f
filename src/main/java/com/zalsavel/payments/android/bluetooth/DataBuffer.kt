/*
 * Defines buffers that take pushed bytes or an error and serve them, chunk by chunk, to readers
 * created with newReader.
 */
package com.zalsavel.payments.android.bluetooth

import com.zalsavel.payments.android.core.DataChunk
import java.io.Closeable

internal interface DataBuffer : Closeable {
    fun push(b: ByteArray, off: Int = 0, len: Int = b.size): Unit
    fun error(e: Throwable): Unit

    fun newReader(): BufferReader
    fun closeReader(reader: BufferReader): Boolean
    fun read(reader: BufferReader): DataChunk?
}
