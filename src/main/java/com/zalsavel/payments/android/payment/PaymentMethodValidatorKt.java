/*
 * Names the configuration type strings for each card entry method as private constants. The
 * validator compares against the same literals inline.
 */
package com.zalsavel.payments.android.payment;

public final class PaymentMethodValidatorKt {

    private static final String PAYMENT_METHOD_CONTACTLESS = "CONTACTLESS_EMV";

    private static final String PAYMENT_METHOD_CHIP = "EMV";

    private static final String PAYMENT_METHOD_MAGSTRIPE = "MAGSTRIPE";

    private static final String PAYMENT_METHOD_MAGSTRIPE_CONTACTLESS = "CONTACTLESS_MAGSTRIPE";
}
