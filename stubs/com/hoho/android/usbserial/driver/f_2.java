package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for usb-serial-for-android's driver of one device (see h): one port.
 */
public class f_2 {

    private final UsbDevice device;
    private final List<g> ports;

    f_2(UsbDevice device) {
        this.device = device;
        this.ports = Collections.singletonList(new g(this));
    }

    public UsbDevice a() {
        return device;
    }

    public List<g> b() {
        return ports;
    }
}
