/*
 * Declares the two API calls, one fetching user config data and one sending a revisit. Each takes
 * ClientInfo and returns a Result wrapping the HTTP Response. The nested Companion singleton
 * builds the HttpClient-backed implementation.
 */
package com.zalsavel.android.auth.services;

import com.zalsavel.android.auth.Result;
import com.zalsavel.android.auth.TokenManager;
import com.zalsavel.android.auth.dto.ClientInfo;
import com.zalsavel.android.auth.dto.RevisitResponsePayload;
import com.zalsavel.android.auth.dto.UserConfigResponsePayload;
import com.zalsavel.android.auth.repository.ServiceUriRepository;
import com.zalsavel.android.net.HttpClient;
import com.zalsavel.android.net.Response;

public interface ApiService {

    /**
     * Static handle to the single Companion instance, so callers can write
     * ApiService.Companion.create(...) without a constructor call.
     */
    Companion Companion = ApiService.Companion.INSTANCE;

    Result<Response<UserConfigResponsePayload>> getConfigData(ClientInfo requestPayload);

    Result<Response<RevisitResponsePayload>> revisit(ClientInfo requestPayload);

    final class Companion {

        static final Companion INSTANCE = new Companion();

        private Companion() { }

        /**
         * Only factory shown for the interface; it wires ApiServiceImpl with the three
         * collaborators, so callers depend only on ApiService.
         */
        public final ApiService create(HttpClient httpClient, TokenManager tokenManager, ServiceUriRepository serviceUriRepository) {
           return new ApiServiceImpl(httpClient, tokenManager, serviceUriRepository);
        }
    }
}
