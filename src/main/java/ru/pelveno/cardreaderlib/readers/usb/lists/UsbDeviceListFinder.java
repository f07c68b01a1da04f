/*
 * ConvertingFinder fixed to UsbDevice lists and name conversion, so findByKey returns the first
 * device whose getDeviceName equals the key.
 */
package ru.pelveno.cardreaderlib.readers.usb.lists;

import android.hardware.usb.UsbDevice;

import java.util.List;

import ru.pelveno.cardreaderlib.readers.lookup.ConvertingFinder;
import ru.pelveno.cardreaderlib.readers.usb.converters.UsbDeviceNameConverter;

public class UsbDeviceListFinder extends ConvertingFinder<UsbDevice, List<UsbDevice>, UsbDeviceNameConverter> {
    public UsbDeviceListFinder( List<UsbDevice> items,  UsbDeviceNameConverter converter) {
        super(items, converter);
    }

}
