/*
 * Turns purchase and payment data into a transaction record, and maps a card reader model and
 * payment method to a short route string. The two static helpers share no state; the route
 * constants are used only by paymentUrl.
 */
package com.zalsavel.payments.android.payment;

import com.zalsavel.payments.android.readers.core.ReaderModel;

import kotlin.NoWhenBranchMatchedException;

public final class TransactionInfoKt
{

static public final TransactionInfo toTransactionInfo(PurchaseInfo purchaseInfo, PaymentInfo paymentInfo) {
    // Everything except the currency comes from purchaseInfo: id, amount, reference, gratuity,
    // restart-on-timeout, instalments and auth-in-flow flags. The sixth and eighth arguments are
    // passed as null and the ninth as false.
    return (TransactionInfo) (new TransactionInfoImpl(purchaseInfo.getId(), purchaseInfo.getAmount(), paymentInfo.getCurrency(), purchaseInfo.getReference(), purchaseInfo.getGratuity(), null, purchaseInfo.getRestartOnTimeout(), null, false, purchaseInfo.isInstalmentsEnabled(), purchaseInfo.isAuthInFlowEnabled()));
}

static private final String MIURA_PAYMENT_CHIP = "miura/iz0";
static private final String MIURA_PAYMENT_CONTACTLESS = "miura/contactless";
static private final String MIURA_PAYMENT_SWIPE = "miura/swipe";
static private final String DATECS_PAYMENT_CHIP = "datecs/chip";
static private final String DATECS_PAYMENT_CONTACTLESS = "datecs/contactless";
static private final String DATECS_PAYMENT_SWIPE = "datecs/swipe";

/**
 * The reader model picks the vendor prefix and the payment method picks the suffix. For example,
 * DatecsV2 with Swipe falls into the second group and returns "datecs/swipe". A null argument
 * throws NullPointerException at the switch.
 */
static public final String paymentUrl(PaymentMethod paymentMethod, ReaderModel readerModel) {
   String url;
    switch (readerModel) {
        // Both Miura models share one route set.
        case Miura:
        case MiuraContactless:
            switch (paymentMethod) {
                case Chip:
                    url = MIURA_PAYMENT_CHIP;
                    return url;
                case Contactless:
                    url = MIURA_PAYMENT_CONTACTLESS;
                    return url;
                case Swipe:
                    url = MIURA_PAYMENT_SWIPE;
                    return url;
                // Reached only by payment method values not listed above.
                default:
                    throw new NoWhenBranchMatchedException();
            }
        case DatecsV1:
        case DatecsV2:
        case DatecsTouchV1:
            switch (paymentMethod) {
                case Chip:
                    url = DATECS_PAYMENT_CHIP;
                    return url;
                case Swipe:
                    url = DATECS_PAYMENT_SWIPE;
                    return url;
                case Contactless:
                    url = DATECS_PAYMENT_CONTACTLESS;
                    return url;
                default:
                    throw new NoWhenBranchMatchedException();
            }
        // Any other reader model is rejected, with the model's name in the message.
        default:
            throw new IllegalArgumentException("Unsupported reader model " + readerModel);
    }

}

}
