package com.zalsavel.payments.android.sdk;

/**
 * Holds the SDK implementation that ZalsaVelSDK.INSTANCE forwards to; null until init has built
 * it.
 */
public final class ZalsaVelSDKKt {
    static volatile ZalsaVelSDKImpl delegate;

    private ZalsaVelSDKKt() {
    }
}
