package com.ixtavex.ypos.terminal.hardware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.ixtavex.ypos.terminal.PosBackend;
import com.ixtavex.ypos.terminal.common.RequestCodes;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.common.util.JsonUtils;
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable;
import com.ixtavex.ypos.terminal.core.models.OrderContextForPinPad;
import com.ixtavex.ypos.terminal.core.models.PinPadLocalData;
import com.ixtavex.ypos.terminal.core.models.RestaurantOrderReceipt;
import com.ixtavex.ypos.terminal.hardware.activities.SimpleFragmentActivity;
import com.taldetra.terminal.hardware.dejavoo.Z1PinPad;
import com.taldetra.terminal.hardware.exadigm.N5PinPad;

import java.math.BigDecimal;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.DejavooSpinTerminal;
import standin.ExadigmTerminalApp;

/** The pin pads that load only in the Bleu build flavour, loaded and selected directly. */
@RunWith(RobolectricTestRunner.class)
public class BleuPinPadTest {

    @After
    public void deselectThePinPad() {
        HardwareRegister.selectPinPad(null);
    }

    /** Loads the pin pad class as HardwareRegister does in the Bleu flavour, and selects it. */
    private static PinPadPaymentService select(Class<?> type, String id) throws Exception {
        Class.forName(type.getName(), true, type.getClassLoader());
        for (HardwareDevice pinPad : HardwareRegister.getPinPads()) {
            if (pinPad.getId().equals(id)) HardwareRegister.selectPinPad(pinPad);
        }
        return HardwareRegister.getPinPad();
    }

    private static RestaurantOrderReceipt.ReceiptTender tender(String amount) {
        RestaurantOrderReceipt.ReceiptTender tender = new RestaurantOrderReceipt.ReceiptTender();
        tender.tenderAmount = new BigDecimal(amount);
        return tender;
    }

    /**
     * The Exadigm N5 pin pad, given its account on its settings screen, takes a sale through the
     * terminal's payment app, adjusts its tip, and refunds it against the sale's transaction; a second
     * refund is declined. The end of the shift asks nothing of the terminal.
     */
    @Test
    public void exadigmN5SaleAndRefund() throws Exception {
        PosBackend.login("manager", "manager1");
        ExadigmTerminalApp terminal = new ExadigmTerminalApp(new BigDecimal("1000"));
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.exadigm.integrator";
        app.activityInfo.name = "com.exadigm.integrator.PaymentActivity";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(ExadigmTerminalApp.ACTION), app);
        SimpleFragmentActivity activity = Robolectric.buildActivity(SimpleFragmentActivity.class).setup().get();
        PinPadPaymentService pinPad = select(N5PinPad.class, "ExadigmN5PinPad");
        N5PinPad.N5PinPadSettings settings = N5PinPad.N5PinPadSettings.load();
        settings.userId = "merchant";
        settings.password = "secret";
        settings.processor = "TSYS";
        activity.dispatchActivityResult(RequestCodes.N5_SETTINGS, Activity.RESULT_OK,
                new Intent().putExtra("EXTRA_N5_PIN_PAD_SETTINGS", JsonUtils.toJson(settings)));

        PinPadLocalData paid = BelvinoPinPadTest.throughThePaymentApp(activity, terminal::answer,
                pinPad.processPayment(tender("12.34"), new OrderContextForPinPad(null)));
        assertEquals(new BigDecimal("12.34"), paid.amount);
        RestaurantOrderReceipt.ReceiptTender tipped = tender("14.34");
        tipped.tipAmount = new BigDecimal("2.00");
        PinPadLocalData adjusted = BelvinoPinPadTest.throughThePaymentApp(activity, terminal::answer, pinPad.adjustTips(paid, tipped));
        assertEquals(new BigDecimal("14.34"), adjusted.amount);
        assertEquals(new BigDecimal("2.00"), adjusted.tipAmount);
        PinPadLocalData refunded = BelvinoPinPadTest.throughThePaymentApp(activity, terminal::answer,
                pinPad.processRefund(paid, new OrderContextForPinPad(null)));
        assertEquals(new BigDecimal("12.34"), refunded.amount);
        assertThrows(AssertionError.class, () -> BelvinoPinPadTest.throughThePaymentApp(activity, terminal::answer,
                pinPad.processRefund(paid, new OrderContextForPinPad(null))));

        // a sale cancelled in the terminal's app fails, and leaves the pin pad free for the next sale
        Object[] cancelled = new Object[1];
        pinPad.processPayment(tender("5.00"), new OrderContextForPinPad(null)).subscribe(value -> cancelled[0] = value, error -> cancelled[0] = error);
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(asked, Activity.RESULT_CANCELED, terminal.answer(asked));
        assertTrue(Screen.await(() -> cancelled[0]) instanceof PosFailThrowable);
        assertEquals(new BigDecimal("5.00"), BelvinoPinPadTest.throughThePaymentApp(activity, terminal::answer,
                pinPad.processPayment(tender("5.00"), new OrderContextForPinPad(null))).amount);
        Screen.result(pinPad.onEndShift());
    }

    /**
     * The Dejavoo Z1 pin pad, given its auth key and register on its settings screen, takes a sale
     * with a tip through the SPIn proxy, the amounts coming back as charged, and refunds it by the sale's
     * reference; a second refund is declined. The end of the shift asks nothing of the terminal.
     */
    @Test
    public void dejavooZ1SaleAndRefund() throws Exception {
        PosBackend.login("manager", "manager1");
        try (DejavooSpinTerminal terminal = new DejavooSpinTerminal("secret", 1000)) {
            AppSettings.setStringSetting("DEJAVOO_PROXY_URL", terminal.url());
            SimpleFragmentActivity activity = Robolectric.buildActivity(SimpleFragmentActivity.class).setup().get();
            PinPadPaymentService pinPad = select(Z1PinPad.class, "DejavooZ1PinPad");
            Z1PinPad.Z1PinPadSettings settings = Z1PinPad.Z1PinPadSettings.load();
            settings.authKey = "secret";
            settings.registerId = "7";
            activity.dispatchActivityResult(RequestCodes.Z1_PIN_PAD_SETTINGS, Activity.RESULT_OK,
                    new Intent().putExtra("EXTRA_Z1_PIN_PAD_SETTINGS", JsonUtils.toJson(settings)));

            RestaurantOrderReceipt.ReceiptTender tipped = tender("12.34");
            tipped.tipAmount = new BigDecimal("1.10");
            PinPadLocalData paid = Screen.result(pinPad.processPayment(tipped, new OrderContextForPinPad(null)));
            assertEquals(new BigDecimal("12.34"), paid.amount);
            assertEquals(0, new BigDecimal("1.10").compareTo(paid.tipAmount));
            PinPadLocalData refunded = Screen.result(pinPad.processRefund(paid, new OrderContextForPinPad(null)));
            assertEquals(new BigDecimal("12.34"), refunded.amount);
            assertThrows(AssertionError.class, () -> Screen.result(pinPad.processRefund(paid, new OrderContextForPinPad(null))));
            Screen.result(pinPad.onEndShift());
        }
    }
}
