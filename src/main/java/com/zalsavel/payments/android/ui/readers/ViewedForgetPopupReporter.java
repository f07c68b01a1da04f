/*
 * Sends a ViewedForgetPopup analytics event for a card reader through the shared analytics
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

final class ViewedForgetPopupReporter extends Lambda implements Function1 {

	/**
	 * Shared instance that the reader info fragment stores as its reporter for a shown forget
	 * dialog.
	 */
	public static final ViewedForgetPopupReporter INSTANCE = new ViewedForgetPopupReporter();

	public final void reportViewedForgetPopup(CardReaderState reader) {
		InternalAnalyticsReporter.Event.ViewedForgetPopup event = new InternalAnalyticsReporter.Event.ViewedForgetPopup(reader);
		InternalDependencyHolder.Companion.getInstance().getAnalyticsReporter()
				.report(event);
	}

	@Override
	public Object invoke(Object arg) {
		this.reportViewedForgetPopup((CardReaderState) arg);
		return Unit.INSTANCE;
	}

	ViewedForgetPopupReporter() {
		// Arity 1 matches the single reader argument that invoke expects.
		super(1);
	}
}
