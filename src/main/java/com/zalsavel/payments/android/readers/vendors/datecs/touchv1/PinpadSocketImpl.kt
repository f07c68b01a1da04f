/*
 * Turns a stream pair into a socket of Crone commands. read() fills a 1024-byte buffer and feeds a
 * collector until a frame is ready, write() sends chunks, and close() is also handed to
 * registerListener.
 */
package com.zalsavel.payments.android.readers.vendors.datecs.touchv1

import com.zalsavel.payments.android.core.DataChunk
import com.zalsavel.payments.android.readers.vendors.datecs.crone.CroneCommand
import com.zalsavel.payments.android.readers.vendors.datecs.crone.CroneDataCollectorV1
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

internal class PinpadSocketImpl(
    private val input: InputStream,
    private val output: OutputStream,
    registerListener: (on: () -> Unit) -> PinpadOffListener
) : PinpadSocket {
    @Volatile
    private var closed = false

    /**
     * offset and read persist across read() calls, so bytes after a completed frame are consumed
     * by the next call before the stream is read again.
     */
    private var offset = 0
    private var read = 0
    private var builder: CroneDataCollectorV1 = CroneDataCollectorV1()
    private var buffer: ByteArray = ByteArray(1024)

    init {
        registerListener(::close)
    }

    override fun read(): CroneCommand? {
        if (closed) {
            return null
        }
        return try {
            while (!builder.isReady()) {
                if (offset == read || read == 0) {
                    offset = 0
                    read =
                        input.read(buffer, offset, buffer.size)
                }
                if (read > 0) {
                    offset =
                        builder.append(buffer, offset, read - offset)
                } else if (read < 0) {
                    // End of stream leaves a negative count in read, so every later call also
                    // returns null.
                    return null
                }
            }

            val data = builder.build()
            builder = CroneDataCollectorV1()
            data
        } catch (e: IOException) {
            null
        }
    }

    @Throws(IOException::class)
    override fun write(chunk: DataChunk) {
        if (closed) {
            return
        }

        output.write(chunk.copyOfRange())
        output.flush()
    }

    override fun close() {
        // Set first so later read() and write() calls return without touching the streams. Each
        // close ignores its own IOException so that the other stream still gets closed.
        closed = true

        try {
            input.close()
        } catch (e: IOException) {
        }
        try {
            output.close()
        } catch (e: IOException) {
        }
    }
}
