/*
 * Callbacks a serial device uses to hand over received data and report errors.
 */
package usb.serial.ftdi;

public interface SerialCallback {
    void onData(ReceivedData received);
    void onError(int type, String message);
}
