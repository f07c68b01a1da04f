package com.jalmetro.miami.testapp.apiadapter;

import com.brivetor.device.peripherals.BarCodeReader;

/**
 * Barcode Reader Adapter for Numa I-Series devices.
 * <p>
 * A stub: the reader is always reported as enabled and in keyboard mode, and commands return no data.
 */
public class BarCodeReaderAdapterISeriesNuma implements BarCodeReaderAdapter {

    public BarCodeReaderAdapterISeriesNuma() {
    }
    @Override
    public byte[] sendCommand(byte[] command) {
        // Returns an empty array, never null, so callers can check the length directly.
        return new byte[0];
    }

    @Override
    public boolean isBarCodeReaderEnabled() {
        return true;
    }

    /**
     * Ignored, so isBarCodeReaderEnabled stays true whatever value is passed.
     */
    @Override
    public void setBarCodeReaderEnabled(boolean enable) {

    }

    @Override
    public boolean isBarCodeReaderKbdMode() {
        return true;
    }

    @Override
    public void setBarCodeReaderKbdMode() {

    }

    /**
     * The callback is dropped and never invoked.
     */
    @Override
    public void setBarCodeReaderCallback(BarCodeReader.BarcodeReadCallback callback) {

    }
}
