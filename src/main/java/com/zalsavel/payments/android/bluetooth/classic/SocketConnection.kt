/*
 * Shares one Bluetooth socket between readers and writers and counts references to them. The first
 * reference starts a worker thread that connects the socket and pumps its input into a
 * RoundBuffer, and dropping to zero references closes the buffer, the writer and the socket. state
 * moves from INITIALIZED to CONNECTED or DISCONNECTED. getReader and the first write block on the
 * condition until state leaves INITIALIZED, and the worker signals once after connecting and again
 * when it ends. Writes go through a SharedDataWriter straight to the socket's output stream, and
 * read or write errors are pushed to both the buffer and the writer.
 */
package com.zalsavel.payments.android.bluetooth.classic

import android.bluetooth.BluetoothSocket
import com.zalsavel.android.commons.thread.MonitoredThreads
import com.zalsavel.android.commons.util.Log
import com.zalsavel.payments.android.bluetooth.BufferReader
import com.zalsavel.payments.android.bluetooth.CharacteristicValueReader
import com.zalsavel.payments.android.bluetooth.CharacteristicValueWriter
import com.zalsavel.payments.android.bluetooth.ConnectionLock
import com.zalsavel.payments.android.bluetooth.DataWriter
import com.zalsavel.payments.android.bluetooth.RoundBuffer
import com.zalsavel.payments.android.bluetooth.SharedDataWriter
import com.zalsavel.payments.android.core.DataChunk
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal class SocketConnection constructor(
    private val connectionLock: ConnectionLock,
    private val deviceName: String,
    private val socket: BluetoothSocket,
    private val onConnected: () -> Unit,
    private val onDisconnected: () -> Unit,
    private val canConnect: () -> Boolean,
    private val log: Log
) : CharacteristicStream {

    private val lock: ReentrantLock = ReentrantLock()

    private val condition: Condition = lock.newCondition()

    @Volatile
    private var refCount = 0

    @Volatile
    private var state = STATE_INITIALIZED

    override fun getReader(): CharacteristicValueReader {
            // The reference is taken before waiting, so the worker thread has been started by the
            // time this call blocks.
            addRef()
            if (state == STATE_INITIALIZED) {
                // The worker sets DISCONNECTED and signals on every exit, so this wait also ends
                // when connecting fails.
                lock.withLock { while (state == STATE_INITIALIZED) condition.awaitUninterruptibly() }

                // Releases the reference taken above so a failed reader does not hold the count
                // up; reaching zero closes the socket.
                if (state == STATE_DISCONNECTED) {
                    removeRef()
                    throw IOException("Connection to $deviceName can not be established")
                }
            }

            return SocketReader(buffer.newReader())
        }

    /**
     * Returns at once; the returned SocketWriter waits for the connection on its first write
     * instead.
     */
    override fun getWriter(): CharacteristicValueWriter =
        SocketWriter(dataWriter).also { addRef() }

    private val buffer: RoundBuffer = RoundBuffer()

    /**
     * copyOfRange takes bytes from offset up to index length, so offset 0 with length 10 writes
     * bytes 0 to 9. On IOException the error goes to the writer and the buffer, the socket is
     * closed, and the callback still returns true.
     */
    private val dataWriter = SharedDataWriter { writer, chunk, offset, length ->
        try {
            socket.outputStream.let {
                it.write(chunk.copyOfRange(offset, length))
                it.flush()
                log.d("Device -> Peripheral $chunk")
            }
            true
        } catch (e: IOException) {
            writer.error(e)
            buffer.error(e)
            socket.close()
            true
        }
    }

    // The first reference starts the reading thread
    private fun addRef() {
        // The increment happens under the lock, so only the caller that moves the count from 0 to
        // 1 starts the worker.
        when (lock.withLock { ++refCount }) {
            1 -> MonitoredThreads.thread("bt-worker-$deviceName", true) { readingLoop() }.apply { start() }
        }
    }

    private fun removeRef() {
        // A count below zero means a release with no matching addRef, and it is reported as an
        // AssertionError.
        when (val refsCount = lock.withLock { --refCount }) {
            0 -> {
                buffer.close()
                dataWriter.close()
                socket.close()
            }
            else -> if (refsCount < 0) throw AssertionError("Unexpected refs count $refsCount")
        }
    }

    private fun readingLoop() {
        log.d("Starting thread, state: $state")

        // When canConnect is false nothing connects; falling through to DISCONNECTED then wakes
        // waiters, and getReader throws.
        if (!canConnect()) {
            buffer.close()
            dataWriter.close()
        } else {
            try {
                // Waits at most one second for the shared connection lock; the TimeoutException is
                // handled below like any other failure.
                if (!connectionLock.lock(1, TimeUnit.SECONDS)) throw TimeoutException()
                try {
                    // close() may already have set DISCONNECTED, and in that case connect is
                    // skipped.
                    if (state == STATE_INITIALIZED) {
                        socket.connect()
                        onConnected()
                    }
                } finally {
                    connectionLock.unlock()
                }

                // Waiters are signalled in both branches, but the read loop runs only if nothing
                // closed the connection meanwhile.
                if (lock.withLock {
                        condition.signalAll()
                        if (state == STATE_INITIALIZED) {
                            state = STATE_CONNECTED
                            true
                        } else false
                    }) {
                    // use closes the socket when the loop ends or throws.
                    socket.use {
                        val buf = ByteArray(64)
                        var offset = 0
                        // read returns -1 at end of stream, which ends the loop. A read of 20
                        // bytes pushes buf[0..20), and a read of 0 bytes pushes nothing.
                        while (offset >= 0) {
                            offset = socket.inputStream.read(buf)
                            if (offset > 0) buffer.push(buf, 0, offset)
                        }
                        buffer.close()
                    }
                }
            } catch (t: Throwable) {
                log.e("Reading error", t)
                buffer.error(t)
                dataWriter.error(t)
            }
        }

        // Reached on every path out of the worker, so blocked getReader and write calls are always
        // released.
        lock.withLock {
            state = STATE_DISCONNECTED
            condition.signalAll()
        }
        onDisconnected()

        log.d("Stopping thread")
    }

    private inner class SocketReader(private var reader: BufferReader?) : CharacteristicValueReader {
        override fun read(): DataChunk? {
            return reader?.let { buffer.read(it)?.also { chunk -> log.d("Device <- Peripheral $chunk") } }
        }

        override fun close() {
            // The reference is released only when buffer.closeReader returns true, and clearing
            // reader makes a second close do nothing.
            reader?.let { reader -> if (buffer.closeReader(reader)) removeRef() }
            reader = null
        }
    }

    private inner class SocketWriter(private var writer: DataWriter?) : CharacteristicValueWriter {
        private val closed = AtomicBoolean(false)
        override fun write(chunk: DataChunk) {
            // After a failed connection the write still reaches dataWriter, which by then has been
            // closed or given the error.
            if (state == STATE_INITIALIZED) lock.withLock { while (state == STATE_INITIALIZED) condition.awaitUninterruptibly() }
            writer?.write(chunk, chunk.size)
        }

        override fun close() {
            // compareAndSet ensures each writer releases exactly one reference, however often
            // close is called.
            if (closed.compareAndSet(false, true)) {
                writer = null
                removeRef()
            }
        }
    }

    /**
     * Independent of refCount: marking DISCONNECTED makes blocked getReader calls throw and stops
     * the worker from connecting if it has not done so yet.
     */
    override fun close() {
        lock.withLock {
            state = STATE_DISCONNECTED
            condition.signalAll()
        }

        socket.close()

        buffer.close()

        dataWriter.close()
    }

    private companion object {

        private const val STATE_INITIALIZED = 0

        private const val STATE_CONNECTED = 1

        private const val STATE_DISCONNECTED = 2
    }
}
