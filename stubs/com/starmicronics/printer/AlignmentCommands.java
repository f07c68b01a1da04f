// Stand-in for a class that the StarIO-Extension command builder copy lacks in the tree (vendor SDK,
// served by no registry): written from its callers, with only the members they use.
package com.starmicronics.printer;

import java.util.List;

/** Alignment commands: Star ESC GS a n, ESC/POS ESC a n; Star Graphic raster mode has none. */
final class AlignmentCommands {

    private AlignmentCommands() {
    }

    /** StarPRNT and Star Line. */
    static void setAlignment(List<byte[]> commands, Printer.Alignment alignment) {
        commands.add(new byte[]{0x1b, 0x1d, 0x61, new AlignmentCodeMap().get(alignment)});
    }

    /** ESC/POS. */
    static void appendAlignment(List<byte[]> commands, Printer.Alignment alignment) {
        commands.add(new byte[]{0x1b, 0x61, new AlignmentByteMap().get(alignment)});
    }

    /** Star Graphic: the raster lines carry their own position. */
    static void appendReceipt(List<byte[]> commands, Printer.Alignment alignment) {
    }

    /** Star dot impact. */
    static void appendStandard(List<byte[]> commands, Printer.Alignment alignment) {
        setAlignment(commands, alignment);
    }
}
