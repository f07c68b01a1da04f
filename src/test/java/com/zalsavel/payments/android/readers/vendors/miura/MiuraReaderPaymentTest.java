package com.zalsavel.payments.android.readers.vendors.miura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalsavel.payments.android.payment.TransactionReaderStates;
import com.zalsavel.payments.android.readers.ReadersTestBed;
import com.zalsavel.payments.android.readers.core.ReaderModel;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cardreaders.MiuraCardReader;
import paymentsserver.CardPaymentHandler;
import paymentsserver.ReadersHandler;

@RunWith(RobolectricTestRunner.class)
public class MiuraReaderPaymentTest {
    private ReadersTestBed bed;
    private CardPaymentHandler payments;
    private final MiuraCardReader device = new MiuraCardReader("00:11:22:33:44:99", "M10-0099");
    private final ReadersTestBed.States states = new ReadersTestBed.States();

    @After
    public void tearDown() {
        bed.close();
    }

    /** The Miura reader, joined to a payment's state managers. */
    private MiuraReader reader() throws Exception {
        bed = new ReadersTestBed();
        // The payment handler is mounted on this bed's server, and its payments map is what the
        // tests check.
        payments = CardPaymentHandler.add(bed.server);
        // Back-end commands in the Miura form: [01 00 length:2][APDU][checksum].
        bed.readers.setCommands(Arrays.asList("01000005D0FE000000"));
        Map<String, List<String>> blocks = new LinkedHashMap<>();
        blocks.put("INSERT_OR_SWIPE_CARD", Arrays.asList("01000005D060010000"));
        blocks.put("START_EMV_TRANSACTION", Arrays.asList("01000005DED1000000"));
        blocks.put("START_CONTACTLESS_TRANSACTION", Arrays.asList("01000005DEC1000000"));
        bed.readers.setNamedBlocks(blocks);
        device.setKeyStatus(0x04);
        MiuraReader reader = MiuraReader.Companion.invoke(device, "Miura 0099");
        reader.getState().addObserver(states.seen::add);
        // The observer is added before joining, so states reached during the payment are recorded.
        bed.joinPayment("r", ReaderModel.MiuraContactless, reader);
        return reader;
    }

    @Test
    public void aChipPaymentGoesOnlineAndIsApproved() throws Exception {
        ReadersTestBed.pay(reader(), states, MiuraReader.State.Unknown.class);

        // The approved payment is recorded by the handler at 2500.
        assertEquals(2500, payments.payments.values().iterator().next().amount);
        // The issuer's answer (SELECT, 00 A4) ran on the reader.
        assertTrue(device.received.stream().anyMatch(apdu -> apdu[0] == 0 && (apdu[1] & 0xff) == 0xA4));
    }

    /** Above the issuer's limit the back-end declines: the reader's state tells the payment it was declined. */
    @Test
    public void aPaymentAboveTheIssuersLimitIsDeclined() throws Exception {
        // The amount is one above ISSUER_LIMIT, and pay is told to expect Declined as the
        // payment's state.
        ReadersTestBed.pay(reader(), states, MiuraReader.State.Unknown.class, CardPaymentHandler.ISSUER_LIMIT + 1, TransactionReaderStates.Declined.class);

        // A declined payment leaves the handler's map empty.
        assertTrue(payments.payments.isEmpty());
    }
}
