package com.zalsavel.payments.android.readers.pairing;

import com.zalsavel.android.commons.util.Log;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Creates the log of the reader settings flow on first use.
 */
final class LogLoader extends Lambda<Log> implements Function0<Log> {

	/**
	 * One shared, stateless instance serves as the lazy initializer.
	 */
	public static final LogLoader INSTANCE = new LogLoader();

	LogLoader() {
		// Arity 0, matching Function0.
		super(0);
	}

	public final Log load() {
		// Every log line from this flow uses the tag "ReaderSettings".
		return Log.Companion.get("ReaderSettings");
	}

	@Override
	public Log invoke() {
		return load();
	}
}
