/*
 * Creates a Request by running a non-null setup block against a new Request.Builder and returning
 * its build() result.
 */
package com.zalsavel.android.net;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class RequestKt {
	public static final Request request(Function1<? super Request.Builder, Unit> block) {
		Intrinsics.checkParameterIsNotNull(block, "block");
		Request.Builder builder = new Request.Builder();
		block.invoke(builder);
		return builder.build();
	}
}
