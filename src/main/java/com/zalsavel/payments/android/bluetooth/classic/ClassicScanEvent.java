/*
 * Pairs an optional scan event with an optional exception as an immutable value; the no-argument
 * constructor gives one with both fields null. Equality and hashing use both fields null-safely,
 * as a data class would.
 */
package com.zalsavel.payments.android.bluetooth.classic;

import com.zalsavel.payments.android.bluetooth.ScanEvent;

import kotlin.jvm.internal.Intrinsics;

final class ClassicScanEvent {
    private final ScanEvent event;
    private final Exception exception;

    public ClassicScanEvent(ScanEvent event, Exception exception) {
        this.event = event;
        this.exception = exception;
    }

    public ClassicScanEvent() {
        this(null, null);
    }

    public final ScanEvent getEvent() {
        return event;
    }

    public final Exception getException() {
        return exception;
    }

    @Override
    public boolean equals(Object o) {
        // The same reference is equal at once. Otherwise both fields must match through
        // Intrinsics.areEqual, which treats two nulls as equal.
        if (this != o) {
            if (o instanceof ClassicScanEvent) {
                ClassicScanEvent other = (ClassicScanEvent) o;
                if (Intrinsics.areEqual(event, other.event) && Intrinsics.areEqual(exception, other.exception)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // For a null event and an exception whose hash is 7, the result is 0 * 31 + 7 = 7.
        int result = (event != null ? event.hashCode() : 0) * 31;
        return result + (exception != null ? exception.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "ClassicScanEvent(event=" + event + ", exception=" + exception + ")";
    }
}
