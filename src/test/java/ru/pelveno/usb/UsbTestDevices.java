/*
 * attach gives each BulkDevice a name, records it in the static devices map and adds a matching
 * UsbDevice, with permission, to the shadow UsbManager. When code opens a connection to that
 * device, ShadowBulkConnection finds the BulkDevice by the connection's device name and turns bulk
 * transfers into its read and write calls. ShadowBulkRequest sends queued request buffers to it as
 * writes. The map is the only state that attaching and transfers share; it is static, and no
 * entries are removed from it here.
 */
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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import devices.usb.BulkDevice;

import static org.robolectric.Shadows.shadowOf;

/** Attaches device stand-ins to Robolectric's UsbManager and routes each connection's bulk transfers to its device. */
public class UsbTestDevices {

    /** The stand-ins by device name. */
    static final Map<String, BulkDevice> devices = new ConcurrentHashMap<>();

    public static UsbDevice attach(BulkDevice bulkDevice, int vendorId, int productId, int interfaceClass) {
        UsbManager usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService("usb");
        // Names take the Linux bus-path form and are numbered from the current device count, so
        // the first attached device is /dev/bus/usb/001/002 and the next /dev/bus/usb/001/003.
        String name = String.format("/dev/bus/usb/001/%03d", 2 + usbManager.getDeviceList().size());
        devices.put(name, bulkDevice);
        // One interface of the given class, carrying two 64-byte bulk endpoints.
        UsbInterface usbInterface = new UsbInterface(0, 0, "bulk", interfaceClass, 0, 0);
        // Address 0x81 has the direction bit 0x80 set, so getDirection() reports IN, while 0x02 is
        // the OUT endpoint; bulkTransfer relies on this to route reads and writes.
        usbInterface.setEndpoints(new UsbEndpoint[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 0);
        configuration.setInterfaces(new UsbInterface[] {usbInterface});
        UsbDevice usbDevice = new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0,
                "maker", "device", "1.0", new UsbConfiguration[] {configuration}, "serial",
                false, false, false, false, false).build(new android.hardware.usb.IUsbSerialReader.Default());
        // The true flag grants permission for the device up front.
        shadowOf(usbManager).addOrUpdateUsbDevice(usbDevice, true);
        return usbDevice;
    }

    /** The stand-in of the device the connection was opened to. */
    static BulkDevice deviceOf(UsbDeviceConnection connection) {
        // Reads the connection's private mDevice field reflectively; a device not added through
        // attach has no entry and yields null.
        return devices.get(((UsbDevice) ReflectionHelpers.getField(connection, "mDevice")).getDeviceName());
    }

    @Implements(UsbDeviceConnection.class)
    public static class ShadowBulkConnection {
        @RealObject
        private UsbDeviceConnection connection;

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
            BulkDevice device = deviceOf(connection);
            // IN transfers read from the BulkDevice with the timeout, and OUT transfers write to
            // it; the BulkDevice's return value is passed back as the transfer's byte count.
            return endpoint.getDirection() == UsbConstants.USB_DIR_IN
                    ? device.read(buffer, offset, length, timeout) : device.write(buffer, offset, length);
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            // The overload without an offset is shadowed too and delegates with offset 0, so both
            // entry points reach the BulkDevice.
            return bulkTransfer(endpoint, buffer, 0, length, timeout);
        }

        @Implementation
        protected void close() {
        }
    }

    @Implements(UsbRequest.class)
    public static class ShadowBulkRequest {
        private UsbDeviceConnection connection;

        @Implementation
        protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
            // The connection is kept so that queue() can find the BulkDevice later.
            this.connection = connection;
            return true;
        }

        @Implementation
        protected boolean queue(ByteBuffer buffer, int length) {
            // Each queued request is sent as a write from the start of the buffer's backing array,
            // whatever the buffer's position; the buffer must be array-backed, since array() fails
            // on a direct buffer.
            deviceOf(connection).write(buffer.array(), 0, length);
            return true;
        }
    }
}
