/*
 * Hands out session ids from next, keeping the current id while calls keep coming within timeoutMs
 * of each other. The marker constructor swaps in Gdp.DataFormatter.companion.create() whenever
 * mask bit 2 is set.
 */
package com.zalsavel.payments.android.analytics;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class SessionImpl implements Gdp.Session {
    private final long timeoutMs;
    private final Gdp.DataFormatter formatter;
    private String lastSession;
    private long lastTimestamp;

    public SessionImpl(long timeoutMs, Gdp.DataFormatter formatter) {
        this.timeoutMs = timeoutMs;
        this.formatter = formatter;
        this.lastSession = "";
    }

    public SessionImpl(long timeoutMs, Gdp.DataFormatter formatter, int mask, DefaultConstructorMarker marker) {
        this(timeoutMs, (mask & 2) != 0 ? Gdp.DataFormatter.companion.create() : formatter);
    }

    public synchronized String next(long timestamp) {
        // Every call updates lastTimestamp, so an active session slides forward. With a 1000 ms
        // timeout, calls at 0, 900 and 1800 share one id, and a call at 3000 gets a new one.
        if (this.lastSession.length() == 0 || timestamp - this.lastTimestamp > this.timeoutMs) {
            this.lastSession = this.formatter.format(timestamp);
        }

        this.lastTimestamp = timestamp;
        return this.lastSession;
    }
}
