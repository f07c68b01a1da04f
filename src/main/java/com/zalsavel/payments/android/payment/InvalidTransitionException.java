/*
 * Error thrown for an action that the current transaction state does not accept. Because it is an
 * AssertionError, a catch block for Exception does not catch it.
 */
package com.zalsavel.payments.android.payment;

final class InvalidTransitionException extends AssertionError {
    public InvalidTransitionException(Transaction.State state, Transaction.Action action) {
        super("Invalid action " + action + " in state " + state.getClass().getSimpleName());
    }
}
