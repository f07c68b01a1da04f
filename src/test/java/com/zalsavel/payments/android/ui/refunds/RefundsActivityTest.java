/*
 * Runs a partial refund through RefundsActivity against a test server holding one card payment.
 * setUp stores payment cp-9 under reference order-9; refundScreen looks it up through the SDK's
 * refunds manager and opens the screen on it. confirm then taps confirm, feeds the verification
 * activity that the tap starts a login result, and reads the refund result the screen finishes
 * with. Both helpers are public and static and take the backend as a parameter, so they hold no
 * state of their own.
 */
package com.zalsavel.payments.android.ui.refunds;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.zalsavel.payments.android.PaymentsBackend;
import com.zalsavel.payments.android.payment.TransactionReference;
import com.zalsavel.payments.android.payment.refunds.CardPaymentPayload;
import com.zalsavel.payments.android.payment.refunds.RefundsManager;
import com.zalsavel.payments.android.payment.refunds.RetrieveCardPaymentFailureReason;
import com.zalsavel.payments.android.sdk.SdkBackend;
import com.zalsavel.payments.android.sdk.ZalsaVelSDK;
import com.zalsavel.payments.android.ui.R;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import paymentsserver.CardPaymentHandler;

@RunWith(RobolectricTestRunner.class)
public class RefundsActivityTest {
    private SdkBackend sdk;

    @Before
    public void setUp() throws Exception {
        sdk = new SdkBackend();
        // Amounts are in minor units: 1500 is the € 15.00 that the screen describes.
        sdk.backend.payments.payments.put("cp-9", new CardPaymentHandler.Payment("cp-9", "order-9", 1500));
    }

    @After
    public void tearDown() throws Exception {
        sdk.stop();
    }

    /** The app looks the payment up, the screen shows the part refunded, the merchant confirms and verifies again, and the refund comes back as the result. */
    @Test
    public void pastPaymentIsRefundedThroughTheRefundScreen() throws Exception {
        // Refunds 500 of the 1500, which the screen shows as € 5.00.
        RefundsActivity activity = refundScreen(sdk, "order-9", 500);

        assertEquals("Refund € 5.00 of the € 15.00 payment",
                ((TextView) activity.findViewById(R.id.refunds_amount_description)).getText().toString());
        RefundResult result = confirm(sdk, activity);
        assertEquals(500, ((RefundResult.Completed) result).getPayload().getRefundedAmount());
        // The server's own record is checked too, so the refund must have reached the backend and
        // not only the screen's result.
        assertEquals(500, sdk.backend.payments.payments.get("cp-9").refunded);
    }

    /** The app looks up the payment of its reference and opens the refund screen on it, as the pin pad does. */
    public static RefundsActivity refundScreen(SdkBackend sdk, String reference, long amount) throws Exception {
        AtomicReference<CardPaymentPayload> found = new AtomicReference<>();
        // The lookup reports asynchronously; the payload is stored here and awaited before the
        // intent is built, and a failure leaves it unset.
        ZalsaVelSDK.INSTANCE.getRefundsManager().retrieveCardPayment(reference,
                new RefundsManager.Callback<CardPaymentPayload, RetrieveCardPaymentFailureReason>() {
                    @Override
                    public void onSuccess(CardPaymentPayload payload) {
                        found.set(payload);
                    }

                    @Override
                    public void onFailure(RetrieveCardPaymentFailureReason reason) {
                    }
                });
        // The intent carries the looked-up payload, the reference it was found by and the amount
        // to refund.
        Intent intent = new RefundsActivity.IntentBuilder(sdk.backend.app).cardPayment(PaymentsBackend.await(found::get))
                .reference(new TransactionReference.Builder(reference).build()).refundAmount(amount).build();
        return Robolectric.buildActivity(RefundsActivity.class, intent).setup().get();
    }

    /** The merchant confirms and verifies again; the screen's result. */
    public static RefundResult confirm(SdkBackend sdk, RefundsActivity activity) throws Exception {
        View confirm = activity.findViewById(R.id.refunds_button_confirm);
        // The confirm button is polled until it is enabled before the tap.
        PaymentsBackend.await(() -> confirm.isEnabled() ? true : null);
        confirm.performClick();
        Intent verify = PaymentsBackend.await(() -> shadowOf(activity).getNextStartedActivity());
        // Confirming starts the SDK's verification activity, which shares the simple name
        // RefundsActivity; the fully qualified class tells the two apart.
        assertEquals(com.zalsavel.payments.android.sdk.refunds.RefundsActivity.class.getName(), verify.getComponent().getClassName());
        // The merchant's verification came back from the login page.
        Robolectric.buildActivity(com.zalsavel.payments.android.sdk.refunds.RefundsActivity.class,
                verify.putExtra("com.zalsavel.android.auth.AuthData", sdk.backend.authData)).setup();

        // The screen finishes once the refund completes, and only then are its result code and
        // data read.
        PaymentsBackend.await(() -> activity.isFinishing() ? true : null);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent data = shadowOf(activity).getResultIntent();
        // The result is a type of this module, so the extras need its class loader before
        // unparcelling.
        data.setExtrasClassLoader(RefundResult.class.getClassLoader());
        return data.getParcelableExtra(RefundsActivity.RESULT_EXTRA_PAYLOAD);
    }
}
