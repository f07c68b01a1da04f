/*
 * Turns discovered PCL Bluetooth devices into display strings for a device list.
 */
package app.pos.device;

import com.alnolix.pclutil.PclDeviceManager.BluetoothPclDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class DeviceUtils {

    public static List<String> describeDevices(final Set<BluetoothPclDevice> cards) {
        var result = new ArrayList<String>();
        // A null or empty set yields an empty list, never null. Devices whose description is null
        // are skipped, and order follows the set's iteration.
        if (cards != null && !cards.isEmpty() && cards.size() > 0) {
            for (var card : cards) {
                var info = describeDevice(card);
                if (info != null && !info.isEmpty()) {
                    result.add(info);
                }
            }
        }
        return result;
    }

    public static String describeDevice(final BluetoothPclDevice device) {
        String result = null;
        if (device != null && device.getOwner() != null) {
            // Produces "address - name"; a null name appears as the text null, e.g. "AB - null".
            result = device.getOwner().getAddress() + " - "
                    + device.getOwner().getName();
        }
        return result;
    }
}
