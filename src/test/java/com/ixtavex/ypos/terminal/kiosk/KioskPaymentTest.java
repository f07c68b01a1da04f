/*
 * Pays a kiosk order on a PAX pin pad connected to a PaxTerminal device, then reads the order back
 * from the server. pay walks the flow both tests share: it selects the PAX pin pad, adds a ham
 * sandwich, presses Next in the cart pane and again in the cart, waits for Pay to be enabled and
 * taps it, returning the payment dialog. The approving test then waits for Pay to turn into Close.
 * The declining test answers the terminal's Retry or Cancel dialog with Cancel.
 */
package com.ixtavex.ypos.terminal.kiosk;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.Button;

import com.ixtavex.ypos.terminal.PosBackend;
import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.auth.PosAccount;
import com.ixtavex.ypos.terminal.core.helpers.BuildFlags;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.core.models.PaidByStatus;
import com.ixtavex.ypos.terminal.hardware.HardwareDevice;
import com.ixtavex.ypos.terminal.hardware.HardwareRegister;
import com.ixtavex.ypos.terminal.hardware.PinPadTest;
import com.ixtavex.ypos.terminal.hardware.Screen;
import com.ixtavex.ypos.terminal.kiosk.activities.KioskOrderMakerActivity;
import com.ixtavex.ypos.terminal.selling.OrderMakerTest;
import com.taldetra.terminal.hardware.pax.PAXPinPad;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.PaxTerminal;

/** The kiosk payment: Next from the cart pane and the cart, Pay by card on the PAX pin pad; the order is paid on the server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
public class KioskPaymentTest {
    @After
    public void reset() {
        BuildFlags.setKiosk(false);
        // The pin pad selection is static in HardwareRegister, so it is cleared before the next
        // test.
        HardwareRegister.selectPinPad(null);
    }

    @Test
    public void cardPaymentOnThePinPadPaysTheOrder() throws Exception {
        KioskOrderMakerActivity kiosk = KioskOrderMakerTest.startKiosk();
        // A limit of 100000 lies far above the sandwich's total, so the terminal approves; the
        // decline test uses 100, that is 1.00.
        try (PaxTerminal terminal = new PaxTerminal(100000)) {
            Button pay = pay(kiosk, terminal).findViewById(R.id.kiosk_pay_button);
            // paid: Pay turns into Close
            KioskOrderMakerTest.waitFor(() -> pay.getText().toString().equals(kiosk.getString(R.string.close)));
            // The order is loaded fresh from the server, so the assertions check the stored
            // payment rather than the screen's copy.
            Order order = PosBackend.await(PosAccount.getSession().getOrderModule().loadOrderWithDetails(kiosk.getPresenter().getOrder()));
            assertEquals(true, order.isPaidNotRefunded());
            assertEquals(PaidByStatus.CREDIT_CARD, order.paidBy);
        }
    }

    /** The terminal declines above 1.00; Cancel: the dialog shows the error and the order stays unpaid. */
    @Test
    public void declinedCardLeavesTheOrderUnpaid() throws Exception {
        KioskOrderMakerActivity kiosk = KioskOrderMakerTest.startKiosk();
        try (PaxTerminal terminal = new PaxTerminal(100)) {
            Dialog payment = pay(kiosk, terminal);
            // the terminal's decline: Retry or Cancel
            KioskOrderMakerTest.waitFor(() -> ShadowDialog.getLatestDialog() != payment);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            KioskOrderMakerTest.waitFor(() -> payment.findViewById(R.id.error_ui).isShown());
            Order order = PosBackend.await(PosAccount.getSession().getOrderModule().loadOrderWithDetails(kiosk.getPresenter().getOrder()));
            // isPaidOrRefunded is false only when the order is neither paid nor refunded, so
            // either outcome would fail here.
            assertEquals(false, order.isPaidOrRefunded());
        }
    }

    /** The PAX pin pad chosen on the terminal; a sandwich in the cart; Next, Next and Pay. */
    private static Dialog pay(KioskOrderMakerActivity kiosk, PaxTerminal terminal) throws Exception {
        // Selects each PAX pin pad registered in turn, so if there are several the last one stays
        // selected.
        for (HardwareDevice device : HardwareRegister.getPinPads()) {
            if (device instanceof PAXPinPad) HardwareRegister.selectPinPad(device);
        }
        // Connects the selected pin pad to the terminal device so the card request reaches it.
        PinPadTest.connect((PAXPinPad) HardwareRegister.getPinPad(), terminal);

        OrderMakerTest.tap(kiosk.findViewById(R.id.menu_categories), "Food");
        OrderMakerTest.tap(kiosk.findViewById(R.id.menu_items), "Ham sandwich");
        OrderMakerTest.waitFor(kiosk.findViewById(R.id.cart_container), "Ham sandwich");
        kiosk.findViewById(R.id.cart_container).findViewById(R.id.kiosk_next_button).performClick();
        // Runs the cart transition posted on the main looper before the checkout button is looked
        // up.
        ShadowLooper.idleMainLooper();
        // the cart's Next pays: its checkout button (the phone's, "null (5.25)" here) stays hidden
        assertEquals(false, kiosk.findViewById(R.id.fragmentContainer).findViewById(R.id.main_button).isShown());
        kiosk.findViewById(R.id.fragmentContainer).findViewById(R.id.kiosk_next_button).performClick();
        // The dialog is found by the view it holds, since another dialog may be the latest one.
        Dialog payment = Screen.dialogHolding(R.id.kiosk_pay_button);
        Button pay = payment.findViewById(R.id.kiosk_pay_button);
        // Waits until the dialog enables Pay before tapping it.
        KioskOrderMakerTest.waitFor(pay::isEnabled);
        pay.performClick();
        return payment;
    }
}
