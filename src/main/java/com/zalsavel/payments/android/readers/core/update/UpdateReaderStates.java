package com.zalsavel.payments.android.readers.core.update;

import com.zalsavel.payments.android.readers.core.ReaderState;

/**
 * The Updating states of a reader's software update: running, failed, or rebooting into the new
 * software.
 */
public interface UpdateReaderStates extends ReaderState.Updating {
    interface Started extends UpdateReaderStates {
    }

    interface Failed extends UpdateReaderStates {
        UpdateReaderError getError();
    }

    interface Rebooting extends UpdateReaderStates {
    }
}
