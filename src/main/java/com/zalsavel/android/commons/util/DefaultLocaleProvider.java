/*
 * Zero-argument function that returns the string form of the current default locale.
 */
package com.zalsavel.android.commons.util;

import java.util.Locale;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class DefaultLocaleProvider extends Lambda implements Function0 {
    public static final DefaultLocaleProvider INSTANCE = new DefaultLocaleProvider();

    @Override
    public Object invoke() {
        return defaultLocaleName();
    }

    public final String defaultLocaleName() {
        // Read on every call, so a later change to the default locale is seen; the form is
        // language and country joined by an underscore, such as "en_US".
        return Locale.getDefault().toString();
    }

    DefaultLocaleProvider() {
        super(0);
    }
}
