/*
 * Listens for Bluetooth broadcasts. When the device behind the manager's port drops its ACL link
 * while the manager reports itself connected, it starts the manager's internal disconnect with the
 * stored connection callback.
 */
package com.starmicronics.printer;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class BluetoothDisconnectReceiver extends BroadcastReceiver {

    final PrinterConnection manager;

    BluetoothDisconnectReceiver(PrinterConnection manager)
    {
        this.manager = manager;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if(!manager.portName.toLowerCase().startsWith(""))
        {
            return;
        }

        String currentAction = intent.getAction();
        BluetoothDevice receivedDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        // The first three characters of the port name are dropped; the rest must equal the device
        // name exactly or its address ignoring case.
        String targetDeviceName = manager.portName.substring(3);
        if( targetDeviceName.equals(receivedDevice.getName()) || targetDeviceName.equalsIgnoreCase(receivedDevice.getAddress()) )
        {
            // Other actions, and disconnects that arrive when the manager is no longer connected,
            // are ignored.
            if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(currentAction) && manager.connected)
            {
                manager.disconnectInternal(false, manager.connectionCallback);
            }
        }
    }
}
