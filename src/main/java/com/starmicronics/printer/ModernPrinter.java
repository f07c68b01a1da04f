/*
 * Command builder for another printer family that appends to the inherited commands list through
 * the same helpers as LegacyPrinter. It differs in the empty-packet count, the cut routine and the
 * barcode builder, and it adds nothing for feedWithCount. Raster output goes to a single routine
 * that receives alternateMode as an argument.
 */
package com.starmicronics.printer;

class ModernPrinter extends AbstractCommandBuilder {
    private boolean alternateMode = false;

    @Override
    public void clearBuffer() {
        EmptyPacketWriter.addTwoEmptyPackets(commands);

        alternateMode = false;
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
        CallbackStatus.appendCutModern(commands, cutType);
    }

    @Override
    public void feedWithCount(Printer.DrawerNumber drawer, int position) {
        // emptyCommand has an empty body, so this call leaves commands unchanged.
        PrinterCommandBuilder.emptyCommand(commands, drawer, position);
    }

    @Override
    public void printBarcode(byte[] content, Printer.BarcodeType type, Printer.BarcodeMode printWidth, int position, boolean height) {
        BarcodeCommandBuilder.buildLegacyBarcodeCommands(commands, content, type, printWidth, position, height);
    }

    @Override
    protected void appendRaster(RasterImage background, int np, boolean barcode) {
        // Unlike LegacyPrinter, this passes the mode flag on instead of branching on it.
        CallbackPage.appendRasterModern(commands, background, np, barcode, alternateMode);
    }
}
