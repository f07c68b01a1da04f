/*
 * Drives a USB serial adapter through Android's USB host API, reusing BaseSerialDevice's fields
 * and flags. open() takes the first interface it can claim that has both a bulk IN and a bulk OUT
 * endpoint, starts the reader thread and passes a ReceivedData to the listener. startThread() then
 * resets the device and applies the stored line settings through configure(), which pauses the
 * reader while it sends control transfers. The reader strips two status bytes from each received
 * packet before appending the data. write() queues one bulk request and waits for it.
 */
package usb.serial.ftdi;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Arrays;

import usb.serial.ftdi.SerialSettings.baudRate;
import usb.serial.ftdi.SerialSettings.dataBits;
import usb.serial.ftdi.SerialSettings.parity;
import usb.serial.ftdi.SerialSettings.stopBits;

import static usb.serial.ftdi.SerialSettings.dataBits.DATA_8_BIT;
import static usb.serial.ftdi.SerialSettings.parity.PARITY_NONE;
import static usb.serial.ftdi.SerialSettings.parity.PARITY_ODD;
import static usb.serial.ftdi.SerialSettings.stopBits.STOP_1_BIT;

final class FtdiSerialDevice extends BaseSerialDevice {

    FtdiSerialDevice(SerialCallback l, UsbManager usb, int latency) {
        super(l,usb,latency);
    }

    @Override
    protected void startThread() {
        // The reader is already looping when the reset and latency requests run on the calling
        // thread. force true makes configure() send the stored settings even though they equal the
        // current fields.
        super.startThread();
        // reset
        connection.controlTransfer(64, 0x00, 0,0, null,0, 100);
        // latency timer
        connection.controlTransfer(0x40,9, 0x0010,0, null,0, 100);
        configure(baudRate,dataBits,parity,stopBits, true);
    }

    // Maps a baud rate to the divisor value for the set-baud-rate request.
    private int baudRateToValue(baudRate baud) {
        // The result is passed unchanged as the request's value argument, and a constant not
        // listed falls back to the BAUD_9600 value.
        switch(baud){
            case BAUD_2400:
                return 1250;
            case BAUD_9600:
                return 16696;
            case BAUD_57600:
                return 52;
            case BAUD_115200:
                return 26;
            case BAUD_230400:
                return 13;
            case BAUD_300: return 0x2710;
            case BAUD_600: return 0x1388;
            case BAUD_1200: return 0x09C4;
            case BAUD_4800: return 0x0271;
            case BAUD_14400: return 0x80D0;
            case BAUD_19200: return 0x809C;
            case BAUD_38400: return 0xC04E;
            case BAUD_460800: return 0x4006;
            default: return 16696;
        }
    }

    // The data bits go in the low byte of the value; parity and stop bits go in the high byte.
    private int dataBitsParityStopBitsToValue(dataBits dataBits, parity parity, stopBits stopBits) {
        // Stop bits are tested first, then data bits, then parity. Any data-bits setting other
        // than DATA_8_BIT encodes as 7, and any parity other than NONE or ODD takes the last
        // branch. For example, two stop bits, 7 data bits and odd parity give 0x1107.
        if (stopBits == STOP_1_BIT) {
            if (dataBits == DATA_8_BIT) {
                if (parity == PARITY_NONE) {
                    return 0x8;
                } else if (parity == PARITY_ODD) {
                    return 0x0108;
                } else {
                    return 0x0208;
                }
            } else { // one stop, 7 data bits
                if (parity == PARITY_NONE) {
                    return 0x7;
                } else if (parity == PARITY_ODD) {
                    return 0x0107;
                } else {
                    return 0x0207;
                }
            }
        } else { // two stop bits
            if (dataBits == DATA_8_BIT) {
                if (parity == PARITY_NONE) {
                    return 0x1008;
                } else if (parity == PARITY_ODD) {
                    return 0x1108;
                } else {
                    return 0x1208;
                }
            } else { // two stop bits, 7 data bits
                if (parity == PARITY_NONE) {
                    return 0x1007;
                } else if (parity == PARITY_ODD) {
                    return 0x1107;
                } else {
                    return 0x1207;
                }
            }
        }
    }

    @Override
    boolean open(UsbDevice device) {
        // With no interfaces the call fails before touching an existing connection, which stays
        // open.
        final int interfaceCount = device.getInterfaceCount();
        if (interfaceCount == 0) {
            listener.onError(1,"No Usb Interfaces Found!");
            return false;
        }
        // close old connection
        if(connection != null) {
            // the old reader ends first (releasing its device), so that one reader runs
            running = false;
            // Clearing running makes the old reader leave its loop once its current bulk transfer
            // returns, within its 1000 ms timeout. join waits for that, and running is then set
            // back to true so the next reader loops.
            try {
                if (reader != null) reader.join();
            } catch (InterruptedException i) {
                i.printStackTrace();
            }
            running = true;
            if(iface != null) {
                connection.releaseInterface(iface);
                iface = null;
            }
            connection.close();
            this.device = null;
            connection = null;
        }
        // A fresh connection is opened for each interface tried. When the claim fails or an
        // endpoint is missing, that connection is closed and the next interface is tried.
        for (int i = 0; i < interfaceCount; i++) {
            UsbInterface intf = device.getInterface(i);
            UsbDeviceConnection connection = usbManager.openDevice(device);
            if(connection != null) {
                Log.d("FTDI","open succeeded");
                // The true argument lets Android detach a kernel driver that holds the interface.
                if (connection.claimInterface(intf, true)) {
                    this.device = device;
                    this.connection = connection;
                    iface = intf;

                    // assign endpoint
                    readEndpoint = null;
                    writeEndpoint = null;
                    final int endpointCount = iface.getEndpointCount();
                    // When several bulk endpoints share a direction, the last one listed is kept.
                    for(int j = 0;j < endpointCount; j++) {
                        final UsbEndpoint ep = iface.getEndpoint(j);
                        if(ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                            if(ep.getDirection() == UsbConstants.USB_DIR_IN)
                                readEndpoint = ep;
                            else if(ep.getDirection() == UsbConstants.USB_DIR_OUT)
                                writeEndpoint = ep;
                        }
                    }

                    if(readEndpoint != null && writeEndpoint != null) {
                        // open a read thread
                        this.startThread();
                        inputBuffer = new ReceivedData(this);
                        if (listener != null) listener.onData(inputBuffer);
                        return true;
                    }
                    connection.close();
                } else {
                    Log.d("FTDI","claim interface failed");
                    connection.close();
                }
            }
        }

        // Reached once every interface has failed; 3 here and 1 above are the only error types
        // this class reports.
        listener.onError(3,"Could not find all necessary endpoints!");
        return false;
    }

