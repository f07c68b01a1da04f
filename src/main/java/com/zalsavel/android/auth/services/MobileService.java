package com.zalsavel.android.auth.services;

import com.zalsavel.android.auth.Result;
import com.zalsavel.android.auth.dto.ClientInfo;
import com.zalsavel.android.auth.dto.ServiceUrlsResponsePayload;
import com.zalsavel.android.net.HttpClient;
import com.zalsavel.android.net.Response;

import org.jetbrains.annotations.NotNull;

public interface MobileService {
	// The qualified name refers to this field, so the static INSTANCE of the nested class is read through it
	Companion Companion = MobileService.Companion.INSTANCE;

	/**
	 * The implementation returns failures inside the Result rather than throwing them.
	 */
	Result<Response<ServiceUrlsResponsePayload>> getServiceUrls(@NotNull ClientInfo requestPayload);

	final class Companion {
		static final Companion INSTANCE = new Companion();

		private Companion() {}

		/**
		 * Each call builds a new implementation; isDebug picks the staging base URL over the
		 * release one, and that choice is fixed for the instance.
		 */
		public final MobileService create(@NotNull HttpClient httpClient, boolean isDebug) {
			return new MobileServiceImpl(httpClient, isDebug);
		}
	}
}
