package ru.pelveno.printer.reply;

import ru.pelveno.terminal.model.TerminalId;
import ru.pelveno.terminal.transport.TransactionCallback2;

public class TextReplyListener implements ReplyListener {

  private final TransactionCallback2 callback;

  public TextReplyListener(TransactionCallback2 callback) {
    this.callback = callback;
  }

  @Override
  public void onReply(byte[] reply) {
    callback.onMessage(new TerminalId(new String(reply, 8, reply.length - 8)));
  }
}
