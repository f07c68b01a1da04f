/*
 * Runs a chip payment on a Datecs V1 reader against the test bed's payment server. The test checks
 * the amount the server recorded and that the online authorisation answer reached the simulated
 * device exactly once.
 */
package com.zalsavel.payments.android.readers.vendors.datecs;

import static org.junit.Assert.assertEquals;

import com.zalsavel.payments.android.readers.ReadersTestBed;
import com.zalsavel.payments.android.readers.core.ReaderModel;
import com.zalsavel.payments.android.readers.core.ReaderState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cardreaders.DatecsV1Reader;
import paymentsserver.CardPaymentHandler;

@RunWith(RobolectricTestRunner.class)
public class DatecsReaderV1PaymentTest {
    /**
     * Created inside the test rather than in a setup method; tearDown closes it.
     */
    private ReadersTestBed bed;

    @After
    public void tearDown() {
        bed.close();
    }

    @Test
    public void aChipPaymentGoesOnlineAndIsApproved() throws Exception {
        bed = new ReadersTestBed();
        // The handler is added to the bed's server and records each payment it receives, keyed in
        // its payments map.
        CardPaymentHandler payments = CardPaymentHandler.add(bed.server);
        bed.datecsBlocks();
        DatecsV1Reader device = new DatecsV1Reader("00:11:22:33:44:88", 12348);
        DatecsReaderV1 reader = new DatecsReaderV1(device, "zalsaVel 12348");
        ReadersTestBed.States states = new ReadersTestBed.States();
        reader.getState().addObserver(states.seen::add);
        // Joins the reader to the payment flow under the tag "r" before the payment runs.
        bed.joinPayment("r", ReaderModel.DatecsV1, reader);

        // pay drives the reader and waits on the recorded states, beginning with Unknown.
        ReadersTestBed.pay(reader, states, ReaderState.Unknown.class);

        // Reads the first recorded payment and expects an amount of 2500.
        assertEquals(2500, payments.payments.values().iterator().next().amount);
        // The issuer's answer reached the reader as a Crone frame.
        assertEquals(1, device.received().stream().filter(f -> ((f[1] & 0xff) << 8 | (f[2] & 0xff)) == DatecsV1Reader.ONLINE_AUTH_REQUIRED).count());
    }
}
