// Stand-in for the StarIO SDK (vendor SDK, served by no registry): a port to a Star printer, with the
// members its callers use. Only "TCP:host[:port]" ports are served here (raw TCP, port 9100 unless
// given); USB and Bluetooth ports refuse. Status is read with ESC ACK SOH and decoded from the
// automatic status reply: header byte (length), byte 2 (cover 0x20, offline 0x08, drawer switch 0x04),
// byte 5 (paper empty 0x08, near empty inner 0x04 / outer 0x02).
package com.starmicronics.stario;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

public final class StarIOPort {

    private final String portName;
    private final Socket socket;

    private StarIOPort(String portName, Socket socket) {
        this.portName = portName;
        this.socket = socket;
    }

    public static StarIOPort getPort(String portName, String portSettings, int timeoutMillis, Context context)
            throws StarIOPortException {
        if (!portName.toLowerCase().startsWith("tcp:")) {
            throw new StarIOPortException("port type not available: " + portName);
        }
        String address = portName.substring(4);
        int colon = address.lastIndexOf(':');
        String host = colon < 0 ? address : address.substring(0, colon);
        int port = colon < 0 ? 9100 : Integer.parseInt(address.substring(colon + 1));
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), timeoutMillis);
            socket.setSoTimeout(Math.max(1, Math.min(timeoutMillis, 100)));
        } catch (IOException e) {
            throw new StarIOPortException(e.toString());
        }
        return new StarIOPort(portName, socket);
    }

    public static void releasePort(StarIOPort port) throws StarIOPortException {
        try {
            port.socket.close();
        } catch (IOException e) {
            throw new StarIOPortException(e.toString());
        }
    }

    public String getPortName() {
        return portName;
    }

    public void writePort(byte[] data, int offset, int size) throws StarIOPortException {
        try {
            socket.getOutputStream().write(data, offset, size);
            socket.getOutputStream().flush();
        } catch (IOException e) {
            throw new StarIOPortException(e.toString());
        }
    }

    /** Reads what has arrived, up to size bytes; 0 when nothing came within the poll time. */
    public int readPort(byte[] data, int offset, int size) throws StarIOPortException {
        try {
            int read = socket.getInputStream().read(data, offset, size);
            if (read < 0) {
                throw new StarIOPortException("printer closed the connection");
            }
            return read;
        } catch (SocketTimeoutException e) {
            return 0;
        } catch (IOException e) {
            throw new StarIOPortException(e.toString());
        }
    }

    public StarPrinterStatus retreiveStatus() throws StarIOPortException {
        writePort(new byte[]{0x1b, 0x06, 0x01}, 0, 3);
        byte[] reply = new byte[64];
        int length = 0;
        long end = System.currentTimeMillis() + 5000;
        try {
            InputStream in = socket.getInputStream();
            while (System.currentTimeMillis() < end && (length == 0 || length < expectedLength(reply[0]))) {
                try {
                    int read = in.read(reply, length, reply.length - length);
                    if (read < 0) {
                        break;
                    }
                    length += read;
                } catch (SocketTimeoutException e) {
                    // keep waiting until the reply is whole or the time is up
                }
            }
        } catch (IOException e) {
            throw new StarIOPortException(e.toString());
        }
        StarPrinterStatus status = new StarPrinterStatus();
        if (length < 6 || length < expectedLength(reply[0])) {
            return status;
        }
        status.rawLength = length;
        status.coverOpen = (reply[2] & 0x20) != 0;
        status.offline = (reply[2] & 0x08) != 0;
        status.compulsionSwitch = (reply[2] & 0x04) != 0;
        status.receiptPaperEmpty = (reply[5] & 0x08) != 0;
        status.receiptPaperNearEmptyInner = (reply[5] & 0x04) != 0;
        status.receiptPaperNearEmptyOuter = (reply[5] & 0x02) != 0;
        return status;
    }

    private static int expectedLength(byte header) {
        return ((header >> 1) & 0x07) | ((header >> 2) & 0x08);
    }
}
