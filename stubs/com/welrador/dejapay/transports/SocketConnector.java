// Stand-in for a class that the Dejavoo SPIn SDK lacks in the tree (vendor SDK, served by no registry):
// written from its callers, with only the members they use.
package com.welrador.dejapay.transports;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.UUID;

/** Opens an RFCOMM socket to the terminal, trying each service UUID in turn. */
public class SocketConnector {

    private final BluetoothDevice device;
    private final boolean secure;
    private final BluetoothAdapter adapter;
    private final List<UUID> uuids;

    public SocketConnector(BluetoothDevice device, boolean secure, BluetoothAdapter adapter, List<UUID> uuids) {
        this.device = device;
        this.secure = secure;
        this.adapter = adapter;
        this.uuids = uuids;
    }

    public ConnectedSocket connect() throws IOException {
        adapter.cancelDiscovery();
        IOException last = new IOException("no service UUID given");
        for (UUID uuid : uuids) {
            BluetoothSocket socket = secure
                    ? device.createRfcommSocketToServiceRecord(uuid)
                    : device.createInsecureRfcommSocketToServiceRecord(uuid);
            try {
                socket.connect();
                return new ConnectedSocket(socket);
            } catch (IOException e) {
                last = e;
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }
        throw last;
    }

    public static final class ConnectedSocket {

        private final BluetoothSocket socket;

        ConnectedSocket(BluetoothSocket socket) {
            this.socket = socket;
        }

        public InputStream getInputStream() throws IOException {
            return socket.getInputStream();
        }

        public OutputStream getOutputStream() throws IOException {
            return socket.getOutputStream();
        }

        public void close() throws IOException {
            socket.close();
        }
    }
}
