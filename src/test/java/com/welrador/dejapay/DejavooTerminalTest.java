package com.welrador.dejapay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.welrador.dejapay.exception.DejavooThrowable;
import com.welrador.dejapay.models.requests.DejavooRequestSale;
import com.welrador.dejapay.models.requests.DejavooResponseSale;
import com.welrador.dejapay.transports.ProxyDejavooTransport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import standin.DejavooSpinTerminal;

@RunWith(RobolectricTestRunner.class)
public class DejavooTerminalTest {

    private DejavooResponseSale sale(DejavooSpinTerminal device, double amount) throws Exception {
        DejavooTerminal terminal = new DejavooTerminal(new ProxyDejavooTransport(device.url(), "secret", "7"));
        AtomicReference<Object> result = new AtomicReference<>();
        terminal.processSaleRequest(DejavooRequestSale.builder().setAmount(amount).setTip(2).setRefId("55").build(),
                new IRequestCallback<DejavooResponseSale>() {
                    @Override public void onResponse(DejavooResponseSale response) { result.set(response); }
                    @Override public void onError(DejavooThrowable throwable) { result.set(throwable); }
                });
        long end = SystemClock.uptimeMillis() + 10000;
        while (result.get() == null && SystemClock.uptimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return (DejavooResponseSale) result.get();
    }

    @Test
    public void saleIsSentAsSpinXmlAndTheReplyIsParsed() throws Exception {
        try (DejavooSpinTerminal device = new DejavooSpinTerminal("secret", 100)) {
            DejavooResponseSale approved = sale(device, 10);
            assertTrue(approved.isSuccess());
            assertEquals(12.0, approved.getAmount(), 0.001);
            assertEquals("55", approved.getReferenceId());
            assertEquals("1111", approved.getAcntLast4());

            assertFalse(sale(device, 500).isSuccess());
        }
    }
}
