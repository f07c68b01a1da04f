/*
 * Command builder for one printer family that appends byte commands to the inherited commands
 * list, handing each operation to a shared static helper. clearBuffer resets the alternateMode
 * flag, and appendRaster reads that flag to choose between two raster routines.
 */
package com.starmicronics.printer;

class LegacyPrinter extends AbstractCommandBuilder {
    private boolean alternateMode = false;

    @Override
    public void clearBuffer() {
        // Writes three empty packets here, where ModernPrinter writes two.
        EmptyPacketWriter.addThreeEmptyPackets(commands);
        this.alternateMode = false;
    }

    @Override
    public void flushBuffer() {
        CallbackFinish.appendFinish(commands);
    }

    @Override
    public void setAlignment(Printer.Alignment alignment) {
        AlignmentCommands.appendAlignment(commands, alignment);
    }

    @Override
    public void cut(Printer.CutType cutType) {
        CallbackStatus.appendCutLegacy(commands, cutType);
    }

    @Override
    public void feedWithCount(Printer.DrawerNumber drawer, int position) {
        // Emits a drawer pulse whose two timing bytes are position / 2, clamped to 1..255;
        // ModernPrinter adds nothing for this call.
        PrinterCommandBuilder.drawerPulseCommand(commands, drawer, position);
    }

    @Override
    public void printBarcode(byte[] content, Printer.BarcodeType type, Printer.BarcodeMode printWidth, int position, boolean height) {
        BarcodeCommandBuilder.buildQrBarcodeCommands(commands, content, type, printWidth, position, height);
    }

    @Override
    protected void appendRaster(RasterImage background, int np, boolean threshold) {
        // alternateMode is false after clearBuffer, so the first routine is used until the flag
        // changes.
        if (!this.alternateMode) {
            CallbackPage.appendRasterLegacy(commands, background, np, threshold);
        } else {
            CallbackPage.appendRasterLegacyAlternate(commands, background, np, threshold);
        }
    }
}
