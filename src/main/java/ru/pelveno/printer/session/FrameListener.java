/*
 * Contract for receiving one incoming command frame at a time.
 */
package ru.pelveno.printer.session;

public interface FrameListener {
  void onFrame(byte[] command);
}
