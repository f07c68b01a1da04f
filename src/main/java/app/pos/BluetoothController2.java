/*
 * Keeps one shared Bluetooth adapter reference. initAdapter must run first: until it does,
 * enableAdapter does nothing and isAdapterEnabled returns false. enableAdapter only acts on an
 * adapter that is fully off.
 */
package app.pos;

import android.bluetooth.BluetoothAdapter;

public class BluetoothController2 {

    private static BluetoothAdapter adapter;

    public static void initAdapter() {
        if (adapter == null) {
            adapter = BluetoothAdapter.getDefaultAdapter();
        }
    }

    public static void enableAdapter() {
        if (adapter != null) {
            if (adapter.getState() == BluetoothAdapter.STATE_OFF) {
                adapter.enable();
            }
        }
    }

    public static boolean isAdapterEnabled() {
        return adapter != null && (adapter.getState() == BluetoothAdapter.STATE_ON);
    }
}
