/*
 * Builds printer commands by passing the commands object inherited from AbstractCommandBuilder to
 * a static helper for each operation. Every call shares that one object, so the order of calls is
 * the order their commands reach it.
 */
package com.starmicronics.printer;

class StarLineHandler extends AbstractCommandBuilder {
    private boolean pending = false;

    @Override
    public void clearBuffer() {
        // Resetting pending after the empty packet puts the handler back in its initial state.
        EmptyPacketWriter.addEmptyPacket(this.commands);
        this.pending = false;
    }

    @Override
    public void flushBuffer() {
        CallbackFinish.finish(this.commands);
    }

    @Override
    public void setAlignment(Printer.Alignment alignment) {
        AlignmentCommands.setAlignment(this.commands, alignment);
    }

    @Override
    public void cut(Printer.CutType cutType) {
        CallbackStatus.cut(this.commands, cutType);
    }

    @Override
    public void feedWithCount(Printer.DrawerNumber drawerNumber, int i) {
        // The drawer number and the count are passed through unchanged.
        PrinterCommandBuilder.buzzerCommand(this.commands, drawerNumber, i);
    }

    @Override
    public void printBarcode(byte[] data, Printer.BarcodeType barcodeType, Printer.BarcodeMode barcodeMode, int height, boolean humanReadable) {
        BarcodeCommandBuilder.buildBarcodeCommands(this.commands, data, barcodeType, barcodeMode, height, humanReadable);
    }

    @Override
    protected void appendRaster(RasterImage rasterImage, int printerWidth, boolean compress) {
        // Unlike StarPrntHandler, this handler always sends raster images down the alternate path.
        CallbackPage.appendRasterAlternate(this.commands, rasterImage, printerWidth, compress);
    }
}
