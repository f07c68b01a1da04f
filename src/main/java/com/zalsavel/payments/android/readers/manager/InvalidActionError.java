/*
 * Carries the rejected action and the manager state it arrived in, both in its message.
 */
package com.zalsavel.payments.android.readers.manager;

final class InvalidActionError extends AssertionError {

    public InvalidActionError(ReadersManager.State state, ReadersManager.Action action) {
        super("Invalid action " + action + " in state " + state);
    }
}
