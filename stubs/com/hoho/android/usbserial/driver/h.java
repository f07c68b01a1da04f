package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for usb-serial-for-android's driver prober (no registry serves that library), under
 * the name its callers use: every attached device gets a driver with one bulk port.
 */
public class h {

    private static final h DEFAULT = new h();

    public static h a() {
        return DEFAULT;
    }

    public f_2 a(UsbDevice device) {
        return new f_2(device);
    }

    public List<f_2> a(UsbManager usbManager) {
        List<f_2> drivers = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) drivers.add(new f_2(device));
        return drivers;
    }
}