    /**
     * Write raw bytes out to the device
     * @param data bytes to write to device
     */
    @Override
    protected void write(byte[] data) {
        final UsbRequest usbRequest = new UsbRequest();
        // The caller's array is wrapped, not copied; the call waits for the queued request to
        // complete and then closes it.
        writeBuffer = ByteBuffer.wrap(data);
        usbRequest.initialize(connection, writeEndpoint);
        usbRequest.setClientData("Send Request");
        // The whole wrapped array is queued. If queueing fails, nothing is sent and the request is
        // still closed without an error being reported.
        if (usbRequest.queue(writeBuffer, writeBuffer.capacity())) {
            connection.requestWait();
        }
        usbRequest.close();
    }

    @Override
    void configure(baudRate baudPref, dataBits dataPref, parity parityPref, stopBits stopPref, boolean force) {
        // An unforced call whose four values all equal the stored ones sends nothing.
        if (!force && baudPref == baudRate && dataPref == dataBits &&
               parityPref == parity && stopPref == stopBits) {
            return;
        }
        // The reader checks paused only after its current transfer and latency sleep, then idles
        // in 100 ms steps. Sleeping latencyMs here gives it that long to reach the check before
        // the requests go out.
        paused = true;
        try {
            Thread.sleep(latencyMs);
        } catch (InterruptedException i) {
            i.printStackTrace();
        }
        // baud rate
        connection.controlTransfer(0x40,3, baudRateToValue(baudPref),0, null,0, 100);
        // modem control
        connection.controlTransfer(0x40,1, 0x0202,0, null,0, 100);
        connection.controlTransfer(0x40,1, 0x0101,0, null,0, 100);
        // line properties
        connection.controlTransfer(0x40,4, dataBitsParityStopBitsToValue(dataPref,parityPref,stopPref),0, null,0, 100);
        // flow control
        connection.controlTransfer(0x40,2, 0,0, null,0, 100);
        // event character
        connection.controlTransfer(0x40,6, 0,0, null,0, 100);
        connection.controlTransfer(0x40,6, 0,0, null,0, 100);

        // The fields change only after the requests, so the next unforced call compares against
        // the settings last sent.
        baudRate = baudPref;
        dataBits = dataPref;
        parity = parityPref;
        stopBits = stopPref;
        paused = false;
    }

    // Removes the two modem status bytes at the start of every packet in the read.
    private static byte[] stripStatusBytes(byte[] src, int length, int packetSize) {
        // out is sized as if nothing were stripped and is trimmed at the end. Example: 130 bytes
        // with 64-byte packets form packets 0–64, 64–128 and 128–130. The first two give 62 bytes
        // each, the last holds only status bytes, so 124 bytes are returned.
        final byte[] out = new byte[length];
        int len = 0;
        for (int off = 0; off < length; off += packetSize) {
            final int end = Math.min(off + packetSize, length);
            if (end - off > 2) {
                System.arraycopy(src, off + 2, out, len, end - off - 2);
                len += end - off - 2;
            }
        }
        return Arrays.copyOf(out, len);
    }

    @Override
    void onReceive(final byte[] arr) {
        // Chunks arriving while inputBuffer is null are dropped, and the debug print shows each
        // chunk after stripping.
        if (inputBuffer != null) {
            if (SerialSettings.DEBUG) {
                System.err.println("FTDI data length: " + arr.length + " received data: " + SerialSettings.toHexString(arr));
            }
            inputBuffer.append(arr);
        }
    }

    @Override
    public void run() {
        // Replaces the base loop so that status bytes are stripped and the connection is released
        // when the loop ends. bulkTransfer returns after at most its 1000 ms timeout, so running
        // is rechecked regularly, which open()'s join depends on.
        while(running) {
            try {
                int bytesRead = connection.bulkTransfer(readEndpoint,
                        readBuffer.array(),
                        4096,
                        1000);
                // each packet of a read starts with two modem status bytes
                if (bytesRead > 2) {
                    // A read of 2 bytes or fewer delivers nothing.
                    onReceive(stripStatusBytes(readBuffer.array(), bytesRead, readEndpoint.getMaxPacketSize()));
                    // A zero latency skips the sleep.
                    if (latencyMs > 0) {
                        try {
                            Thread.sleep(latencyMs);
                        } catch (InterruptedException i) {
                            i.printStackTrace();
                        }
                    }
                }
                while (paused) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException i) {
                        i.printStackTrace();
                    }
                }
            } catch (Exception ex) {
                // Any exception is printed and the loop continues; only clearing running ends it.
                ex.printStackTrace();
            }
        }
        // a stopped reader releases the device, as open() does with an old connection
        connection.releaseInterface(iface);
        connection.close();
    }
}
