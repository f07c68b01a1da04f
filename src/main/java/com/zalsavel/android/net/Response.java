/*
 * Holds the outcome of one request: status code, typed body or error text, headers, the request
 * that produced it, and an optional earlier response linked through priorResponse.
 */
package com.zalsavel.android.net;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class Response<T> {
	private final int code;
	private final T body;
	private final String errorBody;
	private final Headers headers;
	private final Request request;
	private final Response<?> priorResponse;

	/**
	 * headers and request must be non-null; body, errorBody and priorResponse may each be null.
	 */
	public Response(int code, T body, String errorBody, Headers headers, Request request, Response<?> priorResponse) {
		Intrinsics.checkParameterIsNotNull(headers, "headers");
		Intrinsics.checkParameterIsNotNull(request, "request");
		this.code = code;
		this.body = body;
		this.errorBody = errorBody;
		this.headers = headers;
		this.request = request;
		this.priorResponse = priorResponse;
	}

	public final int getCode() {
		return this.code;
	}

	public final T getBody() {
		return this.body;
	}



	public final String getErrorBody() {
		return this.errorBody;
	}

	public final Headers getHeaders() {
		return this.headers;
	}

	public final Request getRequest() {
		return this.request;
	}

	// Default-argument constructor: bit 0x20 of the mask means priorResponse defaults to null.
	public Response(int code, Object body, String errorBody, Headers headers, Request request, Response priorResponse, int defaultsMask, DefaultConstructorMarker marker) {
		// Only bit 0x20 is tested, so body and errorBody pass through unchanged whatever the other
		// mask bits say.
		this(code, (T) body, errorBody, headers, request, (defaultsMask & 0x20) != 0 ? (Response) null : priorResponse);
	}

	public final Response<?> getPriorResponse() {
		return this.priorResponse;
	}

	/**
	 * True only for codes 200 through 299 inclusive, so 204 counts as success while 199 and 300 do
	 * not.
	 */
	public final boolean isSuccessful() {
		return 200 <= this.code && 299 >= this.code;
	}
}
