package ru.pelveno.printer.session;

import ru.pelveno.reader.channel.FrameEncoder;

/*
  Answers frames addressed to devices other than LAN and printer.
*/
public class StatusFrameHandler implements FrameListener {

  private final FrameEncoder listener;

  public StatusFrameHandler(FrameEncoder listener) {
    this.listener = listener;
  }

  @Override
  public void onFrame(byte[] command) {
    byte[] response = new byte[12];
    response[00] = (byte) 0xFC;
    response[01] = 0x05;
    System.arraycopy(command, 3, response, 3, 3);
    response[06] = (byte) 0b10000000;
    // copy device type
    response[8] = command[8];
    listener.send(response);
  }
}
