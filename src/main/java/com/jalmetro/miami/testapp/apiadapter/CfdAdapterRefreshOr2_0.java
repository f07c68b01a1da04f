/*
 * Implements the customer display adapter for API 2.0 by forwarding each call to the CFD
 * peripheral fetched once from the DeviceManager at construction.
 */
package com.jalmetro.miami.testapp.apiadapter;

import com.brivetor.device.DeviceManager;
import com.brivetor.device.peripherals.CFD;

/**
 * This is adapter for the Customer Facing Display for API 2.0.
 */
public class CfdAdapterRefreshOr2_0 implements CfdAdapter {
    CFD cfd;

    CfdAdapterRefreshOr2_0(DeviceManager deviceManager) {
        cfd = deviceManager.getCfd();
    }

    @Override
    public void cfdSetBacklight(boolean backlight) {
        cfd.setBacklight(backlight);
    }

    @Override
    public void cfdClear() {
        cfd.clear();
    }

    @Override
    public void cfdSetLine(int line, String msg) {
        // The line number is passed through unchecked here, unlike the 1.0 adapter, which sends
        // every value other than 1 to the second line.
        cfd.setLine(line, msg);
    }
}
