// Stand-in for a class that the StarIO-Extension command builder copy lacks in the tree (vendor SDK,
// served by no registry): written from its callers, with only the members they use.
package com.starmicronics.printer;

import java.util.List;

/** Cut commands: Star ESC d n, ESC/POS GS V m; mobile ESC/POS printers have no cutter and only feed. */
final class CallbackStatus {

    private CallbackStatus() {
    }

    /** StarPRNT and Star Line: n is 0 full, 1 partial, 2 full after feed, 3 partial after feed. */
    static void cut(List<byte[]> commands, Printer.CutType cutType) {
        commands.add(new byte[]{0x1b, 0x64, (byte) cutType.ordinal()});
    }

    static void appendCutLegacy(List<byte[]> commands, Printer.CutType cutType) {
        switch (cutType) {
            case FullCut: commands.add(new byte[]{0x1d, 0x56, 0x00}); break;
            case PartialCut: commands.add(new byte[]{0x1d, 0x56, 0x01}); break;
            case FullCutWithFeed: commands.add(new byte[]{0x1d, 0x56, 0x41, 0x03}); break;
            default: commands.add(new byte[]{0x1d, 0x56, 0x42, 0x03}); break;
        }
    }

    static void appendCutModern(List<byte[]> commands, Printer.CutType cutType) {
        if (cutType == Printer.CutType.FullCutWithFeed || cutType == Printer.CutType.PartialCutWithFeed) {
            commands.add(new byte[]{0x1b, 0x64, 0x03});
        }
    }

    static void appendReceipt(List<byte[]> commands, Printer.CutType cutType) {
        cut(commands, cutType);
    }

    static void appendStandard(List<byte[]> commands, Printer.CutType cutType) {
        cut(commands, cutType);
    }
}
