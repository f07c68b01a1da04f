/*
 * Builds a logger tagged "ReadersSettingsViewModel" with logging enabled; the one shared instance
 * is a zero-argument function whose invoke returns that logger.
 */
package com.zalsavel.payments.android.models.readers;

import com.zalsavel.android.commons.util.Log;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class ReadersSettingsLogProvider extends Lambda implements Function0 {
    public static final ReadersSettingsLogProvider instance = new ReadersSettingsLogProvider();

    public final Log createLog() {
        Log log = Log.Companion.get("ReadersSettingsViewModel");
        // Turned on here, while the refunds logger keeps whatever setting Log.Companion.get gives
        // it.
        log.setEnabled(true);
        return log;
    }

    ReadersSettingsLogProvider() {
        super(0);
    }

    @Override
    public Object invoke() {
        return createLog();
    }
}
