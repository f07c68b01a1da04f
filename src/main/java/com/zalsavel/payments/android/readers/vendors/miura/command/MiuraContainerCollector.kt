package com.zalsavel.payments.android.readers.vendors.miura.command

internal interface MiuraContainerCollector {

    /**
     * Consumes [length] bytes from [value], starting at [offset].
     *
     * Returns the offset after the last consumed byte. Once [isReady] returns true, call [build] to get the result container.
     */
    fun append(value: ByteArray, offset: Int = 0, length: Int = value.size - offset): Int

    /**
     * True once a whole response, possibly spread over several frames, has been collected.
     */
    val isReady: Boolean

    fun build(): ResponseContainer

    companion object {
        fun create(): MiuraContainerCollector = FrameCollector()
    }
}
