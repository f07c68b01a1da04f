/*
 * Turns a string into a request body: the builder encodes its text with the chosen charset into an
 * in-memory stream and pairs it with a text/plain content type carrying that same charset. The
 * built body only hands back those two values.
 */
package com.zalsavel.android.net;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

public final class TextBody implements RequestBody {
	private final InputStream inputStream;
	private final ContentType contentType;

	@Override
	public InputStream getInputStream() {
		return this.inputStream;
	}

	@Override
	public ContentType getContentType() {
		return this.contentType;
	}

	private TextBody(InputStream inputStream, ContentType contentType) {
		this.inputStream = inputStream;
		this.contentType = contentType;
	}

	@RequestDsl
	public static final class Builder implements RequestBody.Builder {
		private String value;
		private Charset charset;

		public final String getValue() {
			return this.value;
		}

		public final void setValue(String value) {
			this.value = value;
		}

		public final Charset getCharset() {
			return this.charset;
		}

		/**
		 * The charset must be non-null; it starts as UTF-8 from the constructor, so callers only
		 * set it to use another encoding.
		 */
		public final void setCharset(Charset charset) {
			Intrinsics.checkParameterIsNotNull(charset, "<set-?>");
			this.charset = charset;
		}

		@Override
		public TextBody build() {
			String value = this.value;
			// A builder whose text was never set fails here with IllegalArgumentException; an
			// empty string is allowed and yields a stream of zero bytes.
			if(value == null) {
				throw new IllegalArgumentException("Required value was null.".toString());
			} else {
				Charset charset = this.charset;
				byte[] bytes = value.getBytes(charset);
				Intrinsics.checkExpressionValueIsNotNull(bytes, "(this as java.lang.String).getBytes(charset)");
				InputStream stream = (InputStream)(new ByteArrayInputStream(bytes));
				// The content type names the same charset used for encoding above, so the declared
				// and actual encodings stay consistent.
				ContentType type = new ContentType("text/plain", this.charset);
                return  new TextBody(stream, type);
			}
		}

		public Builder() {
			this.charset = Charsets.UTF_8;
		}
	}
}
