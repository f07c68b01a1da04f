/*
 * Guava Converter from a UsbDevice to its getDeviceName string. Only the forward direction
 * produces a value.
 */
package ru.pelveno.cardreaderlib.readers.usb.converters;

import android.hardware.usb.UsbDevice;

import com.google.common.base.Converter;

public class UsbDeviceNameConverter extends Converter<UsbDevice, String>
{
    @Override
    protected String doForward(UsbDevice device)
    {
        return toDeviceName(device);
    }

    /**
     * Backward conversion delegates to toUsbDevice, which returns null for every name.
     */
    @Override
    protected UsbDevice doBackward(String deviceName)
    {
        return toUsbDevice(deviceName);
    }

    protected String toDeviceName(UsbDevice device)
    {
        return device.getDeviceName();
    }

    // обратное преобразование не поддерживается
    protected UsbDevice toUsbDevice(String deviceName) {
        return null;
    }


}
