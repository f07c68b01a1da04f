// Stand-in for the PAX POSLink SDK (vendor SDK, served by no registry): written from its callers in this
// tree, with only the members they use.
package com.pax.poslink.util;

/** The SDK's log, sent to logcat under POSLink. */
public final class LogStaticWrapper {

    public static final class PosLog {
        public void v(String message) { android.util.Log.v("POSLink", message); }
        public void d(String message) { android.util.Log.d("POSLink", message); }
        public void e(String message) { android.util.Log.e("POSLink", message); }
    }

    private static final PosLog LOG = new PosLog();

    private LogStaticWrapper() {
    }

    public static PosLog getLog() {
        return LOG;
    }
}
