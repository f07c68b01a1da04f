package com.starmicronics.printer;

/**
 * Extend to avoid having to implement every method of PrinterEventListener
 *
 */
public abstract class PrinterEventAdapter implements PrinterEventListener {

    /** Triggered with event PrinterImpossible */
    @Override
    public void onPrinterImpossible() {}

    /** Triggered with event PrinterOnline */
    @Override
    public void onPrinterOnline() {}

    /** Triggered with event PrinterOffline */
    @Override
    public void onPrinterOffline() {}

    /** Triggered with event PrinterPaperReady */
    @Override
    public void onPrinterPaperReady() {}

    /** Triggered with event PrinterPaperNearEmpty */
    @Override
    public void onPrinterPaperNearEmpty() {}

    /** Triggered with event PrinterPaperEmpty */
    @Override
    public void onPrinterPaperEmpty() {}

    /** Triggered with event PrinterCoverOpen */
    @Override
    public void onPrinterCoverOpen() {}

    /** Triggered with event PrinterCoverClose */
    @Override
    public void onPrinterCoverClose() {}

    /** Triggered with event CashDrawerOpen */
    @Override
    public void onCashDrawerOpen() {}

    /** Triggered with event CashDrawerClose */
    @Override
    public void onCashDrawerClose() {}

    /** Triggered with event BarcodeReaderImpossible */
    @Override
    public void onBarcodeReaderImpossible() {}

    /** Triggered with event BarcodeReaderConnect */
    @Override
    public void onBarcodeReaderConnect() {}

    /** Triggered with event BarcodeReaderDisconnect */
    @Override
    public void onBarcodeReaderDisconnect() {}

    /** Triggered with event BarcodeDataReceive */
    @Override
    public void onBarcodeDataReceive(byte[] data) {}
    
    /** Triggered when status updated */
    @Override
    public void onStatusUpdate(String result) {}

    /** Triggered with event AccessoryConnectSuccess */
    @Override
    public void onAccessoryConnectSuccess() {}

    /** Triggered with event AccessoryConnectFailure */
    @Override
    public void onAccessoryConnectFailure() {}

    /** Triggered with event AccessoryDisconnect */
    @Override
    public void onAccessoryDisconnect() {}
}
