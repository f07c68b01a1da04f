/*
 * Routes each complete terminal message to a reply handler chosen by the command last sent.
 * AbstractApduCommand.execute stores that command through setCommand before sending. accept then
 * creates a fresh ReceiptParser for TRANSACTION or a TextReplyListener for GET_INFO, and passes
 * the frame to it.
 */
package ru.pelveno.terminal.transport.handler;

import ru.pelveno.terminal.protocol.CommandCode;
import ru.pelveno.terminal.transport.FrameSink;
import ru.pelveno.terminal.transport.SharedString;
import ru.pelveno.terminal.transport.TransactionCallback;
import ru.pelveno.printer.reply.ReceiptParser;
import ru.pelveno.printer.reply.ReplyListener;
import ru.pelveno.printer.reply.TextReplyListener;

public class FrameRouter implements FrameSink {

    private final TransactionCallback callback;

    /**
     * volatile so a value set on the command thread is seen by whichever thread calls accept.
     */
    private volatile CommandCode command;

    private ReplyListener handler;

    private final SharedString session;

    public FrameRouter(TransactionCallback callback, SharedString session) {
        this.callback = callback;
        this.session = session;
    }

    public void setCommand(CommandCode command) {
        this.command = command;
    }

    @Override
    public void accept(byte[] frame) {
        // setCommand must have been called first, since a switch on a null enum throws
        // NullPointerException.
        switch (command) {
            case TRANSACTION:
                handler = new ReceiptParser(callback, session);
                break;
            case GET_INFO:
                handler = new TextReplyListener(callback);
                break;
            // For other commands, the handler from the previous frame is used again.
            default:
                break;
        }
        handler.onReply(frame);
    }
}
