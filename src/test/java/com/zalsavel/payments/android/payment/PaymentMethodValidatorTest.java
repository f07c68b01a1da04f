/*
 * Checks a chip payment against the merchant's amount and currency limits through
 * PaymentMethodValidatorImpl, built on the logged-in user config. Each check builds a fresh
 * transaction and reads the failure reason out of a Failed result.
 */
package com.zalsavel.payments.android.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zalsavel.android.commons.thread.EventsLoop;
import com.zalsavel.payments.android.PaymentsBackend;
import com.zalsavel.payments.android.readers.core.Translations;

import java.util.Currency;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaymentMethodValidatorTest {
    private PaymentsBackend backend;
    private PaymentMethodValidatorImpl validator;

    @Before
    public void setUp() throws Exception {
        backend = new PaymentsBackend();
        Translations translations = Translations.Companion.create(backend.app, backend.auth.getUserConfigState());
        validator = new PaymentMethodValidatorImpl(backend.auth.getUserConfigState(), translations, EventsLoop.Companion.getMain());
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private PaymentMethodValidator.Result validate(long amount, String currency) {
        PurchaseInfo purchase = PurchaseInfo.Companion.create(UUID.randomUUID(), amount,
                new TransactionReference.Builder("order-1").build(), GratuityInfo.NotRequested.INSTANCE, false, false, false);
        // The payment method is always Chip; only the amount in minor units and the ISO currency
        // code vary between calls.
        return validator.validate(PaymentMethod.Chip, TransactionInfoKt.toTransactionInfo(purchase, new PaymentInfo(Currency.getInstance(currency))));
    }

    /**
     * Casts without checking, so a test that expects a failure fails with ClassCastException when
     * the result is Ok.
     */
    private static TransactionFailureReason reason(PaymentMethodValidator.Result result) {
        return ((PaymentMethodValidator.Result.Failed) result).getReason();
    }

    /** The merchant takes EUR card payments from 1.00 to 5000.00. */
    @Test
    public void amountAndCurrencyAreCheckedAgainstTheMerchantsLimits() throws Exception {
        // Polls until a 10.00 EUR payment comes back Ok, so the checks below run only once the
        // validator accepts payments.
        PaymentsBackend.await(() -> validate(1000, "EUR") instanceof PaymentMethodValidator.Result.Ok ? true : null);

        // 50 minor units (0.50 EUR) is below the minimum, and the reason carries that minimum as
        // 100, so 1.00 EUR.
        TransactionFailureReason low = reason(validate(50, "EUR"));
        assertTrue(low instanceof TransactionFailureReason.BellowMinimum);
        assertEquals(100, ((TransactionFailureReason.BellowMinimum) low).getMinAmount());
        // 600000 is 6000.00 EUR, above the 5000.00 maximum.
        assertTrue(reason(validate(600000, "EUR")) instanceof TransactionFailureReason.AboveMaximum);
        assertTrue(reason(validate(1000, "USD")) instanceof TransactionFailureReason.CurrencyNotSupported);
        // 500000 is exactly 5000.00 EUR and passes, so the maximum is inclusive; Ok is a
        // singleton, hence assertSame.
        assertSame(PaymentMethodValidator.Result.Ok.INSTANCE, validate(500000, "EUR"));
    }
}
