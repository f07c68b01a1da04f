/*
 * Filters USB detach broadcasts down to the device that the owner's port name refers to, then
 * calls disconnectInternal on the owner. The port name decides how the device is matched: by
 * serial after 'usb:sn:' from API 21, by bus-device name from API 24, by vendor alone for other
 * names, and otherwise through the owner's UsbSysfsLookup session properties.
 */
package com.starmicronics.printer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

// Drops the connection when the USB printer named by the port is detached.
class UsbDetachReceiver extends BroadcastReceiver {
    final PrinterConnection owner;

    UsbDetachReceiver(PrinterConnection owner) {
        this.owner = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!this.owner.portName.toLowerCase().startsWith("usb:")) {
            return;
        }

        if (!UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
            return;
        }

        UsbDevice usbDevice = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        if (usbDevice.getVendorId() != 0x519) {
            return;
        }

        int i = Build.VERSION.SDK_INT;
        if (i >= 21 && this.owner.portName.toLowerCase().startsWith("usb:sn:")) {
            // substring(7) strips 'usb:sn:', and the rest is compared with the device serial. A
            // mismatch returns without disconnecting.
            if (this.owner.portName.substring(7).equals(usbDevice.getSerialNumber())) {
                reconnect();
            }
            return;
        }

        if (i >= 24 && this.owner.portName.toLowerCase().matches("^usb:.+\\-.+")) {
            // substring(4) drops 'usb:', leaving a name such as '1-3'. It is compared with the
            // name built from a path such as /dev/bus/usb/001/003.
            if (this.owner.portName.substring(4).equals(UsbSysfsLookup.usbNameFromPath(usbDevice.getDeviceName()))) {
                reconnect();
            }
            return;
        }

        // On API 24 and later, any other port name disconnects for every detached device with
        // vendor id 0x519.
        if (i >= 24) {
            reconnect();
            return;
        }

        // Below API 24, a plain 'usb:' name also disconnects on the vendor match alone.
        if (!this.owner.portName.toLowerCase().startsWith("usb:sn:") && !this.owner.portName.toLowerCase().matches("^usb:.+\\-.+")) {
            reconnect();
            return;
        }

        // What remains is a bus-device name below API 24, or a serial name below API 21. These
        // rely on the session's sysfs data, and without a session nothing is matched.
        if (this.owner.session == null) {
            return;
        }

        // Before API 24 the device is matched by its sysfs bus and device numbers.
        String busnum = this.owner.session.getProperty("busnum");
        String devnum = this.owner.session.getProperty("devnum");
        // Stripping leading zeros turns '001' and '003' into '1-3', the same shape usbNameFromPath
        // returns. A missing property gives an empty name, which never equals such a result.
        String busnumTrimmed = busnum == null ? null : busnum.replaceFirst("^0+", "");
        String devnumTrimmed = devnum == null ? null : devnum.replaceFirst("^0+", "");
        String usbName = (busnumTrimmed == null || devnumTrimmed == null)
                ? ""
                : busnumTrimmed + "-" + devnumTrimmed;

        if (!usbName.equals(UsbSysfsLookup.usbNameFromPath(usbDevice.getDeviceName()))) {
            return;
        }

        reconnect();
    }

    /**
     * Calls disconnectInternal only while the owner reports it is connected, passing false and the
     * owner's stored callback.
     */
    private void reconnect() {
        if (this.owner.connected) {
            PrinterConnection printerConnection = this.owner;
            printerConnection.disconnectInternal(false, printerConnection.connectionCallback);
        }
    }
}
