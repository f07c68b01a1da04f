// Stand-in for the PAX POSLink SDK (vendor SDK, served by no registry): written from its callers in this
// tree, with only the members they use.
package com.pax.poslink.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

/** The USB devices attached to this device. */
public final class UsbUtil {
    private UsbUtil() {
    }

    public static List<UsbDevice> getDevices(Context context) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        return manager == null ? new ArrayList<>() : new ArrayList<>(manager.getDeviceList().values());
    }
}
