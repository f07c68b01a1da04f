/*
 * Sends a ClickedForgetReader analytics event for a card reader through the shared analytics
 * reporter. One stateless instance serves as a one-argument function whose invoke casts its
 * argument to CardReaderState and always returns Unit.
 */
package com.zalsavel.payments.android.ui.readers;

import com.zalsavel.payments.android.readers.CardReaderState;
import com.zalsavel.payments.android.sdk.InternalDependencyHolder;
import com.zalsavel.payments.android.sdk.analytics.InternalAnalyticsReporter;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class ClickedForgetReaderReporter extends Lambda implements Function1 {

	/**
	 * Shared instance that the reader info fragment stores as its default reporter for a confirmed
	 * forget dialog.
	 */
	public static final ClickedForgetReaderReporter INSTANCE = new ClickedForgetReaderReporter();

	public final void reportClickedForgetReader(CardReaderState reader) {
		InternalAnalyticsReporter.Event.ClickedForgetReader event = new InternalAnalyticsReporter.Event.ClickedForgetReader(reader);
		InternalDependencyHolder.Companion.getInstance().getAnalyticsReporter()
				.report(event);
	}

	@Override
	public Object invoke(Object arg) {
		this.reportClickedForgetReader((CardReaderState) arg);
		return Unit.INSTANCE;
	}

	ClickedForgetReaderReporter() {
		// Arity 1 matches the single reader argument that invoke expects.
		super(1);
	}
}
