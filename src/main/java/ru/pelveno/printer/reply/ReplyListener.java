/*
 * Contract for receiving one raw reply frame from the device.
 */
package ru.pelveno.printer.reply;

public interface ReplyListener {
  void onReply(byte[] reply);
}
