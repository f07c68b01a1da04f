/*
 * Builds printer commands by handing the shared inherited commands object to a static helper for
 * each operation. Raster output is the one place where behaviour depends on state: the pending
 * flag chooses between the standard and the alternate raster helper.
 */
package com.starmicronics.printer;

class StarPrntHandler extends AbstractCommandBuilder {
    /**
     * Read only by appendRaster. It starts false, and clearBuffer sets it back to false.
     */
    private boolean pending = false;

    @Override
    public void clearBuffer() {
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
        PrinterCommandBuilder.buzzerCommand(this.commands, drawerNumber, i);
    }

    @Override
    public void printBarcode(byte[] data, Printer.BarcodeType barcodeType, Printer.BarcodeMode barcodeMode, int height, boolean humanReadable) {
        BarcodeCommandBuilder.buildBarcodeCommands(this.commands, data, barcodeType, barcodeMode, height, humanReadable);
    }

    @Override
    protected void appendRaster(RasterImage rasterImage, int printerWidth, boolean compress) {
        // While pending is false the standard raster helper is used. Otherwise it uses the
        // alternate one that StarLineHandler always uses.
        if (!this.pending) {
            CallbackPage.appendRasterStandard(this.commands, rasterImage, printerWidth, compress);
        } else {
            CallbackPage.appendRasterAlternate(this.commands, rasterImage, printerWidth, compress);
        }
    }
}
