/*
 * Builds a RefundImpl for each RefundInfo it is given, pairing that refund with six collaborators
 * captured once at construction plus platform info read at call time. As a Kotlin Function1 it can
 * be passed as a plain function from refund data to refund object, which is how
 * RefundsManager.Companion.create hands it to RefundsManagerImpl.
 */
package com.zalsavel.payments.android.payment.refunds;

import com.zalsavel.android.auth.ZalsaVelAuth;
import com.zalsavel.android.commons.network.Network;
import com.zalsavel.android.commons.util.Platform;
import com.zalsavel.payments.android.core.AppInfo;
import com.zalsavel.payments.android.core.LocationInfo;
import com.zalsavel.payments.android.readers.core.Translations;

import kotlin.jvm.functions.Function1;

final class RefundImplFactory implements Function1<RefundInfo, RefundImpl> {
	private final Class<? extends RefundVerifyActivity> activityClass;
	private final ZalsaVelAuth auth;
	private final Network network;
	private final Translations translationsRegistry;
	private final AppInfo info;
	private final LocationInfo locationInfo;

	RefundImplFactory(
			Class<? extends RefundVerifyActivity> activityClass,
			ZalsaVelAuth auth,
			Network network,
			Translations translationsRegistry,
			AppInfo info,
			LocationInfo locationInfo) {
		this.activityClass = activityClass;
		this.auth = auth;
		this.network = network;
		this.translationsRegistry = translationsRegistry;
		this.info = info;
		this.locationInfo = locationInfo;
	}

	/**
	 * Platform.Companion.getInfo is called on every invocation rather than stored in a field.
	 */
	@Override
	public RefundImpl invoke(RefundInfo refundInfo) {
		// The ninth constructor argument takes its default value
		return new RefundImpl(activityClass, auth, network, translationsRegistry, refundInfo, info,
				Platform.Companion.getInfo(), locationInfo);
	}
}
