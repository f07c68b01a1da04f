// Stand-in for the PAX POSLink SDK (vendor SDK, served by no registry): written from its callers in this
// tree, with only the members they use.
package com.pax.poslink;

/** The deadline of one ProcessTrans. */
class MTimer {
    private long deadline = Long.MAX_VALUE;

    void start(int timeoutMillis) {
        deadline = timeoutMillis > 0 ? System.currentTimeMillis() + timeoutMillis : Long.MAX_VALUE;
    }

    int remaining() {
        long left = deadline - System.currentTimeMillis();
        return left >= Integer.MAX_VALUE ? 0 : (int) Math.max(1, left);
    }

    boolean expired() {
        return System.currentTimeMillis() >= deadline;
    }

    void cancel() {
        deadline = Long.MAX_VALUE;
    }
}
