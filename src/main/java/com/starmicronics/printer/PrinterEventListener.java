/*
 * Package-private callbacks for accessory connection, paper, online, cover and drawer state
 * changes. They also cover status updates carrying a firmware version string and barcode reader
 * events, including the raw data received from the reader.
 */
package com.starmicronics.printer;

interface PrinterEventListener {
    void onAccessoryConnectSuccess();

    void onAccessoryConnectFailure();

    void onAccessoryDisconnect();

    void onPrinterPaperReady();

    void onPrinterPaperNearEmpty();

    void onPrinterPaperEmpty();

    void onPrinterOnline();

    void onPrinterOffline();

    void onPrinterCoverOpen();

    void onPrinterCoverClose();

    void onCashDrawerOpen();

    void onCashDrawerClose();

    void onPrinterImpossible();

    void onStatusUpdate(String firmwareVersion);

    void onBarcodeReaderConnect();

    void onBarcodeReaderImpossible();

    void onBarcodeReaderDisconnect();

    void onBarcodeDataReceive(byte[] data);
}
