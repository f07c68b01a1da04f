package com.welrador.dejapay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.welrador.dejapay.exception.DejavooRequestCancelledException;
import com.welrador.dejapay.exception.DejavooThrowable;
import com.welrador.dejapay.exception.DejavooTransportNotConnectedException;
import com.welrador.dejapay.models.requests.DejavooRequestPreAuth;
import com.welrador.dejapay.models.requests.DejavooRequestSale;
import com.welrador.dejapay.models.requests.DejavooResponsePreAuth;
import com.welrador.dejapay.models.requests.DejavooResponseSale;
import com.welrador.dejapay.transports.BluetoothDejavooTransport;
import com.welrador.dejapay.transports.ProxyDejavooTransport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.concurrent.atomic.AtomicReference;

import standin.DejavooSpinTerminal;

@RunWith(RobolectricTestRunner.class)
public class DejavooTerminalTest {

    /**
     * The cast fails if an error object arrived instead of a sale response, so a failed sale
     * surfaces as a ClassCastException.
     */
    private DejavooResponseSale sale(DejavooSpinTerminal device, double amount) throws Exception {
        return (DejavooResponseSale) sale(new DejavooTerminal(new ProxyDejavooTransport(device.url(), "secret", "7")), amount);
    }

    /**
     * Returns whatever arrived, a response or a DejavooThrowable, or null if nothing came within
     * the wait.
     */
    private static Object sale(DejavooTerminal terminal, double amount) throws Exception {
        AtomicReference<Object> result = new AtomicReference<>();
        // The tip of 2 is added to the amount: a sale of 10 comes back as 12.0.
        terminal.processSaleRequest(DejavooRequestSale.builder().setAmount(amount).setTip(2).setRefId("55").build(), into(result));
        return await(result);
    }

    /**
     * A single callback type serves every response type; both outcomes land in the same reference,
     * so callers tell them apart by cast or instanceof.
     */
    private static <T> IRequestCallback<T> into(AtomicReference<Object> result) {
        return new IRequestCallback<T>() {
            @Override public void onResponse(T response) { result.set(response); }
            @Override public void onError(DejavooThrowable throwable) { result.set(throwable); }
        };
    }

    private static Object await(AtomicReference<Object> result) throws InterruptedException {
        // the looper's clock stands still while it idles, so the wait counts its own steps (10 s)
        for (int step = 0; result.get() == null && step < 500; step++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result.get();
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

    @Test
    public void preAuthIsAuthorizedUnderItsReference() throws Exception {
        try (DejavooSpinTerminal device = new DejavooSpinTerminal("secret", 100)) {
            DejavooTerminal terminal = new DejavooTerminal(new ProxyDejavooTransport(device.url(), "secret", "7"));
            AtomicReference<Object> result = new AtomicReference<>();
            // With no tip set, the authorized amount stays exactly 10.
            terminal.processPreAuthRequest(DejavooRequestPreAuth.builder().setAmount(10).setRefId("56").build(), into(result));
            DejavooResponsePreAuth authorized = (DejavooResponsePreAuth) await(result);
            assertEquals(10.0, authorized.getAmount(), 0.001);
            assertEquals("56", authorized.getReferenceId());
        }
    }

    @Test
    public void saleCancelledWhileRunningFailsAsCancelled() throws Exception {
        try (DejavooSpinTerminal device = new DejavooSpinTerminal("secret", 100)) {
            DejavooTerminal terminal = new DejavooTerminal(new ProxyDejavooTransport(device.url(), "secret", "7"));
            AtomicReference<Object> result = new AtomicReference<>();
            terminal.processSaleRequest(DejavooRequestSale.builder().setAmount(10).setRefId("57").build(), into(result));
            // cancel runs before await ever pumps the looper, so the sale is still in flight when
            // it is cancelled.
            terminal.cancel();
            assertTrue(await(result) instanceof DejavooRequestCancelledException);
        }
    }

    @Test
    public void bluetoothSaleWithoutAnAdapterFailsAsNotConnected() throws Exception {
        // Without Bluetooth support there is no adapter, so the transport cannot connect and the
        // sale fails before anything is sent.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        DejavooTerminal terminal = new DejavooTerminal(new BluetoothDejavooTransport(RuntimeEnvironment.getApplication(), "00:11:22:33:44:55", false, "yPOS"));
        assertTrue(sale(terminal, 10) instanceof DejavooTransportNotConnectedException);
    }
}
