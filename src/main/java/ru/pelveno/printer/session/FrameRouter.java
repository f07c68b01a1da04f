/*
 * Sends each incoming frame to one of three handlers, chosen by the device type byte at index 8.
 * LAN frames go to the socket handler, printer frames go to the text collector, and every other
 * type goes to the status responder. All three reply through the same encoder.
 */
package ru.pelveno.printer.session;

import ru.pelveno.reader.channel.FrameEncoder;
import ru.pelveno.terminal.transport.FrameSink;
import ru.pelveno.terminal.transport.SharedString;
import ru.pelveno.reader.codes.DeviceType;

public class FrameRouter implements FrameSink {

  private final FrameListener lanHandler;
  private final FrameListener statusHandler;
  private final FrameListener printerHandler;

  /**
   * The printer handler is given printerOutput so that the text it collects can be read elsewhere
   * through that shared string.
   */
  public FrameRouter(FrameEncoder listener, SharedString printerOutput) {
    lanHandler = new LanFrameHandler(listener);
    printerHandler = new PrinterFrameHandler(listener, printerOutput);
    statusHandler = new StatusFrameHandler(listener);
  }

  @Override
  public void accept(byte[] frame) {
    DeviceType deviceType = DeviceType.fromCode(frame[8]);
    if (deviceType == DeviceType.LAN) lanHandler.onFrame(frame);
    else if (deviceType == DeviceType.PRINTER) printerHandler.onFrame(frame);
    else statusHandler.onFrame(frame);
  }
}
