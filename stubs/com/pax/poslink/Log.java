// Stand-in for the PAX POSLink SDK (vendor SDK, served by no registry): written from its callers in this
// tree, with only the members they use.
package com.pax.poslink;

/** The SDK's exception log, sent to logcat. */
class Log {
    static void exceptionLog(Exception e) {
        android.util.Log.w("POSLink", e);
    }
}
