/*
 * Gathers printer text from WRITE frames and publishes it as one string to printerOutput when a
 * CLOSE arrives. OPEN, WRITE and CLOSE are each acknowledged with a 12-byte reply. Other codes get
 * no answer.
 */
package ru.pelveno.printer.session;

import android.annotation.TargetApi;

import java.nio.charset.Charset;

import ru.pelveno.reader.channel.FrameEncoder;
import ru.pelveno.reader.codec.ByteArrays;
import ru.pelveno.terminal.transport.SharedString;
import ru.pelveno.reader.codes.CommandCode;

public class PrinterFrameHandler implements FrameListener {

  private final FrameEncoder listener;
  private final SharedString printerOutput;
  /**
   * Holds the lines of the current print job until the next CLOSE.
   */
  private StringBuilder buffer = new StringBuilder();

  public PrinterFrameHandler(FrameEncoder listener, SharedString printerOutput) {
    this.listener = listener;
    this.printerOutput = printerOutput;
  }

  @Override
  public void onFrame(byte[] command) {
    CommandCode code = CommandCode.fromCode(command[7]);
    switch (code) {
      case OPEN:
        sendAck(command);
        break;
      case WRITE:
        handleWrite(command);
        break;
      case CLOSE:
        handleClose(command);
        break;
    }
  }

  @TargetApi(9)
  private void handleWrite(byte[] command) {
    // The payload runs from byte 13 to the end. It is unmasked, decoded as windows-1251, trimmed,
    // and stored as one line.
    String s = new String(
        ByteArrays.unmaskBytes(ByteArrays.copyRange(command, 13, command.length)),
        Charset.forName("windows-1251")
    ).trim();
    buffer.append(s).append("\n");
    sendAck(command);
  }

  private void handleClose(byte[] command) {
    // The text is published before the buffer is replaced, so the next job starts empty.
    printerOutput.setValue(buffer.toString());
    buffer = new StringBuilder();
    sendAck(command);
  }

  private void sendAck(byte[] command) {
    // Создать шаблон ответа
    byte[] responseTemplate = new byte[12];
    // Unlike the LAN replies, byte 0 stays zero here.
    responseTemplate[01] = 0x05;
    System.arraycopy(command, 3, responseTemplate, 3, 3);
    responseTemplate[06] = (byte) 0b10000000;
    // copy device type
    responseTemplate[8] = command[8];
    listener.send(responseTemplate);
  }
}
