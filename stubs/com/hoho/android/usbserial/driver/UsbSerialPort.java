// Stand-in for usb-serial-for-android (no registry serves it): the serial port.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;

/**
 * Stand-in for usb-serial-for-android's serial port (see UsbSerialProber): reads and writes the first bulk IN
 * and OUT endpoints of the device, and sets DTR and RTS with the CDC control-line request.
 */
public class UsbSerialPort {

    private final UsbSerialDriver driver;
    private UsbDeviceConnection connection;
    private UsbEndpoint in;
    private UsbEndpoint out;

    UsbSerialPort(UsbSerialDriver driver) {
        this.driver = driver;
    }

    public UsbSerialDriver getDriver() {
        return driver;
    }

    /**
     * Opening a port that is already open does not fail here, whereas the library's ports throw an
     * IOException.
     */
    public void open(UsbDeviceConnection connection) throws IOException {
        for (int i = 0; i < driver.getDevice().getInterfaceCount(); i++) {
            UsbInterface usbInterface = driver.getDevice().getInterface(i);
            for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(e);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) in = endpoint;
                else out = endpoint;
            }
            if (in != null && out != null) {
                connection.claimInterface(usbInterface, true);
                this.connection = connection;
                return;
            }
        }
        throw new IOException("No bulk endpoints");
    }

    public int read(byte[] buffer, int timeout) throws IOException {
        return Math.max(0, connection.bulkTransfer(in, buffer, buffer.length, timeout));
    }

    public int write(byte[] data, int timeout) throws IOException {
        int written = connection.bulkTransfer(out, data, data.length, timeout);
        if (written < 0) throw new IOException("Write failed");
        return written;
    }

    public void setDtrRts(boolean dtr, boolean rts) throws IOException {
        connection.controlTransfer(0x21, 0x22, (dtr ? 1 : 0) | (rts ? 2 : 0), 0, null, 0, 0);
    }

    /**
     * Closing a port that is not open does nothing here, whereas the library's ports throw an
     * IOException saying it is already closed.
     */
    public void close() throws IOException {
        if (connection != null) connection.close();
        connection = null;
    }
}
