/*
 * Checks looking up a past card payment by the app's reference, and refunding it through the
 * confirm and verify steps. The backend is seeded with one 25.00 payment. Retrieval results come
 * through a callback into an AtomicReference that the test polls. A refund is scheduled on the
 * manager, found among its active refunds, and stepped through its states by actions. Each action
 * is sent only after the refund has reached the state before it.
 */
package com.zalsavel.payments.android.payment.refunds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.location.Location;
import android.location.LocationManager;

import com.zalsavel.payments.android.PaymentsBackend;
import com.zalsavel.payments.android.core.LocationInfoController;
import com.zalsavel.payments.android.payment.TransactionReference;
import com.zalsavel.payments.android.readers.core.Translations;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import paymentsserver.CardPaymentHandler;

@RunWith(RobolectricTestRunner.class)
public class RefundsManagerTest {
    private PaymentsBackend backend;
    private RefundsManager refunds;

    @Before
    public void setUp() throws Exception {
        backend = new PaymentsBackend();
        // The backend knows one payment, id cp-7, app reference order-7, 2500 minor units; order-8
        // is unknown to it.
        backend.payments.payments.put("cp-7", new CardPaymentHandler.Payment("cp-7", "order-7", 2500));
        refunds = RefundsManager.Companion.create(RefundVerifyActivity.class, backend.auth, backend.network, backend.appInfo,
                LocationInfoController.Companion.invoke(backend.app),
                Translations.Companion.create(backend.app, backend.auth.getUserConfigState()));
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Success and failure land in the same reference, so the caller casts to whichever type it
     * expects; a mismatch fails with ClassCastException.
     */
    private Object retrieve(String reference) throws InterruptedException {
        AtomicReference<Object> outcome = new AtomicReference<>();
        refunds.retrieveCardPayment(reference, new RefundsManager.Callback<CardPaymentPayload, RetrieveCardPaymentFailureReason>() {
            @Override
            public void onSuccess(CardPaymentPayload payload) {
                outcome.set(payload);
            }

            @Override
            public void onFailure(RetrieveCardPaymentFailureReason reason) {
                outcome.set(reason);
            }
        });
        return PaymentsBackend.await(outcome::get);
    }

    /** A past payment is found by the app's reference; an unknown reference is not. */
    @Test
    public void pastPaymentIsLookedUpByTheAppsReference() throws Exception {
        CardPaymentPayload payment = (CardPaymentPayload) retrieve("order-7");
        // 2500 is the seeded 25.00, returned under the backend's id cp-7.
        assertEquals(2500, payment.getAmount());
        assertEquals("cp-7", payment.getCardPaymentUUID());
        assertTrue(payment.getRefundable());

        assertTrue(retrieve("order-8") instanceof RetrieveCardPaymentFailureReason.NotFound);
    }

    /**
     * The merchant confirms and verifies again; the refund, sent with where the device is, completes
     * once, and a second one is refused.
     */
    @Test
    public void paymentIsRefundedOnceAfterTheMerchantVerifies() throws Exception {
        // The time and elapsed-realtime stamps are set to now, so the fix is current when the
        // refund reads the last known GPS location.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.52);
        here.setLongitude(13.4);
        here.setTime(System.currentTimeMillis());
        here.setElapsedRealtimeNanos(System.nanoTime());
        // Fine location permission is granted before the last known location is set, and both
        // happen before the refund is scheduled.
        shadowOf(backend.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(backend.app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        CardPaymentPayload payment = (CardPaymentPayload) retrieve("order-7");
        // A started Activity, which the Confirm action takes as its host.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();

        // The first refund returns the full 2500. The backend keeps the last refund request body,
        // whose gpsCoordinates must carry the latitude set above, within 0.001.
        assertEquals(2500, ((Refund.State.Completed) refund(payment, host)).getPayload().getRefundedAmount());
        JSONObject location = new JSONObject(backend.payments.lastRefund).getJSONObject("gpsCoordinates");
        assertEquals(52.52, location.getDouble("latitude"), 0.001);
        // The same payment refunded a second time ends in Failed with AlreadyRefunded.
        assertTrue(((Refund.State.Failed) refund(payment, host)).getReason() instanceof RefundFailureReason.AlreadyRefunded);
    }

    private Refund.State refund(CardPaymentPayload payment, Activity host) throws InterruptedException {
        // The refund is built from the retrieved payment under reference order-7; its id is how it
        // is found among the active refunds.
        RefundInfo info = new RefundInfo.Builder(payment).reference(new TransactionReference.Builder("order-7").build()).build();
        AtomicReference<RefundsManager.State> manager = new AtomicReference<>();
        // Each call adds one more observer on the manager's state; each keeps only the latest
        // state.
        refunds.getState().addObserver(manager::set);
        refunds.action(new RefundsManager.Action.ScheduleRefund(info));
        // Polls until the manager lists an active refund with this id; any other state, or no
        // match, gives null and keeps waiting.
        Refund refund = PaymentsBackend.await(() -> manager.get() instanceof RefundsManager.State.HasRefunds
                ? ((RefundsManager.State.HasRefunds) manager.get()).getActive().stream()
                        .filter(r -> r.getId().equals(info.getId())).findFirst().orElse(null) : null);
        AtomicReference<Refund.State> state = new AtomicReference<>();
        refund.getState().addObserver(state::set);
        // The order is WaitingConfirmation, then Confirm, then Verifying, then
        // VerificationComplete. The result is whichever of Completed or Failed arrives first.
        PaymentsBackend.await(() -> state.get() instanceof Refund.State.WaitingConfirmation ? true : null);
        refund.action(new Refund.Action.Confirm(host));
        PaymentsBackend.await(() -> state.get() instanceof Refund.State.Verifying ? true : null);
        // What RefundVerifyActivity reports once the merchant verified.
        refund.action(Refund.Action.Internal.VerificationComplete.INSTANCE);
        return PaymentsBackend.await(() -> state.get() instanceof Refund.State.Completed || state.get() instanceof Refund.State.Failed ? state.get() : null);
    }
}
