/*
 * Opens, closes and reports the state of a USB connection to a reader.
 */
package ru.pelveno.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

public interface UsbConnector {

    void connect(UsbDevice device, UsbManager usbManager);
    void disconnect();
    boolean isConnected();
}
