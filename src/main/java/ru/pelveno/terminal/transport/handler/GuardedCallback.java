/*
 * Wraps a ReaderCallback so each result first clears the ExecutionGuard, letting the next exchange
 * start, and is then forwarded: messages to onSessionEvent and receipts to onPacket.
 */
package ru.pelveno.terminal.transport.handler;

import ru.pelveno.usb.ReaderCallback;
import ru.pelveno.terminal.model.TerminalId;
import ru.pelveno.terminal.model.TransactionReceipt;
import ru.pelveno.terminal.session.ExecutionGuard;
import ru.pelveno.terminal.transport.TransactionCallback;

/**
 * Resets the execution guard before forwarding results to the receiver.
 */
public class GuardedCallback implements TransactionCallback {

    private final ExecutionGuard guard;

    private ReaderCallback receiver;

    public GuardedCallback(ExecutionGuard guard, ReaderCallback receiver) {
        this.guard = guard;
        this.receiver = receiver;
    }

    @Override
    public void onMessage(TerminalId message) {
        // Resetting before forwarding lets a receiver start a new exchange from inside its
        // callback, and runOnce will accept it.
        reset();
        receiver.onSessionEvent(message);
    }

    @Override
    public void onReceipt(TransactionReceipt receipt) {
        reset();
        receiver.onPacket(receipt);
    }

    private void reset() {
        guard.reset();
    }
}
