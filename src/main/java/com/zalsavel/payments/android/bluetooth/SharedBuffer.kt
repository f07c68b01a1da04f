/*
 * Shares one on-demand data source among readers. A read with no request pending clears the last
 * chunk, calls fetchData while holding the lock, and waits until push, error or close signals.
 * fetchData may push synchronously, since the lock is reentrant, or push later from another
 * thread, which blocks until await releases the lock. Readers waiting together all receive the
 * same chunk.
 */
package com.zalsavel.payments.android.bluetooth

import com.zalsavel.payments.android.core.DataChunk
import java.io.IOException
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal class SharedBuffer(private val fetchData: (buffer: DataBuffer) -> Unit) : DataBuffer {
    private val lock: ReentrantLock = ReentrantLock()
    private val dataArrived: Condition = lock.newCondition()
    private val readers = mutableListOf<BufferReader>()
    private var dataRequested = false
    private var data: DataChunk? = null
    private var error: Throwable? = null
    private var isClosed = false

    /**
     * Each push replaces any chunk that has not yet been read.
     */
    override fun push(b: ByteArray, off: Int, len: Int) = this.lock.withLock {
        dataRequested = false
        data = DataChunk.wrap(b.copyOfRange(off, off + len))
        dataArrived.signalAll()
    }

    override fun error(e: Throwable) = this.lock.withLock {
        this.dataRequested = false
        this.error = e
        dataArrived.signalAll()
    }

    override fun newReader(): BufferReader = this.lock.withLock {
        (object : BufferReader {}).also {
            readers.add(it)
        }
    }

    override fun closeReader(reader: BufferReader): Boolean =
        this.lock.withLock {
            this.readers.remove(reader)
        }

    override fun read(reader: BufferReader): DataChunk? = this.lock.withLock {
        if (isClosed) {
            return null
        }

        // Only the first reader to arrive starts a fetch, and later readers wait for the same
        // result; once an error is stored, no fetch starts and every read throws.
        if (!dataRequested && error == null) {
            data = null
            dataRequested = true
            this.fetchData(this)
        }

        // If fetchData already pushed synchronously, the flag is false and no wait happens.
        if (dataRequested) {
            dataArrived.await()
        }

        return when {
            this.isClosed -> null
            this.error != null -> throw IOException("Can't reader data", this.error)
            else -> data
        }
    }

    override fun close() = this.lock.withLock {
        this.isClosed = true
        this.dataArrived.signalAll()
    }
}
