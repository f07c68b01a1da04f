/*
 * Describes a request body as a readable stream plus its content type, with a builder contract and
 * a companion factory that pairs an existing stream and type into a body.
 */
package com.zalsavel.android.net;

import java.io.InputStream;

import kotlin.jvm.internal.Intrinsics;

public interface RequestBody {
	InputStream getInputStream();

	ContentType getContentType();

    Companion companion = Companion.INSTANCE;

	public interface Builder {
		RequestBody build();
	}

    final class Companion {
        private Companion() {}

        /**
         * Both arguments are checked for null first, so a null stream or type fails at this call
         * rather than on first use; the returned body hands back the very same references it was
         * given.
         */
        public final RequestBody from(final InputStream inputStream, final ContentType contentType) {
            Intrinsics.checkParameterIsNotNull(inputStream, "inputStream");
            Intrinsics.checkParameterIsNotNull(contentType, "contentType");
            return (RequestBody)new RequestBody() {
                @Override
                public InputStream getInputStream() {
                    return inputStream;
                }

                @Override
                public ContentType getContentType() {
                    return contentType;
                }
            };
        }

        static final Companion INSTANCE = new Companion();
    }
}
