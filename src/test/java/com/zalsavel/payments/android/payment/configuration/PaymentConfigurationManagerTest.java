/*
 * Checks that the payment configuration manager fetches the merchant's configuration from the
 * backend and writes it to a cache file. The test observes the manager's state and polls until it
 * holds a configuration.
 */
package com.zalsavel.payments.android.payment.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalsavel.android.commons.util.Platform;
import com.zalsavel.payments.android.PaymentsBackend;
import com.zalsavel.payments.android.payment.GratuityRequestType;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaymentConfigurationManagerTest {
    private PaymentsBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = new PaymentsBackend();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** The merchant's tipping configuration comes from cardpayment/getconfig and is cached in payment.config. */
    @Test
    public void merchantsPaymentConfigurationIsFetchedAndCached() throws Exception {
        // The cache file sits in the app's files directory, so it can be checked for content once
        // the fetch is done.
        File cache = new File(backend.app.getFilesDir(), "payment.config");
        PaymentConfigurationManager manager = PaymentConfigurationManager.Companion.invoke(backend.appInfo,
                Platform.Companion.getInfo(), Platform.Companion.getTime(), cache, backend.network,
                backend.auth.getUserConfigState());
        AtomicReference<PaymentConfigurationManager.State> state = new AtomicReference<>();
        // The observer keeps only the latest state; await reads it.
        manager.getState().addObserver(state::set);

        // A non-configuration state maps to null, which keeps the poll going.
        PaymentConfiguration configuration = PaymentsBackend.await(() -> state.get() instanceof PaymentConfigurationManager.State.HasConfiguration
                ? ((PaymentConfigurationManager.State.HasConfiguration) state.get()).getConfiguration() : null);

        // Extra is the gratuity style this backend's configuration yields.
        assertEquals(GratuityRequestType.Extra, configuration.getGratuityConfiguration().getStyle());
        assertTrue(cache.length() > 0);
    }
}
