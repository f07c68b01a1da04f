/*
 * Lets several threads write chunks through one write callback, one whole chunk at a time in
 * arrival order. Each write() draws a ticket under a fair lock and waits on the ready condition
 * until its ticket is current, then feeds the chunk to the callback as consecutive offset ranges.
 * error() stores a failure that makes waiting and later writes throw, close() ends all writing,
 * and verify() only wakes waiters.
 */
package com.zalsavel.payments.android.bluetooth;

import com.zalsavel.payments.android.core.DataChunk;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import kotlin.jvm.functions.Function4;

public final class SharedDataWriter implements DataWriter {

    private final Condition ready;
    private boolean isClosed;

    private Throwable error;

    private final ReentrantLock lock;

    /**
     * Both counters wrap from Integer.MAX_VALUE to 0 in the same way, so a ticket stays comparable
     * with currentTicket after overflow.
     */
    private int nextTicket;
    private int currentTicket;

    private final Function4<DataWriter, DataChunk, Integer, Integer, Boolean> write;

    @SuppressWarnings("unchecked")
    public SharedDataWriter(Function4<? super DataWriter, ? super DataChunk, ? super Integer, ? super Integer, Boolean> write) {
        super();
        this.write = (Function4<DataWriter, DataChunk, Integer, Integer, Boolean>) write;
        this.lock = new ReentrantLock(true);
        this.ready = this.lock.newCondition();
    }

    @Override
    @SuppressWarnings("WeakerAccess")
    public void write(DataChunk chunk, int maxChunkSize) {
        try {
            lock.lock();
            try {
                // Tickets make concurrent writers take turns in the order they arrived
                int ticket = nextTicket;
                nextTicket = (nextTicket != Integer.MAX_VALUE) ? (nextTicket + 1) : 0;

                int written = 0;
                // After close() the loop exits and write() returns normally, even with part of the
                // chunk unwritten or an error stored.
                while (!isClosed) {
                    if (error != null) {
                        throw sneakyRethrow(new IOException("Can't write data.", error));
                    }
                    boolean handled = false;
                    if (ticket == currentTicket) {
                        // The whole chunk is done, so the turn passes to the next ticket and its
                        // waiter is woken. A zero-size chunk passes the turn at once.
                        if (written == chunk.getSize()) {
                            currentTicket = (currentTicket != Integer.MAX_VALUE) ? (currentTicket + 1) : 0;
                            ready.signalAll();
                            break;
                        }
                        // Example: size 50 with maxChunkSize 20 gives the ranges [0,20), [20,40)
                        // and [40,50).
                        int bytes = Math.min(maxChunkSize, chunk.getSize() - written);
                        handled = write.invoke(this, chunk, written, written + bytes);
                        written += bytes;
                    }
                    // After a true return the turn holder sends its next range at once. After a
                    // false return, which still counts the range as written without resending it,
                    // or while waiting for its turn, a writer sleeps until signalled, for example
                    // by verify(). Ten seconds without a signal store a TimeoutException that
                    // fails every waiting writer.
                    if (!handled && !ready.await(10L, TimeUnit.SECONDS)) {
                        error = new TimeoutException();
                        ready.signalAll();
                    }
                }
            } finally {
                lock.unlock();
            }
        } catch (Throwable thrown) {
            throw sneakyRethrow(thrown);
        }
    }

    @Override
    public void error(Throwable error) {
        lock.lock();
        try {
            this.error = error;
            ready.signalAll();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void verify() {
        lock.lock();
        try {
            ready.signalAll();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void close() {
        lock.lock();
        try {
            isClosed = true;
            ready.signalAll();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Rethrows a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
