package com.zalsavel.payments.android.readers.core

import com.zalsavel.payments.android.readers.core.configuration.ReaderConfiguration

/**
 * The state of a Reader as the manager, the configurator and the payment see it. Each vendor's
 * own states implement one of these kinds; the kinds that follow GetInfo carry the reader's info,
 * and those after configuration also its stats.
 */
interface ReaderState {
    interface Initial : ReaderState
    interface Connecting : ReaderState
    interface Disconnecting : ReaderState
    interface Disconnected : ReaderState

    /** The reader answered with something it cannot be used with: it is disabled. */
    interface Invalid : ReaderState
    interface FallingInSleep : ReaderState
    interface Sleeping : ReaderState
    interface WakingUp : ReaderState

    /** Connected, its info not yet asked for. */
    interface Unknown : ReaderState

    interface NotConfigured : ReaderState {
        val info: CardReaderInfo
    }

    interface Configuring : ReaderState {
        val info: CardReaderInfo
    }

    interface Configured : ReaderState {
        val info: CardReaderInfo
        val stats: CardReaderStats
        val configuration: ReaderConfiguration
    }

    interface Ready : ReaderState {
        val info: CardReaderInfo
        val stats: CardReaderStats
    }

    interface WaitingForAmount : ReaderState {
        val info: CardReaderInfo
        val stats: CardReaderStats
    }

    interface Updating : ReaderState {
        val info: CardReaderInfo
        val stats: CardReaderStats
        val configuration: ReaderConfiguration
    }

    interface InTransaction : ReaderState {
        val info: CardReaderInfo
        val stats: CardReaderStats
    }
}
