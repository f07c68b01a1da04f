/*
 * Callbacks through which CardReaderSession reports reader lifecycle changes and newly found USB
 * devices to its owner.
 */
package ru.pelveno.reader.session.listener;

import android.hardware.usb.UsbDevice;

import java.util.HashMap;

import ru.pelveno.cardreaderlib.reader.BaseCardReader;

public interface SessionListener {

    void onReaderReleased(BaseCardReader reader);
    void onReaderOpened(BaseCardReader reader);
    void onReaderFailed(BaseCardReader reader);
    void onDevicesAttached(HashMap<String, UsbDevice> deviceList);
}
