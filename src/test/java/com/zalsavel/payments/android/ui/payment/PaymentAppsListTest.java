package com.zalsavel.payments.android.ui.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.hardware.IBluepadService;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zalsavel.payments.android.payment.TransactionReference;
import com.zalsavel.payments.android.readers.ReadersTestBed;
import com.zalsavel.payments.android.sdk.SdkBackend;
import com.zalsavel.payments.android.sdk.ShadowPinpadPipe;
import com.zalsavel.payments.android.ui.R;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import cardreaders.DatecsTouchPinpad;
import cardreaders.DatecsV1Reader;
import paymentsserver.ReadersHandler;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPinpadPipe.class)
public class PaymentAppsListTest {
    private SdkBackend sdk;

    @After
    public void tearDown() throws Exception {
        sdk.stop();
        // The other tests' phones have no built-in pin pad.
        ReflectionHelpers.<Map<String, ?>>getStaticField(ShadowServiceManager.class, "binderServices").remove("lanvario");
    }

    /** On a Datecs Touch terminal the built-in reader lists the card's payment apps; the one the customer picks pays. */
    @Test
    public void theCustomerPicksTheCardsPaymentApp() throws Exception {
        DatecsTouchPinpad pinpad = new DatecsTouchPinpad(12360);
        pinpad.reader.setApps("VISA CREDIT", "VISA DEBIT");
        CardPaymentActivity activity = pay(pinpad, "order-apps");

        TextView app = ReadersTestBed.await(() -> {
            Fragment screen = activity.getSupportFragmentManager().findFragmentById(R.id.container);
            RecyclerView apps = screen instanceof PresentCardFragment ? screen.requireView().findViewById(R.id.card_types_list) : null;
            if (apps == null) return null;
            apps.measure(0, 0);
            apps.layout(0, 0, 320, 2000);
            return apps.getChildCount() == 2 ? (TextView) apps.getChildAt(1).findViewById(R.id.app_name) : null;
        });
        assertEquals("VISA DEBIT", app.getText().toString());
        ((View) app.getParent()).performClick();

        CardPaymentResult result = CardPaymentAndRefundTest.run(activity, pinpad.reader, screen -> { });
        assertTrue(result instanceof CardPaymentResult.Completed);
        // The reader was told the customer's choice (1031, the second app).
        assertTrue(pinpad.reader.received().stream().anyMatch(f -> ((f[1] & 0xff) << 8 | (f[2] & 0xff)) == DatecsV1Reader.SELECT_APP && f[6] == 1));
    }

    /** The Datecs Touch's built-in reader has no magnetic stripe: its card screen asks to insert the card, not to swipe it. */
    @Test
    public void theTouchAsksToInsertTheCardNotToSwipeIt() throws Exception {
        DatecsTouchPinpad pinpad = new DatecsTouchPinpad(12361);
        pinpad.reader.setWaitsForCard(true);
        CardPaymentActivity activity = pay(pinpad, "order-touch");

        TextView prompt = ReadersTestBed.await(() -> {
            Fragment screen = activity.getSupportFragmentManager().findFragmentById(R.id.container);
            TextView text = screen instanceof PresentCardFragment ? screen.requireView().findViewById(R.id.payment_card_present_type_status) : null;
            return text != null && text.getText().length() > 0 ? text : null;
        });
        assertEquals(sdk.backend.app.getString(R.string.payment_reader_display_insert_card), prompt.getText().toString());
        // The customer cancels, so that the payment has ended when the SDK stops.
        CardPaymentAndRefundTest.run(activity, pinpad.reader, screen -> {
            if (screen instanceof PresentCardFragment) CardPaymentAndRefundTest.tap(screen.requireView().findViewById(R.id.back_button));
        });
    }

    /** The phone closes its copy of the pipe's write end that it hands the Touch's pin pad service when it opens the pin pad. */
    @Test
    public void thePhoneClosesTheWriteEndItHandedOver() throws Exception {
        DatecsTouchPinpad pinpad = new DatecsTouchPinpad(12362);
        pinpad.reader.setWaitsForCard(true);
        CardPaymentActivity activity = pay(pinpad, "order-pipe");
        CardPaymentAndRefundTest.run(activity, pinpad.reader, screen -> { // the customer cancels at the card screen
            if (screen instanceof PresentCardFragment) CardPaymentAndRefundTest.tap(screen.requireView().findViewById(R.id.back_button));
        });
        assertFalse(pinpad.endpoint.getFileDescriptor().valid());
    }

    /** A payment of 25.00 started on the Touch terminal, its built-in pin pad the one given. */
    private CardPaymentActivity pay(DatecsTouchPinpad pinpad, String reference) throws Exception {
        ShadowServiceManager.addBinderService("lanvario", IBluepadService.class, pinpad);
        sdk = new SdkBackend(null, null, null, backend -> {
            ReadersHandler readers = new ReadersHandler(backend.server.oauth);
            readers.setNamedBlocks(CardPaymentAndRefundTest.datecsBlocks());
            backend.server.add("/cardpayment/datecs/config", readers);
        });
        Intent intent = new CardPaymentActivity.IntentBuilder(sdk.backend.app).amount(2500)
                .reference(new TransactionReference.Builder(reference).build()).enableTipping(false).enableLogin(true).enableInstalments(false).build();
        return Robolectric.buildActivity(CardPaymentActivity.class, intent).setup().get();
    }
}
