// Stand-in for a class that the Elo SDK lacks in the tree (vendor SDK, served by no registry): written
// from its callers, with only the members they use.
package com.jalmetro.miami.testapp.apiadapter;

import com.brivetor.device.DeviceManager;
import com.brivetor.device.peripherals.CashDrawer;

/** The cash drawer behind the Star printer: opened through the printer, its state read from the drawer. */
public class CashDrawerAdapterStar implements CashDrawerAdapter {
    final CashDrawer cashDrawer;
    final CommonUtil2_0 commonUtil;

    CashDrawerAdapterStar(DeviceManager deviceManager, CommonUtil2_0 commonUtil) {
        this.cashDrawer = deviceManager.getCashDrawer();
        this.commonUtil = commonUtil;
    }

    @Override
    public void openCashDrawer() {
        cashDrawer.open();
    }

    /** Known only while the Star printer is connected. */
    @Override
    public boolean isCashDrawerOpen() {
        return commonUtil.isStarPrinterConnected() && cashDrawer.isOpen();
    }
}
