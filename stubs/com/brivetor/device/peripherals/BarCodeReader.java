// Stand-in for a class that the Elo SDK lacks in the tree (vendor SDK, served by no registry): written
// from its callers, with only the members they use.
package com.brivetor.device.peripherals;

import com.brivetor.device.enums.BeepType;
import com.brivetor.device.enums.Status;
import com.brivetor.device.enums.TriggerMode;
import com.brivetor.device.exceptions.UnsupportedPeripheralMethodException;

/** The platform's barcode reader. */
public interface BarCodeReader {

    interface BarcodeReadCallback {
        void onBarcodeRead(byte[] data);
    }

    void beep(BeepType type);

    void setEnabled(boolean enable);

    void setTriggerMode(TriggerMode triggerMode);

    Status getStatus();

    String getModelName();

    String getFirmwareVersion() throws UnsupportedPeripheralMethodException;

    void setKbMode();

    boolean isKbMode();

    void setBarcodeReadCallback(BarcodeReadCallback readCallback);

    byte[] sendCommand(byte[] command);
}
