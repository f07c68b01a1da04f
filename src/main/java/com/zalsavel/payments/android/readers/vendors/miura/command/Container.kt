package com.zalsavel.payments.android.readers.vendors.miura.command

/**
 * A Miura frame: its declared data size, and whether its checksum holds.
 */
internal interface Container {
    val dataSize: Int
    val isValid: Boolean
}

/**
 * A frame received from the reader; isReady once all parts of a multi-frame answer are in, and
 * isUnsolicited for events the reader sends on its own.
 */
internal interface ResponseContainer : Container {
    val isUnsolicited: Boolean
    val isReady: Boolean

    fun toResponse(): Response
}
