package com.zalsavel.payments.android.readers.core

import com.zalsavel.payments.android.readers.core.update.ReaderUpdateStatus

/**
 * What a connected reader last reported about its card slot, its battery and its software update.
 */
interface CardReaderStats {
    val cardPresenceState: CardPresenceState
    val batteryState: ReaderBatteryState
    val updateStatus: ReaderUpdateStatus

    companion object
}
