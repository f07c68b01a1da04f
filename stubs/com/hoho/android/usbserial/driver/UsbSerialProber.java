// Stand-in for usb-serial-for-android (no registry serves it): the driver prober.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for usb-serial-for-android's driver prober (no registry serves that library), under
 * the name its callers use: every attached device gets a driver with one bulk port.
 */
public class UsbSerialProber {

    private static final UsbSerialProber DEFAULT = new UsbSerialProber();

    public static UsbSerialProber getDefaultProber() {
        return DEFAULT;
    }

    public UsbSerialDriver probeDevice(UsbDevice device) {
        return new UsbSerialDriver(device);
    }

    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) drivers.add(new UsbSerialDriver(device));
        return drivers;
    }
}
