package ru.pelveno.cardreaderlib.callbacks;

import android.hardware.usb.UsbDevice;

import java.util.HashMap;

/**
 * Reader lifecycle notifications. onError carries no detail about the failure.
 */
public interface ReaderEventListener
{
    void onFindDevice(HashMap<String, UsbDevice> usbDeviceList);
    void onStart();
    void onStop();
    void onError();
}
