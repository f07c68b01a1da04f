package com.zalsavel.payments.android.ui.payment;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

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

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cardreaders.DatecsV1Reader;
import paymentsserver.ReadersHandler;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowReaderDevice.class)
public class CardPaymentAndRefundTest {
    private SdkBackend sdk;

    @After
    public void tearDown() {
        sdk.stop();
    }

    /**
     * The app takes a payment with tipping on the reader the merchant paired: the customer keys in a
     * tip and inserts a chip card, the back-end approves, the card is removed; then the app refunds it.
     */
    @Test
    public void cardPaymentIsApprovedAndThenRefunded() throws Exception {
        Map<String, List<String>> blocks = new LinkedHashMap<>();
        for (String name : new String[]{"CONFIGURATION", "SOFTWARE_UPDATE", "RESET_DEVICE", "DESCRIPTORS_RESPONSE"}) {
            blocks.put(name, List.of(ReadersHandler.crone(0x0602, new byte[]{9})));
        }
        blocks.put("INIT_TRANSACTION", List.of(ReadersHandler.crone(DatecsV1Reader.INIT_TRANSACTION, new byte[0])));
        blocks.put("CAPTURE_GRATUITY", List.of(ReadersHandler.crone(DatecsV1Reader.CAPTURE_GRATUITY, new byte[0])));
        DatecsV1Reader device = new DatecsV1Reader("00:11:22:33:44:55", 12345);
        device.setTip(300);
        sdk = new SdkBackend(device, new CardReaderInfo(ReaderModel.DatecsV1, "zalsaVel 12345", ReaderColor.White, "0000012345",
                new ReaderCapabilities(true, true, false, false), new ReaderSoftwareInfo(1010, "1.0.1.0", "1.0", null)), blocks);

        Intent intent = new CardPaymentActivity.IntentBuilder(sdk.backend.app).amount(2500)
                .reference(new TransactionReference.Builder("order-e2e").build()).enableTipping(true).enableLogin(true).enableInstalments(false).build();
        CardPaymentActivity activity = Robolectric.buildActivity(CardPaymentActivity.class, intent).setup().get();
        AtomicBoolean removed = new AtomicBoolean();
        // The tip and the card come from the reader; the customer takes the card out when asked.
        ReadersTestBed.await(() -> {
            if (activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof RemoveCardFragment && !removed.getAndSet(true)) {
                device.removeCard();
            }
            return activity.isFinishing() ? true : null;
        });
        CardPaymentResult result = CardPaymentActivityTest.result(activity);
        Transaction.ResultPayload payment = ((CardPaymentResult.Completed) result).getPayload();
        assertEquals(2800, payment.getAmount());
        assertEquals(Long.valueOf(300), payment.getGratuityAmount());

        RefundResult refund = RefundsActivityTest.confirm(sdk, RefundsActivityTest.refundScreen(sdk, "order-e2e", 2800));
        assertEquals(2800, ((RefundResult.Completed) refund).getPayload().getRefundedAmount());
    }
}
