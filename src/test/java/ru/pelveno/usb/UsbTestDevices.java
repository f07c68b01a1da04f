package ru.pelveno.usb;

import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import devices.usb.BulkDevice;

import static org.robolectric.Shadows.shadowOf;

/** Attaches a device stand-in to Robolectric's UsbManager and routes bulk transfers to it. */
public class UsbTestDevices {

    static BulkDevice device;

    public static UsbDevice attach(BulkDevice bulkDevice, int vendorId, int productId, int interfaceClass) {
        device = bulkDevice;
        UsbInterface usbInterface = new UsbInterface(0, 0, "bulk", interfaceClass, 0, 0);
        usbInterface.setEndpoints(new UsbEndpoint[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 0);
        configuration.setInterfaces(new UsbInterface[] {usbInterface});
        UsbDevice usbDevice = new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, productId, 0, 0, 0,
                "maker", "device", "1.0", new UsbConfiguration[] {configuration}, "serial",
                false, false, false, false, false).build(new android.hardware.usb.IUsbSerialReader.Default());
        UsbManager usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService("usb");
        shadowOf(usbManager).addOrUpdateUsbDevice(usbDevice, true);
        return usbDevice;
    }

    @Implements(UsbDeviceConnection.class)
    public static class ShadowBulkConnection {
        @Implementation
        protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
            return true;
        }

        @Implementation
        protected int controlTransfer(int type, int request, int value, int index, byte[] buffer, int length, int timeout) {
            return 0;
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            return endpoint.getDirection() == UsbConstants.USB_DIR_IN
                    ? device.read(buffer, offset, length, timeout) : device.write(buffer, offset, length);
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            return bulkTransfer(endpoint, buffer, 0, length, timeout);
        }

        @Implementation
        protected void close() {
        }
    }

    @Implements(UsbRequest.class)
    public static class ShadowBulkRequest {
        @Implementation
        protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
            return true;
        }

        @Implementation
        protected boolean queue(ByteBuffer buffer, int length) {
            device.write(buffer.array(), 0, length);
            return true;
        }
    }
}
