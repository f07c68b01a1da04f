/*
 * Result sink for terminal replies: onMessage delivers a TerminalId and onReceipt a finished
 * TransactionReceipt. GuardedCallback implements it.
 */
package ru.pelveno.terminal.transport;

import ru.pelveno.terminal.model.TerminalId;
import ru.pelveno.terminal.model.TransactionReceipt;

/**
 * Transaction callback methods.
 */
public interface TransactionCallback {

    void onMessage(TerminalId message);

    void onReceipt(TransactionReceipt receipt);
}
