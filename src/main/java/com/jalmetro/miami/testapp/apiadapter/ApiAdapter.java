package com.jalmetro.miami.testapp.apiadapter;

/**
 * Interface for isolating api 1.0 from api 2.0.
 * After implementing code for barcode, cash drawer, msr, cfd, printer, and ftdi
 * implement this interface to create the apiadapter
 */
public interface ApiAdapter extends BarCodeReaderAdapter, CashDrawerAdapter, CfdAdapter, FtdiAdapter, MsrAdapter, PrinterAdapter {
    /**
     * Every observer registered on this monitor receives each lifecycle event name passed to
     * onActivityEvent.
     */
    public ActivityMonitor getActivityMonitor();
}
