/*
 * Turns a stream of characteristic values into whole response containers. Each value is fed to a
 * collector until the collector is ready, and then a fresh collector starts on the next response.
 */
package com.zalsavel.payments.android.readers.vendors.miura.command

import com.zalsavel.payments.android.bluetooth.CharacteristicValueReader
import java.io.IOException

internal class ContainerReaderImpl(private val reader: CharacteristicValueReader) : MiuraContainerReader {
    private var collector = MiuraContainerCollector.create()
    private var chunk = byteArrayOf()
    private var offset = 0

    @Throws(IOException::class)
    override fun read(): ResponseContainer? {
        // Wait while collector is not ready and feed it with chunks of data
        while (!collector.isReady) {
            if (offset == chunk.size) {
                // A null read ends the call with null. Any partly collected frame stays in the
                // collector, and the next call continues from it.
                chunk = reader.read()?.let { it.copyOfRange(0, it.size) } ?: return null
                offset = 0
            }
            offset = collector.append(chunk, offset)
        }

        val container = collector.build()
        // The collector is replaced here. Otherwise the next call would find it still ready and
        // return the same container again.
        collector = MiuraContainerCollector.create()
        return container
    }

    @Throws(IOException::class)
    override fun close() {
        reader.close()
    }
}
