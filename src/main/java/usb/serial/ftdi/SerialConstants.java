/*
 * Keeps one USB manager and at most one open serial device for the process. initialize must run
 * before connect, whose device search reads that manager. connect opens the first attached device
 * matching both ids, or reports the failure to the callback.
 */
package usb.serial.ftdi;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/**
 * Opens the FTDI serial device attached with the given ids; the caller gets its ReceivedData
 * through SerialCallback.onData, or the reason through onError.
 */
public final class SerialConstants {

    private static UsbManager usbManager;
    private static BaseSerialDevice device;

    private SerialConstants() {
    }

    public static void initialize(Context context) {
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    public static void connect(SerialCallback callback, int vendorId, int productId) {
        for (UsbDevice usbDevice : usbManager.getDeviceList().values()) {
            if (usbDevice.getVendorId() == vendorId && usbDevice.getProductId() == productId) {
                // A device opened by an earlier connect is stopped before this field is
                // overwritten, so only one stays open.
                if (device != null) device.stop();
                device = new FtdiSerialDevice(callback, usbManager, 0);
                device.open(usbDevice);
                return;
            }
        }
        // Reached only when no attached device matches both ids. The callback gets error code 2.
        callback.onError(2, "No device " + vendorId + ":" + productId + " attached");
    }

    public static void release(Context context) {
        if (device != null) device.stop();
        device = null;
    }
}
