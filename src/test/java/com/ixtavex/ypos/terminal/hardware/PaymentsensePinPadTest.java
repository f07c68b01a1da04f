/*
 * Robolectric tests of the Paymentsense pin pad against a local PaymentsenseConnect server acting
 * as its cloud, and of failure reports sent to a local CastleServer. The Castle server's URL is
 * stored in the app settings under CASTLE_BASE_URL. pointAt configures the pin pad singleton with
 * override credentials before each use, and the @After hook clears the pin pad selection after
 * every test. The screen qualifiers run the tests on a large landscape layout.
 */
package com.ixtavex.ypos.terminal.hardware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.ixtavex.ypos.terminal.PosBackend;
import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.castle.CastleClient;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.core.PosSession;
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable;
import com.ixtavex.ypos.terminal.core.models.OrderContextForPinPad;
import com.ixtavex.ypos.terminal.core.models.PinPadLocalData;
import com.ixtavex.ypos.terminal.core.models.RestaurantOrderReceipt;
import com.ixtavex.ypos.terminal.hardware.activities.SimpleFragmentActivity;
import com.ixtavex.ypos.terminal.hardware.paymentsense.PaymentsensePinPad;
import com.ixtavex.ypos.terminal.hardware.paymentsense.models.PaymentsenseSettings;

import java.math.BigDecimal;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import rx.Subscription;
import standin.CastleServer;
import standin.PaymentsenseConnect;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
public class PaymentsensePinPadTest {

    @After
    public void deselectThePinPad() {
        HardwareRegister.selectPinPad(null);
    }

