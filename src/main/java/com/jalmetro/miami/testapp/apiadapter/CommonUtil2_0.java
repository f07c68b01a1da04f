package com.jalmetro.miami.testapp.apiadapter;

import android.content.Context;

/**
 * This class is used to store variable which are common to more than one instance of an AdapterImpl
 */
class CommonUtil2_0 {
    private Context context;
    /**
     * Defaults to false until setStarPrinterConnected is called; all adapters sharing this
     * instance see the same flag.
     */
    private boolean isStarPrinterConnected;

    CommonUtil2_0(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    boolean isStarPrinterConnected() {
        return isStarPrinterConnected;
    }

    void setStarPrinterConnected(boolean starPrinterConnected) {
        isStarPrinterConnected = starPrinterConnected;
    }
}
