package com.zalsavel.payments.android.analytics;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * ISO 8601 time in UTC with milliseconds; format is synchronized, as SimpleDateFormat is not
 * thread-safe.
 */
final class SynchronizedDataFormatterImpl implements Gdp.DataFormatter {
    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

    SynchronizedDataFormatterImpl() {
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public synchronized String format(long time) {
        return format.format(time);
    }
}
