/*
 * Lets a one-argument function act as a Handler callback, passing each Message through and using
 * the function's Boolean result as the handled flag.
 */
package com.zalsavel.payments.android.ui.readers;

import android.os.Handler;
import android.os.Message;

import androidx.annotation.NonNull;

import kotlin.jvm.functions.Function1;

final class MessageCallbackAdapter implements Handler.Callback {

	private final Function1 callback;

	MessageCallbackAdapter(Function1 callback) {
		this.callback = callback;
	}

	@Override
	public final boolean handleMessage(@NonNull Message msg) {
		// The function must return a non-null Boolean, or the cast or unboxing fails here.
		return (Boolean) this.callback.invoke(msg);
	}
}
