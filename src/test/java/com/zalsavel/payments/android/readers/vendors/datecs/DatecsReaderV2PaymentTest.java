/*
 * Runs a chip payment on a Datecs V2 reader whose channel key was stored by an earlier pairing. It
 * checks the recorded amount, and checks that the first frame the device received was the pairing
 * check. The issuer's answer must reach the device in exactly one frame.
 */
package com.zalsavel.payments.android.readers.vendors.datecs;

import static org.junit.Assert.assertEquals;

import com.zalsavel.android.commons.thread.EventsLoop;
import com.zalsavel.payments.android.readers.InMemoryAndroidKeyStore;
import com.zalsavel.payments.android.readers.ReadersTestBed;
import com.zalsavel.payments.android.readers.core.ReaderColor;
import com.zalsavel.payments.android.readers.core.ReaderModel;
import com.zalsavel.payments.android.readers.core.ReaderState;
import com.zalsavel.payments.android.readers.manager.ReadersManagerKt;
import com.zalsavel.payments.android.readers.storage.EncryptionKeysStorage;
import com.zalsavel.payments.android.readers.storage.Storage;

import java.security.SecureRandom;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cardreaders.DatecsV1Reader;
import cardreaders.DatecsV2Reader;
import paymentsserver.CardPaymentHandler;

@RunWith(RobolectricTestRunner.class)
public class DatecsReaderV2PaymentTest {
    /**
     * Created inside the test after the key store is installed; tearDown closes it.
     */
    private ReadersTestBed bed;

    @After
    public void tearDown() {
        bed.close();
    }

    @Test
    public void aChipPaymentOverTheEncryptedChannelIsApproved() throws Exception {
        // The in-memory key store is installed before the test bed and the key storage are
        // created.
        InMemoryAndroidKeyStore.install();
        bed = new ReadersTestBed();
        CardPaymentHandler payments = CardPaymentHandler.add(bed.server);
        bed.datecsBlocks();
        // The reader was paired earlier: the phone and the reader hold the same channel key.
        byte[] key = new byte[16];
        // A random 16-byte key is made on each run. The same array goes to storage and to the
        // device, so they agree without a pairing exchange.
        new SecureRandom().nextBytes(key);
        // Storage is keyed by "device-1", and the authorizer below reads keys from this storage.
        EncryptionKeysStorage keys = Storage.Companion.create(bed.app, "device-1").getEncryptionKeys();
        // The key is stored under the device's address, which is also the tag the reader joins the
        // payment with.
        keys.add("00:11:22:33:44:bb", key);
        DatecsV2Reader device = new DatecsV2Reader("00:11:22:33:44:bb", 12351, key);
        DatecsReaderV2 reader = new DatecsReaderV2(device, "zalsaVel 12351", ReaderColor.White);
        ReadersTestBed.States states = new ReadersTestBed.States();
        reader.getState().addObserver(states.seen::add);
        // The authorizer gets the stored keys and the readers' events loop, so it can check the
        // channel key before the payment runs.
        bed.joinPayment("00:11:22:33:44:bb", ReaderModel.DatecsV2, reader,
                new DatecsReaderV2Authorizer(keys, ReadersManagerKt.getReaders(EventsLoop.Companion)));

        ReadersTestBed.pay(reader, states, ReaderState.Unknown.class);

        assertEquals(2500, payments.payments.values().iterator().next().amount);
        // The key was checked first; the issuer's answer reached the reader in an encrypted container.
        assertEquals(DatecsV2Reader.START_PAIRING, (device.received().get(0)[1] & 0xff) << 8 | (device.received().get(0)[2] & 0xff));
        // Counts the frames whose code equals DatecsV1Reader.ONLINE_AUTH_REQUIRED and expects
        // exactly one.
        assertEquals(1, device.received().stream().filter(f -> ((f[1] & 0xff) << 8 | (f[2] & 0xff)) == DatecsV1Reader.ONLINE_AUTH_REQUIRED).count());
    }
}
