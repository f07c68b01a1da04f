// Stand-in for a class that the StarIO-Extension command builder copy lacks in the tree (vendor SDK,
// served by no registry): written from its callers, with only the members they use.
package com.starmicronics.printer;

import java.util.List;

/** End of document for Star Graphic (leaves raster mode: ESC * r B) and Star dot impact (form feed). */
final class DialogPresenter {

    private DialogPresenter() {
    }

    static void appendReceipt(List<byte[]> commands) {
        commands.add(new byte[]{0x1b, 0x2a, 0x72, 0x42});
    }

    static void appendStandard(List<byte[]> commands) {
        commands.add(new byte[]{0x0c});
    }
}
