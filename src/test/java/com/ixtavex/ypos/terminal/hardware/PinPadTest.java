/*
 * Robolectric tests of three pin pads, PAX over TCP, Greenlight and SmartSkyPos, each working
 * against a local terminal that answers sales, refunds and end-of-shift calls. Each test picks its
 * pin pad on the hardware settings screen and takes it back from
 * HardwareRegister.getPinPadPreferred(false). It then waits on the returned observables with
 * Screen.result. Where a step must fail, Screen.result is expected to throw an AssertionError
 * whose cause PosFail.fromThrowable converts. The @After hook clears the selection so later tests
 * find no pin pad selected.
 */
package com.ixtavex.ypos.terminal.hardware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import com.ixtavex.ypos.terminal.PosBackend;
import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.core.errors.PosFail;
import com.ixtavex.ypos.terminal.core.errors.PosFailType;
import com.ixtavex.ypos.terminal.core.models.OrderContextForPinPad;
import com.ixtavex.ypos.terminal.core.models.PinPadLocalData;
import com.ixtavex.ypos.terminal.core.models.RestaurantOrderReceipt;
import com.ixtavex.ypos.terminal.hardware.activities.SimpleFragmentActivity;
import com.taldetra.terminal.hardware.pax.PAXPinPad;
import com.taldetra.terminal.hardware.pax.PAXPinPadSettings;
import com.taldetra.terminal.hardware.pax.PaxConnectionType;

import java.math.BigDecimal;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.GreenlightTerminal;
import standin.PaxTerminal;
import standin.SmartSkyPosTerminal;

@RunWith(RobolectricTestRunner.class)
public class PinPadTest {

    /** Other tests' payments find no pin pad left selected. */
    @After
    public void deselectThePinPad() {
        HardwareRegister.selectPinPad(null);
    }

    /** Points the PAX pin pad at the terminal stand-in: POSLink over TCP on 127.0.0.1, no pause between requests. */
    public static void connect(PAXPinPad pinPad, PaxTerminal terminal) {
        // The settings are read from the pin pad, changed and set back, so fields not touched here
        // keep their values.
        PAXPinPadSettings settings = pinPad.getSettings();
        settings.connectType = PaxConnectionType.TCP;
        settings.ip = "127.0.0.1";
        // The port comes from the running terminal and is stored as a string.
        settings.port = String.valueOf(terminal.port());
        settings.delayAmongRequests = 0;
        pinPad.setSettings(settings);
    }

    /** A PAX pin pad picked and set to TCP on the hardware screen takes a card sale on the terminal, refunds it and closes the batch at the end of the shift. */
    @Test
    public void paxPinPadSaleAndRefund() throws Exception {
        PosBackend.login("manager", "manager1");
        // The terminal is closed at the end of the try, even when an assertion fails.
        try (PaxTerminal terminal = new PaxTerminal(100000)) {
            SimpleFragmentActivity activity = Robolectric.buildActivity(SimpleFragmentActivity.class).setup().get();
            RecyclerView list = activity.findViewById(R.id.settings_recycler_view);
            Screen.tapRow(list, activity.getString(R.string.pin_pad), null);
            Screen.pick("PAX ");
            // The pin pad row's configure entry opens the settings dialog, whose rows set
            // connection type, address, port and delay one at a time.
            Screen.tapRow(list, activity.getString(R.string.pin_pad), activity.getString(R.string.configure));
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            RecyclerView settings = Screen.find(dialog.getWindow().getDecorView(), RecyclerView.class);
            Screen.tapRow(settings, null, activity.getString(R.string.connection_type));
            Screen.pick("TCP");
            Screen.tapRow(settings, null, activity.getString(R.string.ip));
            Screen.type("127.0.0.1");
            Screen.tapRow(settings, null, activity.getString(R.string.port));
            Screen.type(String.valueOf(terminal.port()));
            Screen.tapRow(settings, null, activity.getString(R.string.delay_among_requests));
            // The screen sets a delay of 1 here, where connect sets 0 for pin pads configured in
            // code.
            Screen.type("1");
            dialog.dismiss();
            // the hardware screen's row names the new connection
            Screen.tapRow(list, activity.getString(R.string.pin_pad), "PAX (127.0.0.1:" + terminal.port() + ")");
            ShadowDialog.getLatestDialog().dismiss();
            // The preferred pin pad is fetched after configuring, so it uses the TCP settings just
            // entered.
            PinPadPaymentService pinPad = HardwareRegister.getPinPadPreferred(false);

            RestaurantOrderReceipt.ReceiptTender tender = new RestaurantOrderReceipt.ReceiptTender();
            tender.tenderAmount = new BigDecimal("12.34");
            PinPadLocalData paid = Screen.result(pinPad.processPayment(tender, new OrderContextForPinPad(null)));
            // The sale and the refund must both carry the tendered 12.34.
            assertEquals(new BigDecimal("12.34"), paid.amount);
            assertNotNull(paid.authCode);
            PinPadLocalData refunded = Screen.result(pinPad.processRefund(paid, new OrderContextForPinPad(null)));
            assertEquals(new BigDecimal("12.34"), refunded.amount);
            // The end of the shift closes the batch, and Screen.result fails the test if that call
            // fails.
            Screen.result(pinPad.onEndShift());
        }
    }

