package com.zalsavel.payments.android.ui.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zalsavel.payments.android.PaymentsBackend;
import com.zalsavel.payments.android.payment.Transaction;
import com.zalsavel.payments.android.payment.TransactionReference;
import com.zalsavel.payments.android.readers.ReadersTestBed;
import com.zalsavel.payments.android.readers.core.CardReaderInfo;
import com.zalsavel.payments.android.readers.core.ReaderCapabilities;
import com.zalsavel.payments.android.readers.core.ReaderColor;
import com.zalsavel.payments.android.readers.core.ReaderModel;
import com.zalsavel.payments.android.readers.core.ReaderSoftwareInfo;
import com.zalsavel.payments.android.sdk.SdkBackend;
import com.zalsavel.payments.android.sdk.ShadowReaderDevice;
import com.zalsavel.payments.android.ui.R;
import com.zalsavel.payments.android.ui.refunds.RefundResult;
import com.zalsavel.payments.android.ui.refunds.RefundsActivityTest;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import cardreaders.DatecsV1Reader;
import paymentsserver.CardPaymentHandler;
import paymentsserver.ReadersHandler;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowReaderDevice.class)
public class CardPaymentAndRefundTest {
    private SdkBackend sdk;
    private final DatecsV1Reader device = new DatecsV1Reader("00:11:22:33:44:55", 12345);
    private boolean instalments;
    private Consumer<PaymentsBackend> merchant = backend -> { };

    @After
    public void tearDown() throws Exception {
        sdk.stop();
    }

    /** Starts a payment of the amount with tipping, as the app does, on the paired reader (the SDK is set up with it at the first payment). */
    private CardPaymentActivity start(long amount) throws Exception {
        if (sdk == null) sdk = pairedSdk(device, merchant);
        Intent intent = new CardPaymentActivity.IntentBuilder(sdk.backend.app).amount(amount)
                .reference(new TransactionReference.Builder("order-" + amount).build()).enableTipping(true).enableLogin(true).enableInstalments(instalments).build();
        return Robolectric.buildActivity(CardPaymentActivity.class, intent).setup().get();
    }

    /** The SDK set up on the merchant's Datecs V1 stand-in, paired earlier; the customer tips 3.00 on it. */
    public static SdkBackend pairedSdk(DatecsV1Reader device, Consumer<PaymentsBackend> merchant) throws Exception {
        device.setTip(300);
        return new SdkBackend(device, new CardReaderInfo(ReaderModel.DatecsV1, "zalsaVel 12345", ReaderColor.White, "0000012345",
                new ReaderCapabilities(true, true, false, false), new ReaderSoftwareInfo(1010, "1.0.1.0", "1.0", null)), datecsBlocks(), merchant);
    }

    /** The command blocks the back-end configures a Datecs reader with, and starts its transactions and tip requests with. */
    public static Map<String, List<String>> datecsBlocks() {
        Map<String, List<String>> blocks = new LinkedHashMap<>();
        for (String name : new String[]{"CONFIGURATION", "SOFTWARE_UPDATE", "RESET_DEVICE", "DESCRIPTORS_RESPONSE"}) {
            blocks.put(name, List.of(ReadersHandler.crone(0x0602, new byte[]{9})));
        }
        blocks.put("INIT_TRANSACTION", List.of(ReadersHandler.crone(DatecsV1Reader.INIT_TRANSACTION, new byte[0])));
        blocks.put("CAPTURE_GRATUITY", List.of(ReadersHandler.crone(DatecsV1Reader.CAPTURE_GRATUITY, new byte[0])));
        return blocks;
    }

