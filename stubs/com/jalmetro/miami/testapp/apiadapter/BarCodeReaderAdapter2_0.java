// Stand-in for a class that the Elo SDK lacks in the tree (vendor SDK, served by no registry): written
// from its callers, with only the members they use.
package com.jalmetro.miami.testapp.apiadapter;

import com.brivetor.device.DeviceManager;
import com.brivetor.device.peripherals.BarCodeReader;

/** The barcode reader of the second API: enabled while the activity runs, with no reader attached here. */
public class BarCodeReaderAdapter2_0 implements BarCodeReaderAdapter {
    private boolean enabled;
    private boolean kbdMode;
    private BarCodeReader.BarcodeReadCallback callback;

    public BarCodeReaderAdapter2_0(DeviceManager deviceManager, CommonUtil2_0 commonUtil, ActivityMonitor activityMonitor) {
        activityMonitor.addObserver((monitor, event) -> enabled = ActivityMonitor.EVENT_ON_RESUME.equals(event)
                || (enabled && !ActivityMonitor.EVENT_ON_PAUSE.equals(event)));
    }

    @Override public byte[] sendCommand(byte[] command) { return new byte[0]; }
    @Override public boolean isBarCodeReaderEnabled() { return enabled; }
    @Override public void setBarCodeReaderEnabled(boolean enable) { enabled = enable; }
    @Override public boolean isBarCodeReaderKbdMode() { return kbdMode; }
    @Override public void setBarCodeReaderKbdMode() { kbdMode = true; }
    @Override public void setBarCodeReaderCallback(BarCodeReader.BarcodeReadCallback callback) { this.callback = callback; }
}
