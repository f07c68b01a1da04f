package com.ixtavex.ypos.terminal.indiamtp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import com.ixtavex.ypos.terminal.common.util.AppLogger;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Set;
import java.util.UUID;

/**
 * Bluetooth serial (SPP) link to a Mate printer. Connection changes go to the handler as
 * MateSdk reads them: what 1 with arg1 as the state (0 none, 2 connecting, 3 connected), what 5
 * when an open link breaks, what 6 when a connect fails.
 */
public class MateCommandWriter {
    private static final String LOG_TAG = "MateCommandWriter";
    private static final UUID SERIAL_PORT_PROFILE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    static final int MESSAGE_STATE_CHANGE = 1;
    static final int MESSAGE_CONNECTION_LOST = 5;
    static final int MESSAGE_UNABLE_CONNECT = 6;
    static final int STATE_NONE = 0;
    static final int STATE_CONNECTING = 2;
    static final int STATE_CONNECTED = 3;

    private final Handler handler;
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private BluetoothSocket socket;
    private OutputStream output;

    /**
     * A null handler leaves connection changes unreported, as the settings screen needs only
     * discovery.
     */
    public MateCommandWriter(Handler handler) {
        this.handler = handler;
    }

    public boolean isAvailable() {
        return adapter != null;
    }

    public boolean isEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    public boolean isDiscovering() {
        return adapter.isDiscovering();
    }

    public boolean startDiscovery() {
        return adapter.startDiscovery();
    }

    public boolean cancelDiscovery() {
        return adapter.cancelDiscovery();
    }

    public Set<BluetoothDevice> getPairedDevices() {
        return adapter.getBondedDevices();
    }

    public BluetoothDevice findDevice(String macAddress) {
        return adapter.getRemoteDevice(macAddress);
    }

    /**
     * Connects on a thread of its own; the outcome reaches the handler.
     */
    public void connectDevice(BluetoothDevice device) {
        send(MESSAGE_STATE_CHANGE, STATE_CONNECTING);
        new Thread(() -> {
            BluetoothSocket opened = null;
            try {
                opened = device.createRfcommSocketToServiceRecord(SERIAL_PORT_PROFILE);
                adapter.cancelDiscovery();
                opened.connect();
                synchronized (this) {
                    socket = opened;
                    output = opened.getOutputStream();
                }
                send(MESSAGE_STATE_CHANGE, STATE_CONNECTED);
            } catch (IOException e) {
                AppLogger.logException(e);
                if (opened != null) {
                    try {
                        opened.close();
                    } catch (IOException closeError) {
                        AppLogger.logDebug(LOG_TAG, "close: " + closeError);
                    }
                }
                close();
                send(MESSAGE_UNABLE_CONNECT, 0);
            }
        }, "MateConnect").start();
    }

    public void disconnect() {
        close();
        send(MESSAGE_STATE_CHANGE, STATE_NONE);
    }

    /**
     * A failed write closes the link, reports it as lost and throws.
     */
    public synchronized void writeBytes(byte[] bytes) {
        try {
            if (output == null) throw new IOException("Mate printer is not connected");
            output.write(bytes);
            output.flush();
        } catch (IOException e) {
            close();
            send(MESSAGE_CONNECTION_LOST, 0);
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes one line of text in the given charset, followed by a line feed.
     */
    public void writeText(String text, String charsetName) {
        writeBytes((text + "\n").getBytes(Charset.forName(charsetName)));
    }

    private synchronized void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                AppLogger.logDebug(LOG_TAG, "close: " + e);
            }
        }
        socket = null;
        output = null;
    }

    private void send(int what, int arg1) {
        if (handler != null) handler.obtainMessage(what, arg1, -1).sendToTarget();
    }
}
