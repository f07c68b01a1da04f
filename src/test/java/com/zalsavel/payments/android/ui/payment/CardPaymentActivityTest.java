/*
 * Drives CardPaymentActivity through Robolectric against an SdkBackend with no paired reader. Each
 * test starts a payment, waits for an expected fragment in the container, acts on it, and reads
 * the result the activity finishes with. The static result helper is shared with the other payment
 * tests.
 */
package com.zalsavel.payments.android.ui.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalsavel.android.auth.OAuthActivity;
import com.zalsavel.payments.android.PaymentsBackend;
import com.zalsavel.payments.android.payment.TransactionReference;
import com.zalsavel.payments.android.readers.ReadersTestBed;
import com.zalsavel.payments.android.sdk.SdkBackend;
import com.zalsavel.payments.android.ui.R;
import com.zalsavel.payments.android.ui.readers.CardReadersActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class CardPaymentActivityTest {
    /**
     * A fresh SdkBackend is built before each test and stopped after it, so no payment state
     * carries over.
     */
    private SdkBackend sdk;

    @Before
    public void setUp() throws Exception {
        sdk = new SdkBackend();
    }

    @After
    public void tearDown() throws Exception {
        sdk.stop();
    }

    /**
     * Amounts are in minor units, so 1000 is 10.00. The reference is fixed, tipping and login are
     * on, and instalments are off. setup() takes the activity through to resumed, so the payment
     * flow starts at once.
     */
    private ActivityController<CardPaymentActivity> pay(long amount) {
        Intent intent = new CardPaymentActivity.IntentBuilder(sdk.backend.app).amount(amount)
                .reference(new TransactionReference.Builder("order-1").build()).enableTipping(true).enableLogin(true).enableInstalments(false).build();
        return Robolectric.buildActivity(CardPaymentActivity.class, intent).setup();
    }

    private static Fragment screen(CardPaymentActivity activity) {
        // This is null until the activity places its first screen, which is why callers poll it.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Every outcome is delivered with RESULT_OK, so whether the payment completed, failed or was
     * canceled is read from the parcelable payload, not from the result code.
     */
    static CardPaymentResult result(CardPaymentActivity activity) throws InterruptedException {
        PaymentsBackend.await(() -> activity.isFinishing() ? true : null);
        Intent data = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Without this class loader the intent's extras cannot unmarshal the CardPaymentResult
        // subclasses.
        data.setExtrasClassLoader(CardPaymentResult.class.getClassLoader());
        return data.getParcelableExtra(CardPaymentActivity.RESULT_EXTRA_PAYLOAD);
    }

    /** With no reader paired the payment asks to connect one; the merchant opens reader management, then cancels. */
    @Test
    public void paymentWithoutReaderOffersReaderManagementAndEndsCanceled() throws Exception {
        CardPaymentActivity activity = pay(1000).get();
        // The await returns the fragment once it is shown, so the click below acts on that
        // screen's view.
        Fragment connect = PaymentsBackend.await(() -> screen(activity) instanceof ConnectReaderFragment ? screen(activity) : null);

        connect.requireView().findViewById(R.id.payment_connect_card_reader_button).performClick();
        // getNextStartedActivity takes the started intent off the shadow's queue, so a second call
        // would not see it again.
        assertEquals(CardReadersActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Backing out of the connect screen ends the payment with a Canceled result rather than a
        // failure.
        activity.onBackPressed();
        assertTrue(result(activity) instanceof CardPaymentResult.Canceled);
    }

    /** A zero amount fails at once; the failure screen's dismiss hands back the reason. */
    @Test
    public void invalidAmountFailsWithItsReason() throws Exception {
        // Amount 0 is rejected before any reader step, so the first screen shown is the failure
        // screen.
        CardPaymentActivity activity = pay(0).get();
        Fragment failed = PaymentsBackend.await(() -> screen(activity) instanceof PaymentFailedFragment ? screen(activity) : null);

        failed.requireView().findViewById(R.id.payment_failure_dismiss).performClick();
        CardPaymentResult result = result(activity);
        // The cast throws, and fails the test, if the result is not Failed.
        assertTrue(((CardPaymentResult.Failed) result).getReason() instanceof FailureReason.IllegalArguments);
    }

    /** A logged-out merchant is asked to log in first: Log in, tapped where it shows on the tablet, starts the login. */
    @Test
    @Config(qualifiers = "w1024dp-h768dp-land-mdpi")
    public void aLoggedOutMerchantLogsInFromThePayment() throws Exception {
        // The logout has to happen before the activity starts, so the payment begins logged out.
        sdk.backend.auth.logout();
        CardPaymentActivity activity = pay(1000).get();
        Fragment login = ReadersTestBed.await(() -> screen(activity) instanceof RationaleFragment ? screen(activity) : null);
        assertEquals(activity.getString(R.string.login_title), ((TextView) login.requireView().findViewById(R.id.payment_rationale_title)).getText().toString());

        // tap sends real touch events at the button's place in the window, so the click only lands
        // if the button is laid out and visible in this tablet landscape configuration.
        CardPaymentAndRefundTest.tap(login.requireView().findViewById(R.id.payment_rationale_button));
        // The await polls until the shadow records a started activity.
        Intent started = PaymentsBackend.await(() -> shadowOf(activity).getNextStartedActivity());
        assertEquals(OAuthActivity.class.getName(), started.getComponent().getClassName());
    }

    /** Without the location permission the payment explains why it needs it; its button asks for it, and once granted the payment goes on. */
    @Test
    public void withoutTheLocationPermissionThePaymentAsksForIt() throws Exception {
        // Denying the permission before start makes the payment open the rationale screen instead
        // of the reader flow.
        shadowOf(sdk.backend.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        CardPaymentActivity activity = pay(1000).get();
        Fragment rationale = ReadersTestBed.await(() -> screen(activity) instanceof RationaleFragment ? screen(activity) : null);
        TextView title = rationale.requireView().findViewById(R.id.payment_rationale_title);
        assertEquals(activity.getString(R.string.permission_location_rationale_title), title.getText().toString());

        rationale.requireView().findViewById(R.id.payment_rationale_button).performClick();
        // The button's click requests the fine location permission from the system.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(sdk.backend.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Once the permission is granted, the payment moves to the connect-reader screen, because
        // no reader is paired here.
        ReadersTestBed.await(() -> screen(activity) instanceof ConnectReaderFragment ? true : null);
    }
}
