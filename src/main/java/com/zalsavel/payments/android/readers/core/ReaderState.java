package com.zalsavel.payments.android.readers.core;

import com.zalsavel.payments.android.readers.core.configuration.ReaderConfiguration;

/**
 * The state of a Reader as the manager, the configurator and the payment see it. Each vendor's
 * own states implement one of these kinds; the kinds that follow GetInfo carry the reader's info,
 * and those after configuration also its stats and configuration.
 */
public interface ReaderState {
    interface Initial extends ReaderState {
    }

    interface Connecting extends ReaderState {
    }

    interface Disconnecting extends ReaderState {
    }

    interface Disconnected extends ReaderState {
    }

    /** The reader answered with something it cannot be used with: it is disabled. */
    interface Invalid extends ReaderState {
    }

    interface FallingInSleep extends ReaderState {
    }

    interface Sleeping extends ReaderState {
    }

    interface WakingUp extends ReaderState {
    }

    /** Connected, its info not yet asked for. */
    interface Unknown extends ReaderState {
    }

    interface NotConfigured extends ReaderState {
        CardReaderInfo getInfo();
    }

    interface Configuring extends ReaderState {
        CardReaderInfo getInfo();
    }

    /** A configured reader, with what it last reported and the configuration it runs. */
    interface Connected extends ReaderState {
        CardReaderInfo getInfo();

        CardReaderStats getStats();

        ReaderConfiguration getConfiguration();
    }

    interface Configured extends Connected {
    }

    interface Ready extends Connected {
    }

    interface WaitingForAmount extends Connected {
    }

    interface Updating extends Connected {
    }

    interface InTransaction extends Connected {
    }
}
