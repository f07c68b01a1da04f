// Stand-in for a class that the Elo SDK lacks in the tree (vendor SDK, served by no registry): written
// from its callers, with only the members they use.
package com.jalmetro.miami.testapp.apiadapter;

import com.brivetor.device.peripherals.BarCodeReader;

public interface BarCodeReaderAdapter {
    byte[] sendCommand(byte[] command);
    boolean isBarCodeReaderEnabled();
    void setBarCodeReaderEnabled(boolean enable);
    boolean isBarCodeReaderKbdMode();
    void setBarCodeReaderKbdMode();
    void setBarCodeReaderCallback(BarCodeReader.BarcodeReadCallback callback);
}
