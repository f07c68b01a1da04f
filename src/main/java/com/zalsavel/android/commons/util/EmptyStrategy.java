/*
 * Log strategy that discards every record, tag and throwable it is given.
 */
package com.zalsavel.android.commons.util;

public final class EmptyStrategy implements Log.Strategy {
    @Override
    public void log(Log.Priority priority, String tag, String message, Throwable throwable) {

    }
}
