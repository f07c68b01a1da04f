package com.zalsavel.payments.android.readers.vendors.miura.command

/**
 * Collects frames: first the 3-byte header, whose last byte holds the data size,
 * then the data and the checksum. Every complete frame is appended to the
 * multipart container.
 */
internal class FrameCollector : MiuraContainerCollector {
    // Temporary buffer for the current frame; holds only the header until the frame size is known
    private var buffer = ByteArray(3)
    /**
     * Starts at the header size, 3.
     */
    private var expectedSize = buffer.size
    private val container = MultipartResponseContainer.create()
    private var filled = 0

    override val isReady: Boolean
        get() = container.isReady

    override fun append(value: ByteArray, offset: Int, length: Int): Int {
        var inputOffset = 0
        // Stops once the response is complete, so bytes after it stay unconsumed for the next
        // response.
        while (!container.isReady && inputOffset < length) {
            // Amount of data to copy
            val possible = Math.min(expectedSize - filled, length - inputOffset)

            // Just copy data from value to buffer
            System.arraycopy(value, offset + inputOffset, buffer, filled, possible)
            // Increase filled
            filled += possible
            inputOffset += possible

            // Check if we got everything we need in the incoming value
            if (filled == expectedSize) {
                // That was header only
                if (filled == 3) {
                    // Adds the data size byte, 3 header bytes and 1 checksum byte. A size byte of
                    // 0x10 gives a 20-byte frame.
                    expectedSize = (buffer[2].toInt() and 0xFF) + 4
                    // Prepare the next buffer
                    val tmp = ByteArray(expectedSize)
                    // Copy the header to that buffer
                    System.arraycopy(buffer, 0, tmp, 0, buffer.size)
                    // Copy data to that buffer
                    val dataInCurrent = Math.min(
                        expectedSize - (buffer.size),
                        length - inputOffset
                    )
                    System.arraycopy(value, offset + inputOffset, tmp, buffer.size, dataInCurrent)
                    // Copied data size is header size (3) and data size we had just copied
                    filled = buffer.size + dataInCurrent
                    // Change temporary buffer
                    buffer = tmp
                    // Mark the copied data as consumed
                    inputOffset += dataInCurrent
                }
                // The frame may be complete right after the header step, or only on a later call.
                if (filled == expectedSize) {
                    container.append(buffer)
                    expectedSize = 3
                    filled = 0
                    buffer = ByteArray(expectedSize)
                }
            }
        }
        // Returns an absolute index into value, so the caller can pass it back as the next offset.
        return inputOffset + offset
    }

    override fun build(): ResponseContainer {
        return container
    }
}
