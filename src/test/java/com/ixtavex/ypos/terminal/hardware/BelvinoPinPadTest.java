/*
 * Runs a card pin pad through a sale, a refund, a declined refund, a second sale, a tip adjustment
 * and the end of the shift. A test payment terminal answers each request the pin pad sends to the
 * payment app. The terminal is bound to the platform devices before the pin pad is chosen on the
 * hardware settings screen. Each operation goes through throughThePaymentApp, which catches the
 * started activity and replies with the terminal's result intent. The pin pad selection is cleared
 * in the finally block even when a step fails.
 */
package com.ixtavex.ypos.terminal.hardware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.ixtavex.ypos.terminal.PosBackend;
import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.core.errors.PosFail;
import com.ixtavex.ypos.terminal.core.models.OrderContextForPinPad;
import com.ixtavex.ypos.terminal.core.models.PinPadLocalData;
import com.ixtavex.ypos.terminal.core.models.RestaurantOrderReceipt;
import com.ixtavex.ypos.terminal.hardware.activities.SimpleFragmentActivity;

import java.math.BigDecimal;
import java.util.function.Function;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import co.belvino.os.model.PaymentStatus;
import rx.Single;
import standin.BelvinoPaymentTerminal;

@RunWith(RobolectricTestRunner.class)
public class BelvinoPinPadTest {

    /**
     * The Belvino pin pad picked on the hardware screen takes a card sale with a tip through the
     * Belvino payment app, then refunds it; a second refund is declined. A tip is adjusted there
     * afterwards; the end of the shift asks nothing of the terminal.
     */
    @Test
    public void belvinoPinPadSaleAndRefund() throws Exception {
        PosBackend.login("manager", "manager1");
        BelvinoPaymentTerminal terminal = new BelvinoPaymentTerminal(100000);
        PlatformDevices.bindBelvino(terminal);
        SimpleFragmentActivity activity = Robolectric.buildActivity(SimpleFragmentActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.settings_recycler_view);
        Screen.tapRow(list, activity.getString(R.string.pin_pad), null);
        Screen.pick("Belvino");
        try {
            PinPadPaymentService pinPad = HardwareRegister.getPinPadPreferred(false);
            RestaurantOrderReceipt.ReceiptTender tender = new RestaurantOrderReceipt.ReceiptTender();
            tender.tenderAmount = new BigDecimal("12.50");
            tender.tipAmount = new BigDecimal("2.50");
            PinPadLocalData paid = throughThePaymentApp(activity, terminal::answer, pinPad.processPayment(tender, new OrderContextForPinPad(null)));
            // The amount is the tender's 12.50; the 2.50 tip is not added to it.
            assertEquals(new BigDecimal("12.50"), paid.amount);
            assertNotNull(paid.referenceNumber);
            // The refund is made against the paid result and returns its full amount.
            PinPadLocalData refunded = throughThePaymentApp(activity, terminal::answer, pinPad.processRefund(paid, new OrderContextForPinPad(null)));
            assertEquals(new BigDecimal("12.50"), refunded.amount);

            // a refund the terminal declines fails with its status, and leaves the pin pad free for the next sale
            AssertionError declined = assertThrows(AssertionError.class,
                    () -> throughThePaymentApp(activity, terminal::answer, pinPad.processRefund(paid, new OrderContextForPinPad(null))));
            // throughThePaymentApp wraps the error in an AssertionError. Its cause turns into a
            // PosFail whose message is the terminal's status name.
            assertEquals(PaymentStatus.FAILED.name(), PosFail.fromThrowable(declined.getCause()).message);
            assertEquals(new BigDecimal("12.50"), throughThePaymentApp(activity, terminal::answer, pinPad.processPayment(tender, new OrderContextForPinPad(null))).amount);
            tender.tipAmount = new BigDecimal("3.00");
            tender.tenderAmount = new BigDecimal("13.00");
            // Adjusting the original payment to a 3.00 tip with 13.00 tendered returns 13.00,
            // again the tender amount.
            assertEquals(new BigDecimal("13.00"), throughThePaymentApp(activity, terminal::answer, pinPad.adjustTips(paid, tender)).amount);
            Screen.result(pinPad.onEndShift());
        } finally {
            HardwareRegister.selectPinPad(null);
        }
    }

    /** Runs the pin pad's operation, answering the payment app's screen it starts as the terminal does. */
    static PinPadLocalData throughThePaymentApp(Activity activity, Function<Intent, Intent> terminal, Single<PinPadLocalData> operation) throws Exception {
        Object[] outcome = new Object[1];
        // Subscribing starts the operation. Its value or error lands in the one slot, which stays
        // null until then.
        operation.subscribe(value -> outcome[0] = value, error -> outcome[0] = error);
        // Waits until the operation has started the payment app for a result.
        ShadowActivity.IntentForResult asked = Screen.await(() -> shadowOf(activity).getNextStartedActivityForResult());
        // The terminal turns the request intent into its reply, which comes back as an OK result.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, terminal.apply(asked.intent));
        Object value = Screen.await(() -> outcome[0]);
        // An error becomes an AssertionError carrying the original cause, so callers can catch it
        // with assertThrows.
        if (value instanceof Throwable) throw new AssertionError((Throwable) value);
        return (PinPadLocalData) value;
    }
}
