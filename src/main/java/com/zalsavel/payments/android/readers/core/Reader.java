/*
 * Defines a reader that takes commands, returning a boolean for each, and exposes its ReaderState
 * through an observable State.
 */
package com.zalsavel.payments.android.readers.core;

import com.zalsavel.android.commons.state.State;

public interface Reader {
    boolean command(ReaderCommand command);

    State<ReaderState> getState();

    Companion Companion = new Companion();

    final class Companion {
        private Companion() {
        }
    }
}
