/*
 * Turns a reply frame into text and passes it to the transaction callback as a message.
 */
package ru.pelveno.printer.reply;

import ru.pelveno.terminal.model.TerminalId;
import ru.pelveno.terminal.transport.TransactionCallback;

public class TextReplyListener implements ReplyListener {

  private final TransactionCallback callback;

  public TextReplyListener(TransactionCallback callback) {
    this.callback = callback;
  }

  @Override
  public void onReply(byte[] reply) {
    // The first eight bytes are skipped, and the rest is decoded with the platform default
    // charset.
    callback.onMessage(new TerminalId(new String(reply, 8, reply.length - 8)));
  }
}
