/*
 * Listener for reader events: discovered USB devices in a string-keyed map, start, stop and error.
 */
package ru.pelveno.cardreaderlib.callbacks;

import android.hardware.usb.UsbDevice;

import java.util.HashMap;

public interface ReaderEventListener
{
    void onDevicesFound(HashMap<String, UsbDevice> usbDeviceList);
    void onStarted();
    void onStopped();
    void onError();
}
