/*
 * Runs the ZalsaVel pin pad end to end under Robolectric: each test logs in, picks "ZalsaVel"
 * under the hardware screen's pin pad row, then starts a sale or refund for which the app starts
 * an SDK screen for a result. The tests play that screen by building it from the started intent,
 * running it against the Datecs reader the SDK is paired with, and handing its result intent back
 * to the app's activity. throughTheSdk and answer keep the order subscribe, answer, await: the
 * operation is subscribed first, because answer polls for the screen that operation starts. The
 * after-hook deselects the pin pad and stops the SDK backend when a test paired one.
 */
package com.ixtavex.ypos.terminal.hardware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.ixtavex.ypos.terminal.PosBackend;
import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.RequestCodes;
import com.ixtavex.ypos.terminal.common.util.JsonUtils;
import com.ixtavex.ypos.terminal.core.errors.PosFail;
import com.ixtavex.ypos.terminal.core.PosSession;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.core.models.PaidByStatus;
import com.ixtavex.ypos.terminal.core.models.OrderContextForPinPad;
import com.ixtavex.ypos.terminal.core.models.PinPadLocalData;
import com.ixtavex.ypos.terminal.core.models.RestaurantOrderReceipt;
import com.ixtavex.ypos.terminal.hardware.activities.SimpleFragmentActivity;
import com.ixtavex.ypos.terminal.order.activities.OrderCheckoutActivity;
import com.ixtavex.ypos.terminal.main.activities.MainActivity;
import com.ixtavex.ypos.terminal.selling.CheckoutTest;
import com.ixtavex.ypos.terminal.selling.ClosedOrdersTest;
import com.ixtavex.ypos.terminal.selling.OrderMakerTest;
import com.zalsavel.payments.android.sdk.SdkBackend;
import com.zalsavel.payments.android.sdk.ShadowReaderDevice;
import com.zalsavel.payments.android.ui.payment.CardPaymentActivity;
import com.zalsavel.payments.android.ui.payment.CardPaymentAndRefundTest;
import com.zalsavel.payments.android.ui.refunds.RefundsActivity;
import com.zalsavel.payments.android.ui.refunds.RefundsActivityTest;

import java.math.BigDecimal;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import cardreaders.DatecsV1Reader;
import rx.Single;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowReaderDevice.class)
public class ZalsaVelPinPadTest {
    /**
     * One reader per test instance, used by pairedSdk, setTip and the card payment runs alike.
     */
    private final DatecsV1Reader device = new DatecsV1Reader("00:11:22:33:44:55", 12345);
    /**
     * Stays null unless a test pairs the SDK; the canceled-screen test never does, hence the null
     * check in end.
     */
    private SdkBackend sdk;

    @After
    public void end() throws Exception {
        HardwareRegister.selectPinPad(null);
        // Stopping the SDK backend keeps it from running on into the next test.
        if (sdk != null) sdk.stop();
    }

    /**
     * The ZalsaVel pin pad picked on the hardware screen takes a card sale through the SDK's card
     * payment screen on the merchant's reader (the customer tips 3.00 there), then refunds it
     * through the SDK's refund screen; the end of the shift asks nothing more of the reader.
     */
    @Test
    public void zalsaVelPinPadSaleAndRefund() throws Exception {
        PosBackend.login("manager", "manager1");
        sdk = CardPaymentAndRefundTest.pairedSdk(device, backend -> { });
        SimpleFragmentActivity activity = Robolectric.buildActivity(SimpleFragmentActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.settings_recycler_view);
        // A null label taps the row right after the pin pad header, which opens the list of pin
        // pads that pick then chooses from.
        Screen.tapRow(list, activity.getString(R.string.pin_pad), null);
        Screen.pick("ZalsaVel");
        // The pin pad the hardware screen just selected; the sale and the refund below both go
        // through it.
        PinPadPaymentService pinPad = HardwareRegister.getPinPadPreferred(false);

        RestaurantOrderReceipt.ReceiptTender tender = new RestaurantOrderReceipt.ReceiptTender();
        tender.tenderAmount = new BigDecimal("25.00");
        // The lambda builds the card payment screen from the intent the pin pad started, lets the
        // reader run the card on it, and returns the screen's result intent.
        PinPadLocalData paid = throughTheSdk(activity, pinPad.processPayment(tender, new OrderContextForPinPad(null)), CardPaymentActivity.class, started -> {
            CardPaymentActivity payment = Robolectric.buildActivity(CardPaymentActivity.class, started).setup().get();
            CardPaymentAndRefundTest.run(payment, device, screen -> { });
            return shadowOf(payment).getResultIntent();
        });
        // 25.00 tendered plus the 3.00 tip keyed on the reader gives the 28.00 paid amount.
        assertEquals(new BigDecimal("28.00"), paid.amount);
        assertEquals(new BigDecimal("3.00"), paid.tipAmount);

        // The refund takes the sale's data as returned, so its reference number goes with it.
        PinPadLocalData refunded = throughTheSdk(activity, pinPad.processRefund(paid, new OrderContextForPinPad(null)), RefundsActivity.class, started -> {
            RefundsActivity refund = Robolectric.buildActivity(RefundsActivity.class, started).setup().get();
            RefundsActivityTest.confirm(sdk, refund);
            return shadowOf(refund).getResultIntent();
        });
        assertEquals(new BigDecimal("28.00"), refunded.amount);
        // The refund must come back bound to the same reference number as the sale.
        assertEquals(paid.referenceNumber, refunded.referenceNumber);
        // Screen.result rethrows any error of the end-of-shift step as an AssertionError, so this
        // line fails the test if the step errs.
        Screen.result(pinPad.onEndShift());
    }

