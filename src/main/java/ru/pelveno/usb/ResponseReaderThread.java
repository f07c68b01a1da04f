/*
 * Reads bytes from the bulk IN endpoint in a loop, splits them into framed messages and answers
 * each frame on the OUT endpoint. Bytes between STX and ETX are collected as Base64 text, decoded
 * and checked by ChecksumFrameParser. The control byte the parser chooses is written back before
 * any payload is handed to the ChannelListener. NAK bytes from the device go straight to the
 * listener. Each write runs on a short-lived thread so the read loop is not blocked.
 */
package ru.pelveno.usb;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.util.Base64;
import android.util.Log;

import ru.pelveno.terminal.protocol.ControlCode;
import ru.pelveno.terminal.transport.ChannelListener;
import ru.pelveno.terminal.transport.ResponseFrame;
import ru.pelveno.terminal.transport.ResponseParser;
import ru.pelveno.terminal.transport.handler.ChecksumFrameParser;

public class ResponseReaderThread extends Thread {

    private final UsbEndpoint inEndpoint;
    private final UsbEndpoint outEndpoint;
    private final ChannelListener listener;
    private final ResponseParser parser = new ChecksumFrameParser();
    UsbDeviceConnection connection;

    public ResponseReaderThread(UsbEndpoint inEndpoint, UsbEndpoint outEndpoint, UsbDeviceConnection connection, ChannelListener listener) {
        this.inEndpoint = inEndpoint;
        this.outEndpoint = outEndpoint;
        this.connection = connection;
        this.listener = listener;
    }

    @Override
    public void run() {
        StringBuilder response = new StringBuilder();
        byte[] buffer = new byte[1024 * 4];
        boolean payloadStart = false;
        while (!isInterrupted()) {
            // A timeout of 0 blocks until data arrives. A result of -1 means the transfer failed,
            // and the loop simply tries again.
            int length = connection.bulkTransfer(inEndpoint, buffer, buffer.length, 0);
            if (-1 != length) {
                // Each byte is checked against ControlCode. ACK, BEL and the new-protocol mark are
                // dropped, and any other byte is appended only while inside a frame.
                for (int index = 0; index < length; index++) {
                    byte b = buffer[index];
                    // NAK is tested before payloadStart, so it is reported even in the middle of a
                    // frame and is never appended.
                    if (b == ControlCode.NAK.getCode()) {
                        listener.onControl(b);
                    } else if (b == ControlCode.STX.getCode()) {
                        // A second STX without an ETX keeps the text already collected; only ETX
                        // resets the buffer.
                        payloadStart = true;
                    } else if (b == ControlCode.ETX.getCode()) {
                        // An ETX that arrives before any STX is ignored.
                        if (payloadStart) {
                            handleMessage(response.toString());
                            response = new StringBuilder();
                            payloadStart = false;
                        }
                    } else if (b != ControlCode.ACK.getCode() && b != ControlCode.BEL.getCode() && b != ControlCode.NEW_PROTOCOL_MARK.getCode()) {
//                      пропускаем эти коды
                        if (payloadStart)
                            response.append((char) b);
                    }
                }
            }
        }
    }

    /**
     * Invalid Base64 is answered with a single NAK and the frame is discarded. Otherwise the
     * parser's control byte is sent, and any payload is forwarded together with the parser's
     * last-part flag.
     */
    private void handleMessage(String base64) {
        byte[] packetData;
        try {
            packetData = Base64.decode(base64, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            Log.w("D200", "Dropping frame with invalid Base64 content", e);
            write(ControlCode.NAK.getCode());
            return;
        }
        ResponseFrame parsed = parser.parse(packetData);
        Log.i("D200", "Send control symbol - " + ControlCode.fromCode(parsed.getControl()).name());

        // The reply to the device goes out before the payload is handed on, so it does not wait on
        // the listener.
        write(parsed.getControl());

        if (parsed.getPayload() != null)
           listener.onData(parsed.getPayload(), parsed.isLast());
    }

    /**
     * Each call starts a new thread doing a blocking transfer with no timeout. Two quick writes
     * run on separate threads, so their order on the wire is not fixed by call order.
     */
    public void write(final byte[] data) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                connection.bulkTransfer(outEndpoint, data, data.length, 0);
            }
        }).start();
    }

    /**
     * Wraps the single byte in a one-element array and sends it the same way as the array
     * overload.
     */
    public void write(final byte data) {

        final byte[] temp = new byte[1];
        temp[0] = data;

        new Thread(new Runnable() {
            @Override
            public void run() {
                connection.bulkTransfer(outEndpoint, temp, temp.length, 0);
            }
        }).start();
    }

    /**
     * The loop checks the interrupt flag only between transfers. A read blocked with timeout 0
     * therefore continues until its transfer returns.
     */
    public void close() {
        interrupt();
        if (connection != null)
            connection.close();
        if (connection != null)
            connection.close();
    }

}
