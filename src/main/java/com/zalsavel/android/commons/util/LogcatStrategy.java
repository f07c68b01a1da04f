/*
 * Forwards each record to Android's logcat, mapping every Priority to the android.util.Log method
 * of the same level and passing tag, message and throwable through unchanged.
 */
package com.zalsavel.android.commons.util;

public final class LogcatStrategy implements Log.Strategy {
    @Override
    public void log(Log.Priority priority, String tag, String message, Throwable throwable) {
        switch (priority) {
            case VERBOSE:
                android.util.Log.v(tag, message, throwable);
                break;
            case DEBUG:
                android.util.Log.d(tag, message, throwable);
                break;
            case INFO:
                android.util.Log.i(tag, message, throwable);
                break;
            case WARN:
                android.util.Log.w(tag, message, throwable);
                break;
            case ERROR:
                android.util.Log.e(tag, message, throwable);
                break;
            // ASSERT has no method of the same name, so it goes to wtf.
            case ASSERT:
                android.util.Log.wtf(tag, message, throwable);
                break;
        }
    }
}
