package com.zalsavel.payments.android.payment.configuration;

import com.zalsavel.android.commons.util.Log;

import java.util.concurrent.TimeUnit;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

/**
 * Constants and the lazily created log of the payment configuration management.
 */
public final class PaymentConfigurationManagerKt {
    /** Version of the internal file cache format. */
    private static final int CACHE_VERSION = 1;

    /** Cache time to live, how many milliseconds a cache item is valid. */
    static final long CACHE_TTL = TimeUnit.HOURS.toMillis(12);

    /** The payment configuration endpoint. */
    private static final String CONFIG_URL = "cardpayment/getconfig";

    /** The time in seconds to wait before retrying a request. */
    private static final long REQUEST_RETRY_INTERVAL_SEC = 10;

    /** Mnemonic type tag for retries. */
    private static final String REQUEST_RETRY_TAG = "PaymentConfigurationManager::Action::Retry";

    /**
     * Text values for the gratuity style. They are kept apart from the integer tags used in
     * PaymentConfiguration.Gratuity's stream format.
     */
    private static final String GRATUITY_STYLE_EXTRA = "EXTRA_AMOUNT";
    private static final String GRATUITY_STYLE_TOTAL = "TOTAL_AMOUNT";

    /**
     * The log is created on first access, not at class load. kotlin.lazy is synchronized by
     * default, so only one instance is made.
     */
    private static final Lazy paymentConfigurationDelegate = LazyKt.lazy(PaymentConfigurationLogProvider.INSTANCE);

    static Log getPaymentConfiguration(Log.Companion companion) {
        Lazy delegate = paymentConfigurationDelegate;
        KProperty delegatedProperty = delegatedProperties[0];
        return (Log) delegate.getValue();
    }

    /**
     * Kotlin metadata for the delegated property. Its JVM signature string must match
     * getPaymentConfiguration above.
     */
    static final KProperty[] delegatedProperties = new KProperty[] {
            (KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinPackage(PaymentConfigurationManagerKt.class, "payment_release"), "PaymentConfiguration", "getPaymentConfiguration(Lcom/zalsavel/android/commons/util/Log$Companion;)Lcom/zalsavel/android/commons/util/Log;"))
    };
}
