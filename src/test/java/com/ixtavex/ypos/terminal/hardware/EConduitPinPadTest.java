/*
 * Runs the eConduit pin pad end to end against an EConduitCloud server, whose URL is written to
 * API_URL_SETTING before the hardware screen opens. The test picks the pin pad on that screen and
 * fills every field of its pairing dialog. It then takes the pin pad back from HardwareRegister
 * and runs a sale, a partial refund and the end-of-shift call, awaiting each with Screen.result.
 * After each test the pin pad selection is cleared, because HardwareRegister holds it globally.
 */
package com.ixtavex.ypos.terminal.hardware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.ixtavex.ypos.terminal.PosBackend;
import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.core.models.OrderContextForPinPad;
import com.ixtavex.ypos.terminal.core.models.PinPadLocalData;
import com.ixtavex.ypos.terminal.core.models.RestaurantOrderReceipt;
import com.ixtavex.ypos.terminal.hardware.activities.SimpleFragmentActivity;
import com.ixtavex.ypos.terminal.hardware.econduit.EConduitPinPad;

import java.math.BigDecimal;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.EConduitCloud;

@RunWith(RobolectricTestRunner.class)
public class EConduitPinPadTest {

    /**
     * JUnit runs this after every test, pass or fail, so the eConduit pin pad never stays selected
     * for later tests.
     */
    @After
    public void deselectThePinPad() {
        HardwareRegister.selectPinPad(null);
    }

    /**
     * The eConduit pin pad picked on the hardware screen and paired there with the merchant's details
     * takes a card sale, refunds part of it and closes the terminal's batch at the end of the shift.
     */
    @Test
    public void eConduitPinPadPairsPaysRefundsAndClosesTheBatch() throws Exception {
        PosBackend.login("manager", "manager1");
        // try-with-resources closes the cloud server when the test ends, whether it passes or
        // throws.
        try (EConduitCloud cloud = new EConduitCloud(new BigDecimal("500"))) {
            // The URL is set before anything is picked or paid, so every request the pin pad makes
            // goes to the cloud opened above.
            AppSettings.setStringSetting(EConduitPinPad.API_URL_SETTING, cloud.url());
            SimpleFragmentActivity activity = Robolectric.buildActivity(SimpleFragmentActivity.class).setup().get();
            RecyclerView list = activity.findViewById(R.id.settings_recycler_view);
            Screen.tapRow(list, activity.getString(R.string.pin_pad), null);
            Screen.pick("eConduit");
            // Tapping the row's Configure control, rather than the row itself, opens the pairing
            // dialog that is read next.
            Screen.tapRow(list, activity.getString(R.string.pin_pad), activity.getString(R.string.configure));
            AlertDialog pairing = (AlertDialog) ShadowDialog.getLatestDialog();
            RecyclerView fields = Screen.find(pairing.getWindow().getDecorView(), RecyclerView.class);
            // Each field row is found by its label and given a value made of the lower-cased name
            // plus "-1"; for example, BusinessName gets "businessname-1".
            for (String field : new String[]{"BusinessName", "ContactName", "Address", "City", "State", "ZipCode",
                    "Email", "Phone", "TerminalSerialNumber"}) {
                Screen.tapRow(fields, null, field);
                Screen.type(field.toLowerCase() + "-1");
            }
            pairing.getButton(Dialog.BUTTON_POSITIVE).performClick();
            // Waits until the dialog has closed, so the payment below runs only after pairing is
            // done.
            Screen.await(() -> !pairing.isShowing());

            // The pin pad comes from the register rather than the screen, so the calls below reach
            // whatever the hardware screen selected.
            PinPadPaymentService pinPad = HardwareRegister.getPinPadPreferred(false);
            RestaurantOrderReceipt.ReceiptTender tender = new RestaurantOrderReceipt.ReceiptTender();
            tender.tenderAmount = new BigDecimal("12.00");
            PinPadLocalData paid = Screen.result(pinPad.processPayment(tender, new OrderContextForPinPad(null)));
            // compareTo is used because BigDecimal.equals also compares scale: 12.00 and 12.0 are
            // unequal under equals but compare as 0.
            assertEquals(0, new BigDecimal("12.00").compareTo(paid.amount));
            assertFalse(paid.authCode.isEmpty());

            // The refund takes its amount from the PinPadLocalData it is given, so lowering that
            // amount to 5.00 turns this into a partial refund of the 12.00 sale.
            paid.amount = new BigDecimal("5.00");
            PinPadLocalData refunded = Screen.result(pinPad.processRefund(paid, new OrderContextForPinPad(null)));
            assertEquals(0, new BigDecimal("5.00").compareTo(refunded.amount));
            Screen.result(pinPad.onEndShift());
        }
    }
}
