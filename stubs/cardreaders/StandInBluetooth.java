// Stand-in for the phone's Bluetooth as the readers see it: switched on, every reader the test puts
// in range is bonded already and answers at its address. A scan finds the readers put in pairing
// mode (advertise), with their name and device class, and then waits until it is closed.
package cardreaders;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.util.SparseArray;

import com.zalsavel.android.commons.state.MutableState;

import com.zalsavel.payments.android.bluetooth.Bluetooth;
import com.zalsavel.payments.android.bluetooth.BluetoothScanner;
import com.zalsavel.payments.android.bluetooth.BondResult;
import com.zalsavel.payments.android.bluetooth.Peripheral;
import com.zalsavel.payments.android.bluetooth.ScanEvent;
import com.zalsavel.payments.android.bluetooth.ScanEventType;
import com.zalsavel.payments.android.bluetooth.ScanResult;
import com.zalsavel.payments.android.bluetooth.ScannerSettings;


import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public final class StandInBluetooth implements Bluetooth {
    private final Map<String, Peripheral> inRange = new ConcurrentHashMap<>();
    private final Map<String, ScanResult> advertising = new ConcurrentHashMap<>();
    private final MutableState<Bluetooth.State> state = MutableState.Companion.create(Bluetooth.State.Working.INSTANCE, null);

    /** A bonded reader in range of the phone. */
    public void add(Peripheral peripheral) {
        inRange.put(peripheral.getAddress(), peripheral);
    }

    /** The reader is in pairing mode: scans find it under the name, with the Bluetooth device class. */
    public void advertise(Peripheral peripheral, String name, int deviceClass) {
        add(peripheral);
        BluetoothClass bluetoothClass;
        try {
            // The platform builds it from the class bits it received; the constructor is hidden.
            java.lang.reflect.Constructor<BluetoothClass> constructor = BluetoothClass.class.getDeclaredConstructor(int.class);
            constructor.setAccessible(true);
            bluetoothClass = constructor.newInstance(deviceClass);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        advertising.put(peripheral.getAddress(), new ScanResult() {
            @Override public String getName() { return name; }
            @Override public String getAddress() { return peripheral.getAddress(); }
            @Override public short getRssi() { return -50; }
            @Override public BluetoothClass getBluetoothClass() { return bluetoothClass; }
            @Override public SparseArray<byte[]> getManufacturerData() { return new SparseArray<>(); }
            @Override public List<UUID> getServices() { return Collections.emptyList(); }
        });
    }

    @Override
    public com.zalsavel.android.commons.state.State<Bluetooth.State> getState() {
        return state;
    }

    @Override
    public Peripheral peripheral(String address, int addressType) {
        Peripheral peripheral = inRange.get(address);
        if (peripheral == null) throw new IllegalArgumentException("No reader at " + address);
        return peripheral;
    }

    @Override
    public Peripheral peripheral(BluetoothDevice device) {
        return peripheral(device.getAddress(), 1);
    }

    @Override
    public BondResult bondWith(Peripheral peripheral, long timeout, TimeUnit unit) {
        return inRange.containsKey(peripheral.getAddress()) ? BondResult.AlreadyBonded : BondResult.Failed;
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public BluetoothScanner scan(ScannerSettings settings) {
        LinkedBlockingQueue<ScanEvent> events = new LinkedBlockingQueue<>();
        for (ScanResult result : advertising.values()) events.add(new ScanEvent(ScanEventType.DeviceFound, result));
        return new BluetoothScanner() {
            private volatile boolean closed;

            @Override
            public ScanEvent next() {
                try {
                    while (!closed) {
                        ScanEvent event = events.poll(50, TimeUnit.MILLISECONDS);
                        if (event != null) return event;
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return null;
            }

            @Override
            public ScanEvent next(long timeout, TimeUnit unit) throws TimeoutException {
                try {
                    ScanEvent event = closed ? null : events.poll(timeout, unit);
                    if (event == null && !closed) throw new TimeoutException();
                    return event;
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }

            @Override
            public void close() {
                closed = true;
            }
        };
    }
}