    /**
     * The Greenlight pin pad picked and pointed at the terminal on the hardware screen takes a card
     * sale, then refunds part of it against the sale's transaction; the end of the shift asks nothing of the terminal.
     */
    @Test
    public void greenlightPinPadSaleAndRefund() throws Exception {
        PosBackend.login("manager", "manager1");
        try (GreenlightTerminal terminal = new GreenlightTerminal(new BigDecimal("500"))) {
            SimpleFragmentActivity activity = Robolectric.buildActivity(SimpleFragmentActivity.class).setup().get();
            RecyclerView list = activity.findViewById(R.id.settings_recycler_view);
            Screen.tapRow(list, activity.getString(R.string.pin_pad), null);
            Screen.pick("Greenlight");
            RestaurantOrderReceipt.ReceiptTender tender = new RestaurantOrderReceipt.ReceiptTender();
            tender.tenderAmount = new BigDecimal("20.00");
            // not configured yet: the payment fails asking for the configuration
            AssertionError unconfigured = assertThrows(AssertionError.class, () -> Screen.result(
                    HardwareRegister.getPinPadPreferred(false).processPayment(tender, new OrderContextForPinPad(null))));
            // Screen.result wraps the failure in an AssertionError; its cause must convert to
            // HARDWARE_IS_NOT_CONFIGURED, since no host or port has been set yet.
            assertEquals(PosFailType.HARDWARE_IS_NOT_CONFIGURED, PosFail.fromThrowable(unconfigured.getCause()).type);
            Screen.tapRow(list, activity.getString(R.string.pin_pad), activity.getString(R.string.configure));
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            RecyclerView settings = Screen.find(dialog.getWindow().getDecorView(), RecyclerView.class);
            // Greenlight needs only a host and a port, and dismissing the dialog keeps what was
            // typed.
            Screen.tapRow(settings, null, activity.getString(R.string.ip_hostname));
            Screen.type("127.0.0.1");
            Screen.tapRow(settings, null, activity.getString(R.string.port));
            Screen.type(String.valueOf(terminal.port()));
            dialog.dismiss();

            // The pin pad is fetched again after configuring rather than reused from the failed
            // attempt.
            PinPadPaymentService pinPad = HardwareRegister.getPinPadPreferred(false);
            PinPadLocalData paid = Screen.result(pinPad.processPayment(tender, new OrderContextForPinPad(null)));
            assertEquals(new BigDecimal("20.00"), paid.amount);

            // Lowering the sale's amount to 5.00 makes the refund a partial one, 5.00 of the 20.00
            // paid, while keeping the sale's other data.
            paid.amount = new BigDecimal("5.00");
            PinPadLocalData refunded = Screen.result(pinPad.processRefund(paid, new OrderContextForPinPad(null)));
            assertEquals(new BigDecimal("5.00"), refunded.amount);
            // The refund must come back with additional info from the terminal.
            assertNotNull(refunded.additionalInfo);
            Screen.result(pinPad.onEndShift());
        }
    }

    /**
     * The SmartSkyPos pin pad picked on the hardware screen (no printer for its slips) takes a card
     * sale, cancels it by its reference number (once: a second cancel is refused), fails a sale the
     * terminal declines, and settles the day at the end of the shift.
     */
    @Test
    public void skyTechPinPadSaleRefundAndBatch() throws Exception {
        PosBackend.login("manager", "manager1");
        // The terminal accepts the 7.50 sale below but declines 150.00 as over the limit.
        SmartSkyPosTerminal terminal = new SmartSkyPosTerminal(new BigDecimal("100.00"));
        // The service is bound before the pin pad is picked, so the pin pad can bind it for each
        // operation.
        PlatformDevices.bindSmartSkyPos(terminal);
        SimpleFragmentActivity activity = Robolectric.buildActivity(SimpleFragmentActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.settings_recycler_view);
        Screen.tapRow(list, activity.getString(R.string.pin_pad), null);
        Screen.pick("SmartSkyPos");
        // Clearing the printer leaves no printer for the terminal's slips.
        HardwareRegister.selectPrinter(null);

        PinPadPaymentService pinPad = HardwareRegister.getPinPadPreferred(false);
        RestaurantOrderReceipt.ReceiptTender tender = new RestaurantOrderReceipt.ReceiptTender();
        tender.tenderAmount = new BigDecimal("7.50");
        PinPadLocalData paid = Screen.result(pinPad.processPayment(tender, new OrderContextForPinPad(null)));
        assertEquals(new BigDecimal("7.50"), paid.amount);
        PinPadLocalData refunded = Screen.result(pinPad.processRefund(paid, new OrderContextForPinPad(null)));
        // Log entry 0 is the sale, so the refund is entry 1 and must name the sale's reference
        // number as its original.
        assertEquals(paid.referenceNumber, terminal.log.get(1).rrnOriginal);
        assertNotNull(refunded.referenceNumber);
        // A second refund of the same sale is refused; the failure arrives as INTERNAL_UNEXPECTED,
        // with the terminal's decline text at the end of the message.
        AssertionError refused = assertThrows(AssertionError.class, () -> Screen.result(pinPad.processRefund(paid, new OrderContextForPinPad(null))));
        PosFail refusal = PosFail.fromThrowable(refused.getCause());
        assertEquals(PosFailType.INTERNAL_UNEXPECTED, refusal.type);
        assertTrue(refusal.message.endsWith("Declined: no such payment"));
        // The same tender is reused with 150.00, which the terminal declines.
        tender.tenderAmount = new BigDecimal("150.00");
        AssertionError declined = assertThrows(AssertionError.class, () -> Screen.result(pinPad.processPayment(tender, new OrderContextForPinPad(null))));
        PosFail decline = PosFail.fromThrowable(declined.getCause());
        assertEquals(PosFailType.INTERNAL_UNEXPECTED, decline.type);
        assertTrue(decline.message.endsWith("Declined: over the limit"));
        Screen.result(pinPad.onEndShift());
        // Settling the day at the end of the shift empties the terminal's log, leaving 0 entries
        // after the earlier sale and refund.
        assertEquals(0, terminal.log.size());
    }
}
