package com.zalsavel.payments.android.readers.vendors.datecs.crone

import com.zalsavel.payments.android.bluetooth.CharacteristicValueReader
import com.zalsavel.payments.android.core.DataChunk
import java.io.Closeable
import java.io.IOException

/** Collects one plain Crone frame (V1 and the Touch pinpad). */
internal class CroneDataCollectorV1 : CroneDataCollector<CroneCommand>() {
    override fun build(): CroneCommand = CroneCommand.wrap(command)
}

/** Collects one V2 container, plain or encrypted. */
internal class CroneDataCollectorV2 : CroneDataCollector<ResponseContainer>() {
    override fun build(): ResponseContainer = ResponseContainer.wrap(command)
}

/**
 * Cuts the chunks a characteristic delivers into whole frames: a frame may span chunks and a chunk
 * may hold several frames. read returns null once the characteristic is closed.
 */
internal abstract class CroneFrameReader<T>(private val reader: CharacteristicValueReader) : Closeable {
    private var chunk: ByteArray = ByteArray(0)
    private var offset = 0
    private var collector = newCollector()

    protected abstract fun newCollector(): CroneDataCollector<T>

    @Throws(IOException::class)
    fun read(): T? {
        while (!collector.isReady()) {
            if (offset == chunk.size) {
                val next: DataChunk = reader.read() ?: return null
                chunk = next.copyOfRange()
                offset = 0
            }
            offset = collector.append(chunk, offset, chunk.size - offset)
        }
        return collector.build().also { collector = newCollector() }
    }

    override fun close() = reader.close()
}

internal class CroneCommandReaderV1(reader: CharacteristicValueReader) : CroneFrameReader<CroneCommand>(reader) {
    override fun newCollector() = CroneDataCollectorV1()
}

internal class CroneCommandReaderV2(reader: CharacteristicValueReader) : CroneFrameReader<ResponseContainer>(reader) {
    override fun newCollector() = CroneDataCollectorV2()
}
