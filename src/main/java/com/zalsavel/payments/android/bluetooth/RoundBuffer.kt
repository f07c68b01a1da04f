/*
 * Keeps a growable circular array of data chunks that several readers share, each reader with its
 * own BufferPosition. push copies bytes into the slot at lastChunk and wakes waiting readers. read
 * returns the chunk at the reader's position and advances it, or waits on a condition for a push,
 * an error or close. firstChunk follows the slowest reader, and realignLocked clears slots that
 * every reader has passed. A read-write lock guards all of this; methods that need the write lock
 * first drop the calling thread's read holds, because a read hold cannot be upgraded.
 */
package com.zalsavel.payments.android.bluetooth

import com.zalsavel.payments.android.core.DataChunk
import java.io.IOException
import java.util.concurrent.locks.ReentrantReadWriteLock

internal class RoundBuffer(pushLastChunk: Boolean = false, initialChunksCount: Int = 10) :
    DataBuffer {

    /**
     * Filled slots run from firstChunk up to lastChunk, wrapping at the end; push grows the array
     * so that lastChunk never advances onto firstChunk.
     */
    private var chunks = arrayOfNulls<DataChunk?>(initialChunksCount)
    @Volatile
    private var error: Throwable? = null

    private val repeatLastChunk: Boolean = pushLastChunk
    private val initialChunksCount: Int = initialChunksCount
    private val lock = ReentrantReadWriteLock()
    @Volatile
    private var isClosed: Boolean = false
    private val condition = lock.writeLock().newCondition()
    /** index of the oldest chunk still needed by a reader */
    private var firstChunk = 0
    /** index where the next pushed chunk is stored */
    private var lastChunk = 0
    private val readers = mutableListOf<BufferPosition>()

    internal constructor(
        pushLastChunk: Boolean,
        initialChunksCount: Int,
        startChunk: Int,
        endChunk: Int
    ) : this(pushLastChunk, initialChunksCount) {
        this.firstChunk = startChunk
        this.lastChunk = endChunk
    }

    /**
     * Counts free slots, including the one at lastChunk; for example, 10 slots with firstChunk 3
     * and lastChunk 7 give 10 - 7 + 3 = 6.
     */
    private val freeSpace: Int
        get() = if (lastChunk >= firstChunk) {
            chunks.size - lastChunk + firstChunk
        } else {
            firstChunk - lastChunk
        }

    internal fun cloneChunks() = chunks.asList()

    override fun newReader(): BufferReader {
        // Read holds are counted only when the thread has no write hold; they are dropped before
        // taking the write lock and restored afterwards, because a waiting write lock would
        // deadlock on the thread's own read hold.
        var readHolds = if (lock.writeHoldCount == 0) lock.readHoldCount else 0
        for (i in 1..readHolds) {
            lock.readLock().unlock()
        }
        lock.writeLock().lock()
        try {
            // With repeatLastChunk set, a new reader starts at the oldest retained chunk;
            // otherwise it starts at the next slot to be filled and sees only later pushes.
            var position = BufferPosition(if (repeatLastChunk) firstChunk else lastChunk)
            readers.add(position)
            return position
        } finally {
            // Read holds are taken back before the write lock is released, which is a downgrade
            // the lock allows.
            for (i in 1..readHolds) {
                lock.readLock().lock()
            }
            lock.writeLock().unlock()
        }
    }

    override fun closeReader(reader: BufferReader): Boolean {
        var readHolds = if (lock.writeHoldCount == 0) lock.readHoldCount else 0
        for (i in 1..readHolds) {
            lock.readLock().unlock()
        }
        lock.writeLock().lock()
        try {
            // Removing a reader may let firstChunk move forward; signalAll wakes a read blocked on
            // this reader so that it finds the reader gone and returns null.
            val removed = readers.remove(reader)
            if (removed) {
                realignLocked()
                condition.signalAll()
            }
            return removed
        } finally {
            for (i in 1..readHolds) {
                lock.readLock().lock()
            }
            lock.writeLock().unlock()
        }
    }

    override fun read(reader: BufferReader): DataChunk? {
        // A stored error wins over pending chunks, and close ends every read with null, even when
        // data is left.
        while (!isClosed) {
            this.error?.let {
                throw IOException("Can't reader data", it)
            }
            this.lock.readLock().lock()
            var snapshotLastChunk: Int
            try {
                val position = this.readers.find { it === reader }
                    ?: return null
                this.chunks[position.position]?.let {
                    position.position = nextPosition(position.position)
                    return it
                }
                // The lastChunk snapshot lets a push that lands between releasing the read lock
                // and taking the write lock be noticed instead of waited through.
                snapshotLastChunk = lastChunk
            } finally {
                this.lock.readLock().unlock()
            }

            // The condition belongs to the write lock, so await needs the write lock held.
            this.lock.writeLock().lock()
            try {
                if (snapshotLastChunk == this.lastChunk && !this.isClosed && this.error == null) {
                    this.condition.await()
                }
            } finally {
                this.lock.writeLock().unlock()
            }
        }

        return null
    }

    override fun push(b: ByteArray, off: Int, len: Int) {
        if (len == 0) {
            return
        }

        // The bytes are copied, so the caller may reuse its array.
        val chunk = DataChunk.wrap(b.copyOfRange(off, off + len))
        lock.writeLock().lock()
        try {
            // With no readers, pushed data is dropped.
            if (this.readers.isEmpty()) {
                return
            }

            chunks[lastChunk] = chunk
            // Realigning before the space check counts slots the readers have passed as free,
            // which can avoid a resize.
            realignLocked()

            // For example, 10 slots with firstChunk 0 and lastChunk 9 leave freeSpace 1, so the
            // array grows to 15 before lastChunk moves to 10.
            if (freeSpace == 1) {
                resizeChunks(chunks.size + chunks.size / 2)
            }

            // move last position
            lastChunk = (lastChunk + 1) % chunks.size

            condition.signalAll()
        } finally {
            lock.writeLock().unlock()
        }
    }

    override fun error(e: Throwable) {
        var readHolds = if (lock.writeHoldCount == 0) lock.readHoldCount else 0
        for (i in 1..readHolds) {
            lock.readLock().unlock()
        }
        lock.writeLock().lock()
        try {
            // Readers throw IOException on their next pass through the loop.
            this.error = e
            condition.signalAll()
        } finally {
            for (i in 1..readHolds) {
                lock.readLock().lock()
            }
            lock.writeLock().unlock()
        }
    }

    override fun close() {
        var readHolds = if (lock.writeHoldCount == 0) lock.readHoldCount else 0
        for (i in 1..readHolds) {
            lock.readLock().unlock()
        }
        lock.writeLock().lock()
        try {
            this.isClosed = true
            this.condition.signalAll()
        } finally {
            for (i in 1..readHolds) {
                lock.readLock().lock()
            }
            lock.writeLock().unlock()
        }
    }

    private fun resizeChunks(size: Int) {
        val newChunks = arrayOfNulls<DataChunk>(size)
        val first = firstChunk
        val last = lastChunk
        if (first <= last) {
            // Live slots are unrolled so that firstChunk becomes 0; for example, 10 slots with
            // firstChunk 6 and lastChunk 5 copy 6..9 to 0..3 and 0..5 to 4..9, which leaves
            // lastChunk at 5 + 10 - 6 = 9.
            chunks.copyInto(newChunks, 0, first, last + 1)
            lastChunk -= firstChunk
        } else {
            chunks.copyInto(newChunks, 0, first, chunks.size)
            chunks.copyInto(newChunks, chunks.size - first, 0, first)
            lastChunk += chunks.size - firstChunk
        }
        for (position in readers) {
            // Reader positions are rebased the same way, using the old array size.
            position.position = (position.position - firstChunk + chunks.size) % chunks.size
        }
        chunks = newChunks
        firstChunk = 0
    }

    private fun nextPosition(index: Int): Int {
        if (firstChunk <= lastChunk) {
            // When the layout has not wrapped, a position stops at lastChunk, the slot the next
            // push fills.
            return Math.min(index + 1, lastChunk)
        }
        return (index + 1) % chunks.size
    }

    /** must be called under write lock */
    private fun realignLocked() {
        if (this.readers.isNotEmpty()) {
            // The slowest reader is the one nearest to firstChunk measured forward; for example,
            // with 10 slots, firstChunk 8 and readers at 9 and 2, the distances are 1 and 4, so
            // firstChunk becomes 9 and slot 8 is cleared.
            val minIndex = this.readers.minBy { (it.position - firstChunk + chunks.size) % chunks.size }
            minIndex?.let {
                if (firstChunk <= minIndex.position) {
                    this.chunks.fill(null, firstChunk, minIndex.position)
                } else {
                    this.chunks.fill(null, firstChunk, chunks.size)
                    this.chunks.fill(null, 0, minIndex.position)
                }
                firstChunk = minIndex.position
            }
        } else {
            // With no readers left, the array shrinks back to its initial size and both indexes
            // reset.
            this.chunks = arrayOfNulls<DataChunk>(this.initialChunksCount)
            firstChunk = 0
            lastChunk = 0
        }
    }
}
