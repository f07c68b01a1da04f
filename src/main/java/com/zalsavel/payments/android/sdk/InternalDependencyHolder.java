/*
 * Exposes the analytics reporter and translations to internal SDK code. The companion's
 * getInstance returns the SDK implementation stored in ZalsaVelSDKKt.delegate once init has built
 * it.
 */
package com.zalsavel.payments.android.sdk;

import com.zalsavel.payments.android.readers.core.Translations;
import com.zalsavel.payments.android.sdk.analytics.InternalAnalyticsReporter;

/**
 * Gives internal SDK parts access to the analytics reporter and translations.
 */
public interface InternalDependencyHolder {

    Companion COMPANION = Companion.INSTANCE;

    InternalAnalyticsReporter getAnalyticsReporter();

    Translations getTranslations();

    final class Companion {

        static final Companion INSTANCE = new Companion();

        private Companion() {}

        public static InternalDependencyHolder getInstance() {
            final ZalsaVelSDKImpl delegate = ZalsaVelSDKKt.delegate;

            // A call made before init throws instead of returning null.
            if (delegate == null) throw new NotInitializedException();

            return delegate;
        }
    }
}
