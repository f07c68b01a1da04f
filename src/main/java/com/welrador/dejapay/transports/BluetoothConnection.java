/*
 * Keeps one Bluetooth link to a single device address. connect opens a socket through
 * SocketConnector and wraps it in a ConnectionThread, which polls the input stream and hands each
 * gathered message to the listener. Status goes None, then Connecting, then Connected, and returns
 * to None on a failed connect, on disconnect or on a read error in the thread. After construction,
 * every status change goes through updateStatus, which also notifies the listener. write sends
 * bytes on the caller's thread through the thread's output stream, while the inner thread reads
 * the outer listener, logger and address directly.
 */
package com.welrador.dejapay.transports;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.welrador.dejapay.FakeLogger;
import com.welrador.dejapay.IDejaPayLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

final class BluetoothConnection {
    private final String address;
    private ConnectionThread connectionThread;
    private IBluetoothService.BluetoothStatus status;
    /**
     * Set before each connect by the service, so a reused connection reports to whoever connected
     * last.
     */
    private IBluetoothService.IBluetoothListener listener;
    private IDejaPayLogger logger;

    /**
     * Both UUIDs are handed to SocketConnector in connect, the serial-port one listed first.
     */
    private static final UUID DEJAPAY_UUID = UUID.fromString("fa87c0d0-afac-11de-8a39-0800200c9a66");
    private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothAdapter bluetoothAdapter;

    public BluetoothConnection(final String deviceAddress, final BluetoothAdapter adapter) {
        status = IBluetoothService.BluetoothStatus.None;
        address = deviceAddress;
        bluetoothAdapter = adapter;

        logger = new FakeLogger();
    }

    /**
     * Any status other than None returns true at once, so a Connecting or Connected link is
     * reused; only a None link opens a new socket.
     */
    public final boolean connect() {
        if (status != IBluetoothService.BluetoothStatus.None) {
            return true;
        }
        try {
            SocketConnector.ConnectedSocket connectedSocket;

            // Connecting is announced before the device lookup and socket connect, so the listener
            // hears it even when the attempt then fails.
            updateStatus(IBluetoothService.BluetoothStatus.Connecting);

            final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);

            SocketConnector socketConnector2 = new SocketConnector(
                    device,
                    false,
                    bluetoothAdapter,
                    Arrays.asList(SERIAL_PORT_UUID, DEJAPAY_UUID));
            connectedSocket = socketConnector2.connect();

            // create new connection thread
            connectionThread = new ConnectionThread(connectedSocket);
            // If either stream could not be obtained, the socket is closed and status drops back
            // to None with false, so a later connect starts over.
            if (connectionThread.isInitialized()) {
                connectionThread.start();
                updateStatus(IBluetoothService.BluetoothStatus.Connected);
                return true;
            }
            connectionThread.cancel();
            connectionThread = null;
            updateStatus(IBluetoothService.BluetoothStatus.None);
            return false;

        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(IBluetoothService.BluetoothStatus.None);
        }
        return false;
    }

    /**
     * Shares the object lock with disconnect, so connectionThread cannot be cleared in the middle
     * of a write; returns false only when the stream write throws IOException.
     */
    public final synchronized boolean write(final byte[] data) {
        try {
            connectionThread.write(data);
            return true;
        } catch (IOException e) {

            e.printStackTrace();
        }
        return false;
    }

    /**
     * Status becomes None before the thread is cancelled, so the listener hears the drop first;
     * cancel sets stopped, which keeps the read loop's error path from calling disconnect a second
     * time.
     */
    public final synchronized void disconnect() {
        updateStatus(IBluetoothService.BluetoothStatus.None);
        if (connectionThread != null) {
            connectionThread.cancel();
            connectionThread = null;
        }
    }

    /**
     * Runs on the calling thread, which for a read failure is the ConnectionThread itself, so
     * listeners may be called off the main thread.
     */
    private void updateStatus(IBluetoothService.BluetoothStatus status) {
        this.status = status;
        if (listener != null) {
            listener.onUpdatedStatus(this.address, status);
        }
    }

    public final void setListener(IBluetoothService.IBluetoothListener listener) {
        this.listener = listener;
    }

    public final IBluetoothService.BluetoothStatus getStatus() {
        return status;
    }

    public final String getAddress() {
        return address;
    }

    public final void setLogger(final IDejaPayLogger logger) {
        this.logger = logger;
    }

    final class ConnectionThread extends Thread {
        private final SocketConnector.ConnectedSocket socket;
        private final InputStream inputStream;
        private final OutputStream outputStream;

        /**
         * Set only by cancel; the loop and its catch block use it to tell a requested stop from a
         * read failure.
         */
        private boolean stopped;

        /**
         * A failure to get either stream is logged rather than thrown, leaving a null field that
         * isInitialized then reports as NO.
         */
        public ConnectionThread(final SocketConnector.ConnectedSocket connectedSocket) {
            stopped = false;

            socket = connectedSocket;
            InputStream tmpInStream = null;
            OutputStream tmpOutStream = null;

            try {
                tmpInStream = socket.getInputStream();
                tmpOutStream = socket.getOutputStream();
            } catch (IOException e) {
                e.printStackTrace();
                logger.e(e, "BT ConnectionThread: Input/Output sockets not available");
            }
            inputStream = tmpInStream;
            outputStream = tmpOutStream;
        }

        public final boolean isInitialized() {
            boolean result = inputStream != null && outputStream != null;
            logger.d("BT ConnectionThread: Is initialized: %s", result ? "YES" : "NO");
            return result;
        }

        @Override
        public final void run() {
            // Each pass reads whatever is available, then sleeps 500 ms. For example, a 1500-byte
            // reply arriving at once is read as 1024 and then 476 bytes on two passes, and the
            // third, empty pass delivers all 1500 bytes in one onReadData call. A gap of more than
            // one poll inside a reply therefore splits it into two deliveries.
            final byte[] buffer = new byte[1024];

            int bytes;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            while (!stopped) {
                try {
                    bytes = 0;
                    // Reading only when bytes are available keeps read from blocking, so stopped
                    // is rechecked on every pass.
                    if (inputStream.available() > 0) {
                        logger.d("BT ConnectionThread: Available bytes %d in sockets",
                                inputStream.available());
                        bytes = inputStream.read(buffer);

                        bos.write(buffer, 0, bytes);
                    }

                    // an empty poll after data arrived marks the end of a message
                    if (bytes == 0 && bos.size() > 0) {
                        logger.d("BT ConnectionThread: %d received bytes from socket",
                                bos.size());
                        if (listener != null){
                            listener.onReadData(
                                    BluetoothConnection.this.address,
                                    bos.toByteArray());
                        }

                        // A fresh buffer starts the next message, so delivered arrays are never
                        // changed afterwards.
                        bos = new ByteArrayOutputStream();
                    }
                    Thread.sleep(500);
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.e(e, "BT ConnectionThread: Failed read data from socket");
                    if (!stopped) {
                        BluetoothConnection.this.disconnect();
                    }
                    return;
                }
            }
            logger.d("BT ConnectionThread: Stopped Bluetooth connection thread.");
        }

        public final void write(final byte[] buffer) throws IOException {
            logger.d("BT ConnectionThread: Write data with size = %d", buffer.length);
            outputStream.write(buffer);
        }

        public final void cancel() {
            logger.d("BT ConnectionThread: Canceling connection");
            // stopped is set before the socket is closed, so the read exception that the close may
            // cause is treated as a requested stop.
            stopped = true;
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
                logger.e(e, "BT ConnectionThread: failed cancel");
            }
        }
    }
}
