package com.zalsavel.payments.android.readers.core.update

/**
 * The reader's software is up to date, or an update is running with a progress in percent.
 */
interface ReaderUpdateStatus {
    object UpToDate : ReaderUpdateStatus {
        override fun toString() = "UpToDate"
    }

    interface InProgress : ReaderUpdateStatus {
        val progress: Int
    }
}
