/*
 * Implements IDejaPayLogger by formatting each message with String.format and writing it to
 * Android's Log under the tag DEJAPAY, at the level named by the method. The Throwable overloads
 * also pass the throwable, so its stack trace is logged.
 */
package com.welrador.dejapay;

import android.util.Log;

public class FakeLogger implements IDejaPayLogger {

    @Override
    public void v(String format, Object... args) {
        // Formatting happens before the Log call, so a format whose specifiers do not match args
        // throws IllegalFormatException in the caller.
        Log.v("DEJAPAY", String.format(format, args));
    }

    @Override
    public void v(Throwable throwable, String format, Object... args) {
        Log.v("DEJAPAY", String.format(format, args), throwable);
    }

    @Override
    public void d(String format, Object... args) {
        Log.d("DEJAPAY", String.format(format, args));
    }

    @Override
    public void d(Throwable throwable, String format, Object... args) {
        Log.d("DEJAPAY", String.format(format, args), throwable);
    }

    @Override
    public void w(String format, Object... args) {
        Log.w("DEJAPAY", String.format(format, args));
    }

    @Override
    public void w(Throwable throwable, String format, Object... args) {
        Log.w("DEJAPAY", String.format(format, args), throwable);
    }

    @Override
    public void e(String format, Object... args) {
        Log.e("DEJAPAY", String.format(format, args));
    }

    @Override
    public void e(Throwable throwable, String format, Object... args) {
        Log.e("DEJAPAY", String.format(format, args), throwable);
    }
}
