package com.jalmetro.miami.testapp.apiadapter;

import com.brivetor.device.DeviceManager;

/**
 * Barcode Reader Adapter for I-Series devices with a Honeywell reader.
 * <p>
 * Behaves exactly like BarCodeReaderAdapter2_0.
 */
public class BarCodeReaderAdapterISeriesHoneywell extends BarCodeReaderAdapter2_0 {
    public BarCodeReaderAdapterISeriesHoneywell(DeviceManager deviceManager, CommonUtil2_0 commonUtil, ActivityMonitor activityMonitor) {
        // Adds nothing to BarCodeReaderAdapter2_0; all three dependencies are passed straight to
        // its constructor.
        super(deviceManager, commonUtil, activityMonitor);
    }
}
