/*
 * A single process-wide IBluetoothService that keeps one BluetoothConnection per device address in
 * a map. connect creates entries on demand and reuses them, giving each the caller's listener and
 * the current logger. disconnect and stop close connections and drop their entries. A
 * BroadcastReceiver registered for ACL events closes a known connection when the system reports
 * its device disconnected. Every method here and the receiver hold the map's lock while using it,
 * so they run one at a time.
 */
package com.welrador.dejapay.transports;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.welrador.dejapay.FakeLogger;
import com.welrador.dejapay.IDejaPayLogger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class BluetoothServiceProvider implements IBluetoothService {
    private static BluetoothServiceProvider instance;

    private Context context;
    private final BluetoothAdapter adapter;
    private Map<String, BluetoothConnection> connections = new ConcurrentHashMap<String, BluetoothConnection>();
    private IDejaPayLogger logger;

    /**
     * The context from the first call is kept; contexts passed on later calls are ignored.
     */
    public static synchronized BluetoothServiceProvider getInstance(Context context) {
        if (instance == null) {
            instance = new BluetoothServiceProvider(context);
        }
        return instance;
    }

    @Override
    public final void setLogger(final IDejaPayLogger logger) {
        this.logger = logger;
    }

    private BluetoothServiceProvider(Context context) {
        this.context = context;
        // getDefaultAdapter returns null when the device has no Bluetooth, and connect then always
        // returns false.
        this.adapter = BluetoothAdapter.getDefaultAdapter();
        logger = new FakeLogger();

        // Without a Bluetooth adapter, the receiver is never registered.
        if (this.adapter != null) {
            final IntentFilter filterACLConnect = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
            final IntentFilter filterACLDisconnectRequest = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
            final IntentFilter filterACLDisconnect = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);

            // The same receiver is registered once for each of the three ACL actions.
            context.registerReceiver(this.receiver, filterACLConnect);
            context.registerReceiver(this.receiver, filterACLDisconnectRequest);
            context.registerReceiver(this.receiver, filterACLDisconnect);
        }
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            final BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            logger.d("Received '%s' action from Bluetooth device %s", action, bluetoothDevice.getAddress());

            // Of these branches, only the disconnected one does anything. It disconnects a
            // matching connection but leaves it in the map, so a later connect finds it with
            // status None and reconnects.
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                synchronized (connections) {
                    if (connections.containsKey(bluetoothDevice.getAddress())) {
                        logger.d("Device disconnected: %s", bluetoothDevice.getAddress());
                        final BluetoothConnection connection = connections.get(bluetoothDevice.getAddress());
                        connection.disconnect();
                    } else {
                        logger.d("Device wasn't disconnected, not found in list");
                    }
                }
            }
        }
    };

    @Override
    public final boolean connect(final String deviceAddress, IBluetoothListener listener) {
        synchronized (connections) {
            logger.d("[MAC=%s] Trying connect to Bluetooth device", deviceAddress);
            if (adapter == null) {
                return false;
            }
            if (!connections.containsKey(deviceAddress)) {
                logger.d("[MAC=%s] Bluetooth device not found, add to list", deviceAddress);
                final BluetoothConnection connection = new BluetoothConnection(deviceAddress, adapter);
                connections.put(deviceAddress, connection);
            }

            final BluetoothConnection connection = connections.get(deviceAddress);
            // The listener is replaced on every connect, so only the latest caller for an address
            // receives its callbacks.
            connection.setListener(listener);
            connection.setLogger(logger);
            // Returns true without reconnecting when the link is already Connecting or Connected.
            return connection.connect();
        }
    }

    @Override
    public final BluetoothStatus getStatus(final String deviceAddress) {
        synchronized (connections) {
            // An unknown address reports None without creating an entry.
            if (!connections.containsKey(deviceAddress)) {
                return BluetoothStatus.None;
            }

            final BluetoothConnection connection = connections.get(deviceAddress);
            return connection.getStatus();
        }
    }

    @Override
    public final void sendData(final String deviceAddress, final byte[] data) {
        synchronized (connections) {
            logger.d("[MAC=%s] Write data to bluetooth", deviceAddress);
            final BluetoothConnection connection = connections.get(deviceAddress);
            // Holding the map lock keeps this write from overlapping connect, disconnect or stop
            // for any device.
            connection.write(data);
        }
    }

    @Override
    public final void stop() {
        // Disconnects and forgets every link, then unregisters the receiver. The
        // IllegalArgumentException that unregisterReceiver throws for a receiver that is not
        // registered, as after a second stop or with no adapter, is ignored. The singleton itself
        // is kept, and the receiver is not registered again.
        synchronized (connections) {
            logger.d("Stop bluetooth service");
            for (final BluetoothConnection connection : connections.values()) {
                connection.disconnect();
            }
            connections.clear();
            try {
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
            }
        }
    }

    @Override
    public final void disconnect(final String deviceAddress) {
        synchronized (connections) {
            logger.d("Remove device: %s", deviceAddress);

            // Addresses match case-insensitively, and the entry is removed under the connection's
            // own stored key, so a lower-case request still removes an upper-case entry.
            for (final BluetoothConnection connection : connections.values()) {
                if (connection.getAddress().equalsIgnoreCase(deviceAddress)) {
                    connection.disconnect();
                    connections.remove(connection.getAddress());
                    break;
                }
            }
        }
    }
}
