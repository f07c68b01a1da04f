/*
 * Defines a response container that is filled frame by frame through append and becomes ready
 * after its last frame.
 */
package com.zalsavel.payments.android.readers.vendors.miura.command

internal interface MultipartResponseContainer : ResponseContainer {

    fun append(value: ByteArray, offset: Int = 0, length: Int = value.size - offset)

    override val isReady: Boolean

    companion object {
        fun create(): MultipartResponseContainer = MultipartContainerImpl()
    }

}
