// Stand-in for a class that the StarIO-Extension command builder copy lacks in the tree (vendor SDK,
// served by no registry): written from its callers, with only the members they use.
package com.starmicronics.printer;

import java.util.List;

/** End of document for StarPRNT, Star Line and ESC/POS: these protocols print as bytes arrive, so nothing is added. */
final class CallbackFinish {

    private CallbackFinish() {
    }

    static void finish(List<byte[]> commands) {
    }

    static void appendFinish(List<byte[]> commands) {
    }
}
