package com.zalsavel.payments.android.readers.vendors.miura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalsavel.android.commons.thread.EventsLoop;
import com.zalsavel.android.commons.util.Platform;
import com.zalsavel.payments.android.analytics.Analytics;
import com.zalsavel.payments.android.core.LocationInfoController;
import com.zalsavel.payments.android.payment.GratuityInfo;
import com.zalsavel.payments.android.payment.PaymentInfo;
import com.zalsavel.payments.android.payment.PurchaseInfo;
import com.zalsavel.payments.android.payment.TransactionInfoKt;
import com.zalsavel.payments.android.payment.TransactionReaderCommands;
import com.zalsavel.payments.android.payment.TransactionReaderStates;
import com.zalsavel.payments.android.payment.TransactionReference;
import com.zalsavel.payments.android.payment.TransactionsManager;
import com.zalsavel.payments.android.readers.ReadersTestBed;
import com.zalsavel.payments.android.readers.configuration.ReaderConfiguratorImpl;
import com.zalsavel.payments.android.readers.core.ReaderModel;
import com.zalsavel.payments.android.readers.core.ReaderState;
import com.zalsavel.payments.android.readers.core.ReaderStateManager;
import com.zalsavel.payments.android.readers.core.Translations;
import com.zalsavel.payments.android.readers.manager.ManagerReaderCommand;
import com.zalsavel.payments.android.readers.manager.ReadersManagerKt;
import com.zalsavel.payments.android.readers.storage.Storage;

import java.util.Arrays;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cardreaders.MiuraCardReader;
import com.zalsavel.payments.android.readers.vendors.miura.keyinject.MiuraKeyInjector;
import paymentsserver.CardPaymentHandler;
import paymentsserver.ReadersHandler;

@RunWith(RobolectricTestRunner.class)
public class MiuraReaderPaymentTest {
    private ReadersTestBed bed;

    @After
    public void tearDown() {
        bed.close();
    }

    @Test
    public void aChipPaymentGoesOnlineAndIsApproved() throws Exception {
        bed = new ReadersTestBed();
        CardPaymentHandler payments = CardPaymentHandler.add(bed.server);
        // Back-end commands in the Miura form: [01 00 length:2][APDU][checksum].
        bed.readers.setCommands(Arrays.asList("01000005D0FE000000"));
        Map<String, List<String>> blocks = new LinkedHashMap<>();
        blocks.put("INSERT_OR_SWIPE_CARD", Arrays.asList("01000005D060010000"));
        blocks.put("START_EMV_TRANSACTION", Arrays.asList("01000005DED1000000"));
        blocks.put("START_CONTACTLESS_TRANSACTION", Arrays.asList("01000005DEC1000000"));
        bed.readers.setNamedBlocks(blocks);
        MiuraCardReader device = new MiuraCardReader("00:11:22:33:44:99", "M10-0099");
        device.setKeyStatus(0x04);
        MiuraReader reader = MiuraReader.Companion.invoke(device, "Miura 0099");
        ReadersTestBed.States states = new ReadersTestBed.States();
        reader.getState().addObserver(states.seen::add);
        Translations translations = Translations.Companion.create(bed.app, bed.auth.getUserConfigState());
        LocationInfoController location = LocationInfoController.Companion.invoke(bed.app);
        EventsLoop readers = ReadersManagerKt.getReaders(EventsLoop.Companion);
        new ReaderConfiguratorImpl(Storage.Companion.create(bed.app, "device-1").getConfiguration(), bed.network, bed.appInfo,
                (Platform) Platform.Companion, location, bed.auth.getUserConfigState(), translations, readers).register("r", ReaderModel.MiuraContactless, reader);
        MiuraKeyInjector.Companion.invoke(bed.network, bed.appInfo, (Platform) Platform.Companion, translations, location,
                bed.auth.getAuthState()).register("r", ReaderModel.MiuraContactless, reader);
        Analytics analytics = new Analytics.Builder(bed.app).interval(1L, TimeUnit.HOURS).build();
        for (ReaderStateManager manager : TransactionsManager.Companion.create(bed.app, bed.network, bed.appInfo, location, bed.auth,
                analytics, translations, null, null).getStateManagers()) {
            manager.register("r", ReaderModel.MiuraContactless, reader);
        }

        reader.command(ManagerReaderCommand.Connect.INSTANCE);
        states.await(s -> s instanceof MiuraReader.State.Unknown);
        reader.command(ManagerReaderCommand.GetInfo.INSTANCE);
        states.await(s -> s instanceof ReaderState.Configured);
        reader.command(new ManagerReaderCommand.SetReadyState("Ready"));
        states.await(s -> s instanceof ReaderState.Ready);
        PurchaseInfo purchase = PurchaseInfo.Companion.create(UUID.randomUUID(), 2500, new TransactionReference.Builder("order-7").build(),
                GratuityInfo.NotRequested.INSTANCE, false, false, false);
        reader.command(new TransactionReaderCommands.Start(TransactionInfoKt.toTransactionInfo(purchase, new PaymentInfo(Currency.getInstance("EUR")))));
        states.await(s -> s instanceof TransactionReaderStates.Approved);

        assertEquals(2500, payments.payments.values().iterator().next().amount);
        // The issuer's answer (SELECT, 00 A4) ran on the reader.
        assertTrue(device.received.stream().anyMatch(apdu -> apdu[0] == 0 && (apdu[1] & 0xff) == 0xA4));
    }
}
