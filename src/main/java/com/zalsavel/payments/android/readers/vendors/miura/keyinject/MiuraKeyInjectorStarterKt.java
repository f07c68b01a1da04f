/*
 * Holds the retry limits and the error lists that MiuraKeyInjectorStarter matches failures
 * against: networkErrors is what a network reconnect retries, and allErrors is what the timer
 * retries.
 */
package com.zalsavel.payments.android.readers.vendors.miura.keyinject;

import java.util.List;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

public final class MiuraKeyInjectorStarterKt {
    private static final String STARTER_TAG = "MiuraKeyInjectorStarter";
    static final List<MiuraKeyInjector.Error> networkErrors;
    static final List<MiuraKeyInjector.Error> allErrors;
    static final long RETRY_TIMEOUT_SEC = 30L;
    static final int MAX_ATTEMPTS = 10;

    static {
        networkErrors = CollectionsKt.listOf(new MiuraKeyInjector.Error[]{MiuraKeyInjector.Error.NetworkError, MiuraKeyInjector.Error.UnsupportedConversation, MiuraKeyInjector.Error.EmptyResponse, MiuraKeyInjector.Error.EmptyPayload, MiuraKeyInjector.Error.BackendError});
        // Every enum constant, so a timer-driven Start matches any stored error.
        allErrors = ArraysKt.toList(MiuraKeyInjector.Error.values());
    }
}
