/*
 * Lazily opens a GATT connection to one Bluetooth device, reuses it, and reads the device's
 * services over it. Bluetooth state changes arrive on the events loop. Disabled and Stopped mark
 * the peripheral stopped and disable or shut down any current connection, while Working clears the
 * flag. Connecting first checks the stopped flag and the cached connection, and scans for the
 * device if it is not bonded. It then rechecks both under connectLock before taking the shared
 * connection lock and calling the connector. connectLock serialises this connection setup with the
 * teardown done by the observer.
 */
package com.zalsavel.payments.android.bluetooth.ble;

import android.bluetooth.BluetoothDevice;

import com.zalsavel.android.commons.state.StateObserver;
import com.zalsavel.android.commons.thread.EventsLoop;
import com.zalsavel.payments.android.bluetooth.Bluetooth;
import com.zalsavel.payments.android.bluetooth.BluetoothScanner;
import com.zalsavel.payments.android.bluetooth.BluetoothScannerHelper;
import com.zalsavel.payments.android.bluetooth.ConnectionLock;
import com.zalsavel.payments.android.bluetooth.ScanEvent;
import com.zalsavel.payments.android.bluetooth.ScannerSettings;
import com.zalsavel.payments.android.bluetooth.ScannerType;
import com.zalsavel.payments.android.bluetooth.Service;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantLock;

import kotlin.jvm.functions.Function1;

final class GattPeripheral implements BlePeripheral {
    private final BluetoothDevice device;
    private final BluetoothScannerHelper scannerHelper;
    private final ConnectionLock connectionLock;
    /**
     * Builds a connection from the device name, or from its address when the name is null.
     */
    private final Function1<? super String, ? extends GattConnection> connector;
    private final ReentrantLock connectLock;

    /**
     * Cached connection, replaced on reconnect and set to null on Disabled or Stopped. It is
     * volatile so that the unlocked fast path in connect sees the teardown.
     */
    private volatile GattConnection connection;

    private volatile boolean stopped;

    private final ScannerSettings scannerSettings;

    private final String address;

    GattPeripheral(Bluetooth bluetooth, EventsLoop eventsLoop, BluetoothDevice device,
            BluetoothScannerHelper scannerHelper, ConnectionLock connectionLock,
            Function1<? super String, ? extends GattConnection> connector) {
        this.device = device;
        this.scannerHelper = scannerHelper;
        this.connectionLock = connectionLock;
        this.connector = connector;
        this.connectLock = new ReentrantLock();
        // Scanner settings filtered to this device's address, built once and reused by every
        // lookup scan.
        this.scannerSettings = new ScannerSettings.Builder(ScannerType.LowEnergy)
                .address(device.getAddress())
                .build();
        this.address = device.getAddress();

        bluetooth.getState().addObserver(new StateObserver<Bluetooth.State>() {
            @Override
            public void onNext(Bluetooth.State value) {
                if (value instanceof Bluetooth.State.Disabled) {
                    connectLock.lock();
                    try {
                        stopped = true;

                        GattConnection current = connection;
                        if (current != null) {
                            current.disable();
                        }
                        connection = null;
                    } finally {
                        connectLock.unlock();
                    }
                } else if (value instanceof Bluetooth.State.Stopped) {
                    connectLock.lock();
                    try {
                        stopped = true;

                        GattConnection current = connection;
                        if (current != null) {
                            current.shutdown();
                        }
                        connection = null;
                    } finally {
                        connectLock.unlock();
                    }
                } else if (value instanceof Bluetooth.State.Working) {
                    // Only clears the flag; no connection is opened here, because the next connect
                    // call does that.
                    stopped = false;
                }
            }
        }, eventsLoop);
    }

    @Override
    public String getAddress() {
        return address;
    }

    @Override
    public List<Service> getServices() throws IOException {
        return connect().getServices();
    }

    private GattConnection connect() throws IOException {
        // Fast path without the lock: a live, valid connection is returned at once, skipping the
        // scan.
        if (stopped) {
            throw new IOException("Peripheral is stopped");
        }

        GattConnection current = connection;
        if (current != null && current.isValid()) {
            return current;
        }

        // A device that is not bonded has to be found by a scan before connecting
        if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
            ScanEvent event = null;
            try (BluetoothScanner scanner = scannerHelper.newScanner(scannerSettings)) {
                try {
                    // Waits up to 40 seconds for the first result. A timeout is treated like no
                    // result and becomes an IOException once the scanner is closed.
                    event = scanner.next(40L, TimeUnit.SECONDS);
                } catch (TimeoutException e) {
                    event = null;
                }
            }

            if (event == null) {
                throw new IOException("The device lookup failed");
            }
        }

        connectLock.lock();
        try {
            // Rechecked under the lock because, while the scan ran, the observer may have stopped
            // the peripheral or another caller may have connected.
            if (stopped) {
                throw new IOException("Peripheral is stopped");
            }

            GattConnection conn = connection;

            if (conn != null && conn.isValid()) {
                return conn;
            }

            // Waits up to 5 seconds for the shared connection lock. On success the lock stays held
            // after this method returns; it is released here only if the connector throws.
            if (!connectionLock.lock(5L, TimeUnit.SECONDS)) {
                throw new IOException("GATT connection timeout");
            }

            try {
                String name = device.getName();
                GattConnection created = connector.invoke(name == null ? device.getAddress() : name);
                connection = created;
                return created;
            } catch (Exception e) {
                connectionLock.unlock();
                throw e;
            }
        } finally {
            connectLock.unlock();
        }
    }
}
