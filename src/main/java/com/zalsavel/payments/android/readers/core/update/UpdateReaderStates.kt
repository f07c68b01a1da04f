package com.zalsavel.payments.android.readers.core.update

import com.zalsavel.payments.android.readers.core.ReaderState

/**
 * The Updating states of a reader's software update: running, failed, or rebooting into the new
 * software.
 */
interface UpdateReaderStates : ReaderState.Updating {
    interface Started : UpdateReaderStates

    interface Failed : UpdateReaderStates {
        val error: UpdateReaderError
    }

    interface Rebooting : UpdateReaderStates
}
