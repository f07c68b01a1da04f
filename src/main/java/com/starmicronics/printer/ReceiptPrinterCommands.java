/*
 * Fills the inherited command list using the receipt variants of the shared helpers, and renders
 * barcodes as bitmap rows through buildBitmapCommands with a bar width of 0.
 */
package com.starmicronics.printer;

class ReceiptPrinterCommands extends AbstractCommandBuilder {

    /**
     * True after a raster image has been appended; clearBuffer resets it to false.
     */
    private boolean connected = false;

    @Override
    public void clearBuffer() {
        EmptyPacketWriter.addEmptySegment(commands);

        connected = false;
    }

    @Override
    public void flushBuffer() {
        DialogPresenter.appendReceipt(commands);
    }

    @Override
    public void setAlignment(Printer.Alignment alignment) {
        AlignmentCommands.appendReceipt(commands, alignment);
    }

    @Override
    public void cut(Printer.CutType cutType) {
        CallbackStatus.appendReceipt(commands, cutType);
    }

    @Override
    public void feedWithCount(Printer.DrawerNumber drawerNumber, int count) {
        PrinterCommandBuilder.buzzerCommand(commands, drawerNumber, count);
    }

    @Override
    public void printBarcode(byte[] barcodeData, Printer.BarcodeType barcodeType, Printer.BarcodeMode mode, int height, boolean printText) {
        // Unlike StandardPrinterCommands, which emits nothing for barcodes, this builder draws
        // them as image rows; the bar width passed to the renderer factory is 0.
        BarcodeCommandBuilder.buildBitmapCommands(commands, barcodeData, barcodeType, mode, height, printText, 0);
    }

    @Override
    protected void appendRaster(RasterImage raster, int type, boolean compression) {
        CallbackPage.appendReceipt(commands, raster, type, compression);

        connected = true;
    }
}
