package usb.serial.ftdi;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

import usb.serial.ftdi.SerialSettings.baudRate;
import usb.serial.ftdi.SerialSettings.dataBits;
import usb.serial.ftdi.SerialSettings.parity;
import usb.serial.ftdi.SerialSettings.stopBits;

import static usb.serial.ftdi.SerialSettings.baudRate.BAUD_9600;
import static usb.serial.ftdi.SerialSettings.dataBits.DATA_8_BIT;
import static usb.serial.ftdi.SerialSettings.parity.PARITY_NONE;
import static usb.serial.ftdi.SerialSettings.stopBits.STOP_1_BIT;

abstract class BaseSerialDevice implements Runnable {
    protected UsbInterface iface;
    protected UsbManager usbManager;
    protected UsbDeviceConnection connection;
    protected UsbDevice device;
    protected ByteBuffer readBuffer, writeBuffer;

    protected volatile boolean running = true;

    protected UsbEndpoint readEndpoint;
    protected UsbEndpoint writeEndpoint;
    protected SerialCallback listener;
    protected ReceivedData inputBuffer;

    protected baudRate baudRate = BAUD_9600;
    protected dataBits dataBits = DATA_8_BIT;
    protected parity parity = PARITY_NONE;
    protected stopBits stopBits = STOP_1_BIT;

    protected volatile boolean paused = false;
    protected int latencyMs;
    protected Thread reader;

    BaseSerialDevice(final SerialCallback listener, UsbManager usb, int latency){
        this.listener = listener;
        usbManager = usb;
        latencyMs = latency;
        // The read size passed to bulkTransfer in run must not exceed this 4096-byte capacity.
        readBuffer = ByteBuffer.allocate(4096);
        ((Buffer) readBuffer).clear();
    }

    /**
     * Returns the vendor Id of this device, -1 if not initialised
     * @return int vendorId
     */
    int vendorId() {
        if (device != null) {
            return device.getVendorId();
        } else {
            return -1;
        }
    }

    protected void startThread() {
        reader = new Thread(this);
        reader.start();
    }

    /**
     * Handle bytes read from the device
     * @param data bytes received
     */
    abstract void onReceive(byte[] data);

    @Override
    public void run() {
        while(running) {
            try {
                // Blocks for up to 1000 ms; a timeout or failure returns a non-positive count and
                // no data is delivered.
                int bytesRead = connection.bulkTransfer(readEndpoint,
                        readBuffer.array(),
                        4096,
                        1000);
                if (bytesRead > 0) {
                    // The read array is reused on the next pass, so only the bytes read are copied
                    // out.
                    onReceive(Arrays.copyOf(readBuffer.array(), bytesRead));
                    try {
                        Thread.sleep(latencyMs);
                    } catch (InterruptedException i) {
                        i.printStackTrace();
                    }
                }
                // While configure is sending control requests, this thread idles here instead of
                // reading.
                while (paused) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException i) {
                        i.printStackTrace();
                    }
                }
            } catch (Exception ex) {
                // Exceptions are printed and the loop keeps going; only stop ends it.
                ex.printStackTrace();
            }
        }
    }

    void stop() {
        // The loop ends only after the current transfer returns, which can take up to the 1000 ms
        // timeout.
        running = false;
    }

    /**
     * Open the interface
     * @param device the usb device
     * @return success boolean
     */
    abstract boolean open(UsbDevice device);

    /**
     * Configure the serial settings
     * @param baudRate desired baudRate
     * @param dataBits desired number of data bits
     * @param parity desired parity
     * @param stopBits  desired number of stop bits
     * @param force should the new preferences be applied regardless of alterations?
     */
    abstract void configure(baudRate baudRate, dataBits dataBits, parity parity, stopBits stopBits, boolean force);

    /**
     * Write raw bytes out to the device
     * @param data bytes to write to device
     */
    abstract void write(byte[] data);
}
