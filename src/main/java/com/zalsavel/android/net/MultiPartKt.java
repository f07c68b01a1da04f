/*
 * Builds multipart pieces from a setup block: each helper makes a fresh builder, lets the block
 * configure it, then returns whatever that builder's build() produces.
 */
package com.zalsavel.android.net;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class MultiPartKt {
	private static final String LINE_FEED = "\r\n";

	static final FilePart filePart(Function1<? super FilePart.Builder, Unit> block) {
		FilePart.Builder builder = new FilePart.Builder();
		block.invoke(builder);
		return builder.build();
	}

	static final FieldPart fieldPart(Function1<? super FieldPart.Builder, Unit> block) throws Throwable {
		FieldPart.Builder builder = new FieldPart.Builder();
		block.invoke(builder);
		return builder.build();
	}
}