    /** The checkout of a new order (5.25) pays it by card: the card payment screen on the reader, tip 0.50; the order is paid on the server with that tip. */
    @Test
    @Config(qualifiers = "w1024dp-h768dp-land-mdpi")
    public void checkoutPaysTheOrderByCardThroughTheSdk() throws Exception {
        PosSession session = PosBackend.login("manager", "manager1");
        sdk = CardPaymentAndRefundTest.pairedSdk(device, backend -> { });
        // The tip the reader gives; the assertion further down reads it back as 0.50.
        device.setTip(50);
        SimpleFragmentActivity hardware = Robolectric.buildActivity(SimpleFragmentActivity.class).setup().get();
        Screen.tapRow(hardware.findViewById(R.id.settings_recycler_view), hardware.getString(R.string.pin_pad), null);
        Screen.pick("ZalsaVel");

        Order order = CheckoutTest.newOrder(session);
        // Preselecting CREDIT_CARD opens the checkout on card payment for the order passed as
        // JSON.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderCheckoutActivity.class)
                .putExtra("EXTRA_ORDER", JsonUtils.toJson(order)).putExtra("EXTRA_PRESELECT_PAID_BY", PaidByStatus.CREDIT_CARD);
        OrderCheckoutActivity checkout = Robolectric.buildActivity(OrderCheckoutActivity.class, intent).setup().get();
        // Waits for the 5.25 total to show before tapping, so the right pane is ready.
        OrderMakerTest.waitFor(checkout.findViewById(R.id.center_pane), "5.25");
        OrderMakerTest.tap(checkout.findViewById(R.id.right_pane), checkout.getString(R.string.card));
        // The confirm button sits in the last child of the scroll container's parent, so the tap
        // is aimed there.
        ViewGroup panel = (ViewGroup) checkout.findViewById(R.id.right_scroll_view_container).getParent();
        OrderMakerTest.tap(panel.getChildAt(panel.getChildCount() - 1), checkout.getString(R.string.confirm));
        answer(checkout, CardPaymentActivity.class, started -> {
            CardPaymentActivity payment = Robolectric.buildActivity(CardPaymentActivity.class, started).setup().get();
            CardPaymentAndRefundTest.run(payment, device, screen -> { });
            return shadowOf(payment).getResultIntent();
        });

        // Polls the server until the order is both paid (or refunded) and closed; returning null
        // keeps Screen.await polling, and a load failure ends the test at once instead.
        Order paid = Screen.await(() -> {
            try {
                Order current = PosBackend.await(session.getOrderModule().loadOrderWithDetails(order));
                return current.isPaidOrRefunded() && current.isClosed() ? current : null; // closed orders lists it once closed
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertEquals(PaidByStatus.CREDIT_CARD, paid.paidBy);
        // compareTo ignores scale, so 0.5 and 0.50 count as equal where equals would not.
        assertEquals(0, new BigDecimal("0.50").compareTo(paid.tipAmount)); // the tip keyed in on the reader

        // closed orders › the order › Refund › Yes refunds it through the SDK's refund screen
        ActivityController<MainActivity> main = ClosedOrdersTest.refund(paid);
        // The refund screen is started from the main activity, so its result must be fed back to
        // that activity.
        answer(main.get(), RefundsActivity.class, started -> {
            RefundsActivity refund = Robolectric.buildActivity(RefundsActivity.class, started).setup().get();
            RefundsActivityTest.confirm(sdk, refund);
            return shadowOf(refund).getResultIntent();
        });
        // Polls until the server shows the order refunded; null, not false, keeps the wait going.
        Screen.await(() -> {
            try {
                return PosBackend.await(session.getOrderModule().loadOrderWithDetails(order)).isRefunded() ? true : null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        main.pause().stop().destroy();
    }

    /** The merchant backs out of the card payment screen: the payment fails as canceled, and the pin pad takes the next one. */
    @Test
    public void canceledCardScreenFailsThePaymentAndFreesThePinPad() throws Exception {
        PosBackend.login("manager", "manager1");
        SimpleFragmentActivity activity = Robolectric.buildActivity(SimpleFragmentActivity.class).setup().get();
        Screen.tapRow(activity.findViewById(R.id.settings_recycler_view), activity.getString(R.string.pin_pad), null);
        Screen.pick("ZalsaVel");
        PinPadPaymentService pinPad = HardwareRegister.getPinPadPreferred(false);
        RestaurantOrderReceipt.ReceiptTender tender = new RestaurantOrderReceipt.ReceiptTender();
        tender.tenderAmount = new BigDecimal("1.00");

        // Holds whichever arrives first, the payment's value or its error.
        Object[] outcome = new Object[1];
        pinPad.processPayment(tender, new OrderContextForPinPad(null)).subscribe(value -> outcome[0] = value, error -> outcome[0] = error);
        // Feeding RESULT_CANCELED back for the card screen's own request ends the payment as
        // canceled.
        shadowOf(activity).receiveResult(started(activity, CardPaymentActivity.class).intent, Activity.RESULT_CANCELED, new Intent());
        // PosFail.fromThrowable must map the error to the cancel message string.
        assertEquals(activity.getString(R.string.zalsavel_operation_cancelled), PosFail.fromThrowable((Throwable) Screen.await(() -> outcome[0])).message);

        // Only an error of this second payment clears the slot, which still holds the first error.
        pinPad.processPayment(tender, new OrderContextForPinPad(null)).subscribe(value -> { }, error -> outcome[0] = null);
        started(activity, CardPaymentActivity.class);
        // Still non-null once the card screen has started, so the second payment did not fail at
        // once.
        assertNotNull(outcome[0]); // no "operation in progress"
        // Cancels the second payment by handing the pin pad the result for its payment request
        // code directly.
        pinPad.onActivityResult(RequestCodes.REQUEST_CODE_ZALSAVEL_PIN_PAD_PROCESS_PAYMENT, Activity.RESULT_CANCELED, activity, new Intent());
    }

    /**
     * One run of an SDK screen: given the intent the app started, returns the result intent to
     * send back.
     */
    private interface SdkScreen {
        Intent answer(Intent started) throws Exception;
    }

    /** Runs the pin pad's operation; the SDK screen it starts for a result runs, and its result comes back to the app's screen. */
    private static PinPadLocalData throughTheSdk(Activity activity, Single<PinPadLocalData> operation, Class<?> sdkScreen, SdkScreen screen) throws Exception {
        Object[] outcome = new Object[1];
        // Subscribing comes before answer, which waits for the screen this subscription starts.
        operation.subscribe(value -> outcome[0] = value, error -> outcome[0] = error);
        answer(activity, sdkScreen, screen);
        Object value = Screen.await(() -> outcome[0]);
        // An error of the operation surfaces as an AssertionError wrapping it.
        if (value instanceof Throwable) throw new AssertionError((Throwable) value);
        return (PinPadLocalData) value;
    }

    /** The SDK screen the app's screen starts for a result runs, and its result comes back. */
    private static void answer(Activity activity, Class<?> sdkScreen, SdkScreen screen) throws Exception {
        // Waits up to Screen.await's 20 s for the SDK screen to be started.
        ShadowActivity.IntentForResult asked = started(activity, sdkScreen);
        // The result goes back under the started intent, so the app matches it to its own request.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, screen.answer(asked.intent));
    }

    /** The SDK screen the app's screen started for a result, the merchant's earlier login screens aside. */
    private static ShadowActivity.IntentForResult started(Activity activity, Class<?> sdkScreen) throws Exception {
        return Screen.await(() -> {
            // Each call takes the next started request off the queue, so skipped ones, such as the
            // merchant's earlier login screens, are gone for good; one with no component or
            // another class name yields null and polling goes on.
            ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
            return next == null || next.intent.getComponent() == null || !next.intent.getComponent().getClassName().equals(sdkScreen.getName()) ? null : next;
        });
    }
}