    private static Fragment screen(CardPaymentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Starts a payment with tipping, as the app does, on the Datecs V1 stand-in the merchant paired
     * (the SDK is set up with it at the first payment);
     * the customer keys in the tip and inserts a chip card. Each new screen goes to the customer,
     * who takes the card out when asked; the payment's result.
     */
    private CardPaymentResult pay(long amount, Consumer<Fragment> customer) throws Exception {
        return run(start(amount), device, customer);
    }

    /** Runs the payment screen to its end on the reader: each new screen goes to the customer, who takes the card out when asked. */
    public static CardPaymentResult run(CardPaymentActivity activity, DatecsV1Reader device, Consumer<Fragment> customer) throws Exception {
        AtomicReference<Fragment> shown = new AtomicReference<>();
        ReadersTestBed.await(() -> {
            Fragment screen = screen(activity);
            if (screen != null && shown.getAndSet(screen) != screen) {
                if (screen instanceof RemoveCardFragment) device.removeCard();
                customer.accept(screen);
            }
            return activity.isFinishing() ? true : null;
        });
        return CardPaymentActivityTest.result(activity);
    }

    /** While the payment waits for the paired reader, its screen names the reader; then the card pays. */
    @Test
    public void theScreenNamesTheReaderThePaymentWaitsFor() throws Exception {
        AtomicReference<String> reader = new AtomicReference<>();
        CardPaymentResult result = pay(2500, screen -> {
            if (screen instanceof ConnectingToReaderFragment) reader.compareAndSet(null,
                    ((TextView) screen.requireView().findViewById(R.id.payment_connecting_sub_title)).getText().toString());
        });
        assertEquals("zalsaVel 12345", reader.get());
        assertTrue(result instanceof CardPaymentResult.Completed);
    }

    /** The payment is approved with its tip, and the app then refunds it. */
    @Test
    public void cardPaymentIsApprovedAndThenRefunded() throws Exception {
        Transaction.ResultPayload payment = ((CardPaymentResult.Completed) pay(2500, screen -> { })).getPayload();
        assertEquals(2800, payment.getAmount());
        assertEquals(Long.valueOf(300), payment.getGratuityAmount());

        RefundResult refund = RefundsActivityTest.confirm(sdk, RefundsActivityTest.refundScreen(sdk, "order-2500", 2800));
        assertEquals(2800, ((RefundResult.Completed) refund).getPayload().getRefundedAmount());
    }

    /** Above the signature limit the customer signs on the screen, and the signature goes to the approved payment. */
    @Test
    public void largePaymentIsSignedOnTheScreen() throws Exception {
        CardPaymentResult result = pay(6000, screen -> {
            if (!(screen instanceof SignatureFragment)) return;
            View pad = screen.requireView().findViewById(R.id.payment_signature_view);
            long now = SystemClock.uptimeMillis();
            int[][] stroke = {{10, 10, MotionEvent.ACTION_DOWN}, {60, 40, MotionEvent.ACTION_MOVE}, {120, 80, MotionEvent.ACTION_UP}};
            for (int[] point : stroke) pad.dispatchTouchEvent(MotionEvent.obtain(now, now + point[0], point[2], point[0], point[1], 0));
            screen.requireView().findViewById(R.id.payment_signature_confirm).performClick();
        });

        assertEquals(6300, ((CardPaymentResult.Completed) result).getPayload().getAmount());
        assertTrue(sdk.backend.payments.payments.values().stream().anyMatch(p -> p.amount == 6300 && p.signed));
    }

    /**
     * Asked to sign, the customer walks away: the merchant's back press asks first, the merchant
     * confirms, the approved payment is reversed and the payment ends canceled; the reader is ready
     * for the next payment.
     */
    @Test
    public void cancelPromptAtTheSignatureReversesThePayment() throws Exception {
        CardPaymentResult result = pay(6000, screen -> {
            if (screen instanceof PaymentFailedFragment) screen.requireView().findViewById(R.id.payment_failure_dismiss).performClick();
            if (!(screen instanceof SignatureFragment)) return;
            screen.requireActivity().onBackPressed();
            ShadowLooper.idleMainLooper();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        });

        assertTrue(result instanceof CardPaymentResult.Canceled);
        // The approval is reversed at the back-end, and the reader takes the next payment.
        ReadersTestBed.await(() -> sdk.backend.payments.payments.isEmpty() ? true : null);
        assertTrue(pay(2500, screen -> { }) instanceof CardPaymentResult.Completed);
    }

    /** Above the issuer's limit the payment is declined: the failure screen says so, and its Close, tapped where it shows, ends the payment failed. */
    @Test
    @Config(qualifiers = "w1024dp-h768dp-land-mdpi")
    public void declinedPaymentEndsAsItsScreenSays() throws Exception {
        AtomicReference<String> title = new AtomicReference<>();
        CardPaymentResult result = pay(CardPaymentHandler.ISSUER_LIMIT + 100, screen -> {
            if (!(screen instanceof PaymentFailedFragment)) return;
            title.set(((TextView) screen.requireView().findViewById(R.id.payment_failure_title)).getText().toString());
            tap(screen.requireView().findViewById(R.id.payment_failure_dismiss));
        });

        assertEquals(sdk.backend.app.getString(R.string.payment_declined_title), title.get());
        assertTrue(result instanceof CardPaymentResult.Failed);
    }

    /** Waiting for the card, the merchant taps the screen's Back: the payment ends canceled, and the reader takes the next payment. */
    @Test
    @Config(qualifiers = "w1024dp-h768dp-land-mdpi")
    public void backWhileWaitingForTheCardCancelsThePayment() throws Exception {
        device.setWaitsForCard(true);
        CardPaymentResult result = pay(2500, screen -> {
            if (screen instanceof PresentCardFragment) tap(screen.requireView().findViewById(R.id.back_button));
        });

        assertTrue(result instanceof CardPaymentResult.Canceled);
        device.setWaitsForCard(false);
        assertTrue(pay(2600, screen -> { }) instanceof CardPaymentResult.Completed);
    }

    /** Touches the view's centre where it shows in its window, as a user does. */
    public static void tap(View view) {
        ShadowLooper.idleMainLooper();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        View window = view.getRootView();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A PIN card: the PIN screen shows while the customer keys the PIN in on the reader; then the payment goes on. */
    @Test
    public void pinCardShowsThePinScreenUntilThePinIsKeyedIn() throws Exception {
        device.setPinCard(true);
        AtomicBoolean pinShown = new AtomicBoolean();
        CardPaymentResult result = pay(2500, screen -> {
            if (!(screen instanceof PinFragment)) return;
            pinShown.set(true);
            device.enterPin(4);
        });

        assertTrue(pinShown.get());
        assertTrue(result instanceof CardPaymentResult.Completed);
    }

    /** The merchant offers instalments: the customer picks the largest number, and the approval is split in as many. */
    @Test
    public void instalmentsAreOfferedAndTheChosenNumberIsPaid() throws Exception {
        merchant = backend -> backend.payments.installmentOptions = new int[]{1, 3, 6};
        instalments = true;
        CardPaymentResult result = pay(2500, screen -> {
            if (!(screen instanceof InstallmentsFragment)) return;
            RecyclerView list = screen.requireView().findViewById(R.id.listInstallmentsOptions);
            list.measure(0, 0);
            list.layout(0, 0, 320, 2000);
            list.getChildAt(list.getChildCount() - 1).findViewById(R.id.content).performClick();
        });

        assertEquals(Integer.valueOf(6), ((CardPaymentResult.Completed) result).getPayload().getNrOfInstallments());
        assertTrue(sdk.backend.payments.payments.values().stream().anyMatch(p -> p.installments == 6));
    }

    /**
     * The paired reader is off: the payment waits for it, then asks to switch it on; once on, it asks
     * for the card, and the card the customer inserts pays (the payment ends within the test, so
     * that none runs on into the next one).
     */
    @Test
    public void aSwitchedOffReaderIsAskedToBeSwitchedOn() throws Exception {
        device.setSwitchedOn(false);
        device.setWaitsForCard(true);
        CardPaymentActivity activity = start(2500);
        ReadersTestBed.await(() -> screen(activity) instanceof PowerOnReaderFragment ? true : null);

        device.setSwitchedOn(true);
        // A while later (the SDK lets a dropped link rest 10 s before it opens it again).
        ShadowSystemClock.advanceBy(Duration.ofSeconds(15));
        AtomicBoolean askedForTheCard = new AtomicBoolean();
        CardPaymentResult result = run(activity, device, screen -> {
            if (!(screen instanceof PresentCardFragment)) return;
            askedForTheCard.set(true);
            try {
                // once the reader's transaction waits for it
                ReadersTestBed.await(() -> device.presentCard(false) ? true : null);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        assertTrue(askedForTheCard.get());
        assertTrue(result instanceof CardPaymentResult.Completed);
    }
}
