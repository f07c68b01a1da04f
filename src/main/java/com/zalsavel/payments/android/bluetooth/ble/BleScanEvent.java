/*
 * Immutable record of one scanner result stamped with a time, carrying a scan event, an exception,
 * both or neither. Equality covers all three fields, so two results with the same time and
 * contents compare equal.
 */
package com.zalsavel.payments.android.bluetooth.ble;

import com.zalsavel.payments.android.bluetooth.ScanEvent;

import java.util.Objects;

final class BleScanEvent {
    private final long timestamp;
    private final ScanEvent event;
    private final Exception exception;

    BleScanEvent(long timestamp, ScanEvent event, Exception exception) {
        this.timestamp = timestamp;
        this.event = event;
        this.exception = exception;
    }

    /**
     * Timestamp-only form, with both the event and the exception left null.
     */
    BleScanEvent(long timestamp) {
        this(timestamp, null, null);
    }

    BleScanEvent(long timestamp, ScanEvent event) {
        this(timestamp, event, null);
    }

    BleScanEvent(long timestamp, Exception exception) {
        this(timestamp, null, exception);
    }

    public long getTimestamp() {
        return timestamp;
    }

    public ScanEvent getEvent() {
        return event;
    }

    public Exception getException() {
        return exception;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof BleScanEvent) {
            BleScanEvent other = (BleScanEvent) o;
            return timestamp == other.timestamp
                    && Objects.equals(event, other.event)
                    && Objects.equals(exception, other.exception);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Folds the three fields with multiplier 31, and a null counts as zero. For timestamp 1
        // with no event and no exception: 1*31 = 31, then 31*31 = 961, plus 0 gives 961.
        int result = Long.hashCode(timestamp) * 31;
        result = (result + (event != null ? event.hashCode() : 0)) * 31;
        return result + (exception != null ? exception.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "BleScanEvent(timestamp=" + timestamp + ", event=" + event + ", exception=" + exception + ")";
    }
}
