/*
 * Fills the inherited command list using the standard variants of the shared helpers. Clearing
 * adds an empty packet rather than an empty segment, and printBarcode goes through the no-op
 * builder, so barcodes add no commands.
 */
package com.starmicronics.printer;

class StandardPrinterCommands extends AbstractCommandBuilder {

    @Override
    public void clearBuffer() {
        EmptyPacketWriter.addEmptyPacket(commands);
    }

    @Override
    public void flushBuffer() {
        DialogPresenter.appendStandard(commands);
    }

    @Override
    public void setAlignment(Printer.Alignment alignment) {
        AlignmentCommands.appendStandard(commands, alignment);
    }

    @Override
    public void cut(Printer.CutType cutType) {
        CallbackStatus.appendStandard(commands, cutType);
    }

    @Override
    public void feedWithCount(Printer.DrawerNumber drawerNumber, int count) {
        // The drawer number and count go to the same buzzer helper that the receipt builder uses.
        PrinterCommandBuilder.buzzerCommand(commands, drawerNumber, count);
    }

    @Override
    public void printBarcode(byte[] barcodeData, Printer.BarcodeType barcodeType, Printer.BarcodeMode mode, int height, boolean printText) {
        BarcodeCommandBuilder.buildNoOpCommands(commands, barcodeData, barcodeType, mode, height, printText);
    }

    @Override
    protected void appendRaster(RasterImage raster, int type, boolean compression) {
        // Unlike the receipt builder, appending a raster here sets no flag.
        CallbackPage.appendStandard(commands, raster, type, compression);
    }

}
