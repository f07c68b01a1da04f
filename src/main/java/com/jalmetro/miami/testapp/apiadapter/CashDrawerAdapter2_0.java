package com.jalmetro.miami.testapp.apiadapter;

import com.brivetor.device.DeviceManager;

/**
 * This is adapter for the Cash Drawer for API 2.0.
 */
public class CashDrawerAdapter2_0 extends CashDrawerAdapterStar {
    CashDrawerAdapter2_0(DeviceManager deviceManager, CommonUtil2_0 commonUtil) {
        super(deviceManager, commonUtil);
    }

    /**
     * Overrides the Star behaviour to read the state directly from the inherited cashDrawer.
     */
    @Override
    public boolean isCashDrawerOpen() {
        return cashDrawer.isOpen();
    }
}
