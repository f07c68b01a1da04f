/*
 * Returns the network Single as is when FeatureFlags.offlineFallbackEnabled is off. Otherwise the
 * first non-null value wins, whether it comes from the network or from the local call. Any error
 * is routed through fallbackOnNoNetwork.
 */
package com.ixtavex.ypos.terminal.core.offline;

import com.ixtavex.ypos.terminal.FeatureFlags;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.CollectionUtils;
import com.ixtavex.ypos.terminal.common.util.ThrowableUtils;
import com.ixtavex.ypos.terminal.core.errors.PosFail;
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable;
import com.ixtavex.ypos.terminal.core.errors.PosFailType;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import rx.functions.Func0;
import rx.Single;
import rx.Subscriber;

public class NetworkRetry {
	// Combines the source with a delayed local call and, when the network is unavailable, falls back to the local call.
	static public <T> Single<T> retryOnNoNetwork(Single<T> original, Func0<T> call) {
		if (!FeatureFlags.offlineFallbackEnabled) {
			return original;
		}

		Callable<T> fallback = () -> callOrThrow(call);
		// delay emits on the Android main thread, so the local call in map runs there. take(1)
		// unsubscribes after the first value, so a network answer within two seconds cancels the
		// pending local call.
		return original.toObservable()
				.mergeWith(rx.Observable.create((rx.Observable.OnSubscribe<Object>) NetworkRetry::emitEmpty)
						.delay(2L, TimeUnit.SECONDS, rx.android.schedulers.AndroidSchedulers.mainThread())
						.map(nothing -> callWithFallback(call, nothing))
						.filter(NetworkRetry::isNotNull)
				)
				.take(1)
				.toSingle()
				.onErrorReturn(e -> fallbackOnNoNetwork(fallback, e));
	}

	/**
	 * A null result and a logged exception both become a PosFailThrowable of type NO_NETWORK.
	 */
	private static <T> T callOrThrow(Func0<T> call) throws Exception {
		try {
			T data = call.call();
			if (data != null) {
				return data;
			}
		} catch (Exception e) {
			AppLogger.logException(e);
		}

		PosFail failType = PosFail.fromType(PosFailType.NO_NETWORK);
		throw new PosFailThrowable(failType);
	}

	/**
	 * Emits ignoreToken once as a trigger and never completes, so the merge ends only through
	 * take(1) or an error.
	 */
	private static void emitEmpty(Subscriber subscriber) {
		subscriber.onNext(CollectionUtils.ignoreToken);
	}

	/**
	 * A failure returns null, which the filter drops so that the network result is awaited
	 * instead.
	 */
	private static <T> T callWithFallback(Func0<T> call, Object nothing) {
		try {
			return call.call();
		} catch (Exception e) {
			AppLogger.logException(e);
			return null;
		}
	}

	private static Boolean isNotNull(Object obj) {
		return obj != null;
	}

	/**
	 * Only no-network errors try the local call. If that call also fails, its failure is logged
	 * and the original error goes to sneakyThrow, so the caller still gets the no-network error.
	 */
	private static <T> T fallbackOnNoNetwork(Callable<T> fallback, Throwable throwable) {
		if (PosFail.isNoNetwork(throwable)) {
			try {
				return fallback.call();
			} catch (Exception e) {
				AppLogger.logException(e);
			}
		}

		ThrowableUtils.sneakyThrow(throwable);
		return null;
	}
}
