/*
 * A checked exception that carries a tag alongside its description message.
 */
package com.zalsavel.payments.android.core;

public final class HealthMonitorException extends Exception {
    private final String tag;

    public HealthMonitorException(String tag, String description) {
        super(description);
        this.tag = tag;
    }

    public final String getTag() {
        return tag;
    }
}
