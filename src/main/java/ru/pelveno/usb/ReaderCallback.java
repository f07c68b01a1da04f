/*
 * Events the USB layer reports to the host: connection, terminal identity, receipts, errors and
 * disconnection.
 */
package ru.pelveno.usb;

import ru.pelveno.terminal.model.TerminalId;
import ru.pelveno.terminal.model.TransactionReceipt;

public interface ReaderCallback {

    void onConnected();
    void onSessionEvent(TerminalId deviceInfo);
    void onPacket(TransactionReceipt response);
    void onError2();
    void onDisconnected();
}
