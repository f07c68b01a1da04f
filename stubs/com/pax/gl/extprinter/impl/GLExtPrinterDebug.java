// Stand-in for the PAX GL external printer library (vendor SDK, served by no registry): written from
// its callers in this tree, with only the members they use.
package com.pax.gl.extprinter.impl;

import android.util.Log;

/** The library's log, sent to logcat. */
final class GLExtPrinterDebug {
    private GLExtPrinterDebug() {
    }

    static void debug(String tag, String message) {
        Log.d("GLExtPrinter." + tag, message);
    }

    static void error(String tag, String message) {
        Log.e("GLExtPrinter." + tag, message);
    }
}