    /**
     * The Paymentsense pin pad picked on the hardware screen, its terminal chosen there from the
     * cloud's list, takes a card sale, refunds it (its status dialog shows the terminal's last word and
     * closes) and ends the day, whose report goes to the back-end.
     */
    @Test
    public void paymentsensePinPadPaysRefundsAndEndsTheDay() throws Exception {
        PosBackend.login("manager", "manager1");
        // Try-with-resources closes the local cloud server when the test ends, even on failure; it
        // accepts key-1 for terminal T1.
        try (PaymentsenseConnect cloud = new PaymentsenseConnect("key-1", "T1", 50000)) {
            // Castle reports are off here, so terminalId stays unset and must be chosen on the
            // settings screen below.
            PaymentsensePinPad pinPad = pointAt(cloud.url(), "key-1", false);
            SimpleFragmentActivity activity = Robolectric.buildActivity(SimpleFragmentActivity.class).setup().get();
            RecyclerView list = activity.findViewById(R.id.settings_recycler_view);
            Screen.tapRow(list, activity.getString(R.string.pin_pad), null);
            Screen.pick("Paymentsense");
            Screen.tapRow(list, activity.getString(R.string.pin_pad), activity.getString(R.string.configure));
            AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
            // Tapping the terminal id row loads the cloud's terminals into a new dialog; the await
            // holds until that dialog replaces the settings one, then pick chooses T1 by its full
            // label.
            Screen.tapRow(Screen.find(settings.getWindow().getDecorView(), RecyclerView.class), null,
                    activity.getString(R.string.terminal_id));
            Screen.await(() -> ShadowDialog.getLatestDialog() != settings);
            Screen.pick("T1\nstatus: AVAILABLE, currency: GBP\ncapabilities: SALE, REFUND");
            // The positive button saves the choice, and idling the main looper lets the saved
            // terminalId reach the pin pad before the check.
            settings.getButton(Dialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals("T1", pinPad.getSettings().terminalId);

            RestaurantOrderReceipt.ReceiptTender tender = new RestaurantOrderReceipt.ReceiptTender();
            tender.tenderAmount = new BigDecimal("12.34");
            // The sale goes through the register's preferred pin pad, which must be the
            // Paymentsense one picked above.
            PinPadLocalData paid = Screen.result(HardwareRegister.getPinPadPreferred(false)
                    .processPayment(tender, new OrderContextForPinPad(null)));
            String saleAuthCode = paid.authCode;
            assertFalse(saleAuthCode.isEmpty());
            PinPadLocalData refunded = Screen.result(pinPad.processRefund(paid, new OrderContextForPinPad(null)));
            // The refund must come back with its own auth code, different from the sale's.
            assertNotEquals(saleAuthCode, refunded.authCode);
            Dialog status = ShadowDialog.getLatestDialog();
            // The latest dialog is the refund's status dialog; its label must show the terminal's
            // final status, and the dialog must then close by itself.
            assertEquals("TRANSACTION_FINISHED", ((TextView) status.findViewById(R.id.status_label)).getText().toString());
            Screen.await(() -> !status.isShowing());
            // Screen.result waits for the end of day to finish before the pin pad's stored
            // terminal requests are checked.
            Screen.result(pinPad.onEndShift());
            // the day's report is kept until the back-end has it
            assertTrue(pinPad.getDao().getAllTerminalRequests().get(0).getRequestIds().isEmpty());
        }
    }

    /** A call the Paymentsense cloud refuses is reported to the Castle server when the settings say so. */
    @Test
    public void refusedPaymentIsReportedToCastle() throws Exception {
        PosSession session = PosBackend.login("manager", "manager1");
        try (PaymentsenseConnect cloud = new PaymentsenseConnect("key-1", "T1", 50000);
             CastleServer castle = new CastleServer()) {
            // The Castle client reads its base URL from this setting, so its reports reach the
            // local server.
            AppSettings.setStringSetting("CASTLE_BASE_URL", castle.url());
            // A key the cloud does not accept makes the payment fail, and with Castle reports on
            // that failure is sent to the Castle server.
            PaymentsensePinPad pinPad = pointAt(cloud.url(), "stale-key", true);
            HardwareRegister.selectPinPad(pinPad);
            RestaurantOrderReceipt.ReceiptTender tender = new RestaurantOrderReceipt.ReceiptTender();
            tender.tenderAmount = new BigDecimal("3.00");
            // Empty handlers swallow the payment's outcome; the test waits on the server's report
            // instead and unsubscribes once it has it.
            Subscription payment = pinPad.processPayment(tender, new OrderContextForPinPad(null)).subscribe(r -> { }, e -> { });
            // The await returns the first report once one arrives; null means none yet.
            JsonObject report = Screen.await(() -> castle.reports.isEmpty() ? null : castle.reports.get(0));
            payment.unsubscribe();
            assertEquals("PAYMENTSENSE_API_ERROR", report.get("failType").getAsString());
            // The report must carry the name of the terminal the session logged in as.
            assertEquals(session.getCredentials().terminalInfo.name, report.get("terminalName").getAsString());
        }
    }

    /** A failure reported on the main thread is sent in the background: the caller does not wait for the server. */
    @Test
    public void castleReportDoesNotHoldTheCaller() throws Exception {
        try (CastleServer castle = new CastleServer()) {
            AppSettings.setStringSetting("CASTLE_BASE_URL", castle.url());
            long start = System.currentTimeMillis();
            synchronized (castle) { // the server answers only once the caller has gone on
                new CastleClient().reportPsFail(new PosFailThrowable("Terminal T1 is unavailable"));
            }
            // The time is measured around the whole locked block, so staying under 5000 ms shows
            // reportPsFail returned while the server was still held back.
            assertTrue(System.currentTimeMillis() - start < 5000);
            // After the lock is released the report still arrives, sent in the background.
            Screen.await(() -> !castle.reports.isEmpty());
        }
    }

    /** Points the pin pad at the cloud with the key, terminal T1 (GBP) and Castle reports on or off. */
    private static PaymentsensePinPad pointAt(String url, String apiKey, boolean castleReports) {
        // The pin pad is a singleton reached through its Companion, so these settings carry over
        // to the instance the register hands out.
        PaymentsensePinPad pinPad = PaymentsensePinPad.Companion.getInstance();
        PaymentsenseSettings settings = new PaymentsenseSettings();
        settings.overrideCredentials = true;
        settings.overrideHostUrl = url;
        settings.overrideApiKey = apiKey;
        settings.terminalCastleReports = castleReports;
        // Terminal id and currency are preset only when Castle reports are on; otherwise the
        // settings screen has to choose the terminal.
        if (castleReports) {
            settings.terminalId = "T1";
            settings.terminalCurrency = "GBP";
        }
        pinPad.setSettings(settings);
        // resetApiSettings comes after setSettings so the pin pad's API uses the new host URL and
        // key.
        pinPad.resetApiSettings();
        return pinPad;
    }
}
