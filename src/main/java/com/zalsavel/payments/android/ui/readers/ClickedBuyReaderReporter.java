/*
 * Sends the ClickedBuyReader analytics event through the reporter taken from the shared dependency
 * holder, once per invocation, and returns Unit. AvailableModelsFragment invokes the single
 * INSTANCE after it opens the buy-reader page.
 */
package com.zalsavel.payments.android.ui.readers;

import com.zalsavel.payments.android.sdk.InternalDependencyHolder;
import com.zalsavel.payments.android.sdk.analytics.InternalAnalyticsReporter;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class ClickedBuyReaderReporter extends Lambda<Unit> implements Function0<Unit> {
    public static final ClickedBuyReaderReporter INSTANCE = new ClickedBuyReaderReporter();

    ClickedBuyReaderReporter() {
        super(0);
    }

    @Override
    public Unit invoke() {
        InternalDependencyHolder.Companion.getInstance().getAnalyticsReporter()
                .report(InternalAnalyticsReporter.Event.ClickedBuyReader.INSTANCE);
        return Unit.INSTANCE;
    }
}
