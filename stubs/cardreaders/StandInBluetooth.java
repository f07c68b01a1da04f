// Stand-in for the phone's Bluetooth as the readers see it: switched on, every reader the test puts
// in range is bonded already and answers at its address. Scanning is not played.
package cardreaders;

import android.bluetooth.BluetoothDevice;

import com.zalsavel.android.commons.state.MutableState;

import com.zalsavel.payments.android.bluetooth.Bluetooth;
import com.zalsavel.payments.android.bluetooth.BluetoothScanner;
import com.zalsavel.payments.android.bluetooth.BondResult;
import com.zalsavel.payments.android.bluetooth.Peripheral;
import com.zalsavel.payments.android.bluetooth.ScannerSettings;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public final class StandInBluetooth implements Bluetooth {
    private final Map<String, Peripheral> inRange = new ConcurrentHashMap<>();
    private final MutableState<Bluetooth.State> state = MutableState.Companion.create(Bluetooth.State.Working.INSTANCE, null);

    /** A bonded reader in range of the phone. */
    public void add(Peripheral peripheral) {
        inRange.put(peripheral.getAddress(), peripheral);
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
        throw new UnsupportedOperationException("scanning is not played by the stand-in");
    }
}
