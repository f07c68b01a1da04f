package com.zalsavel.payments.android.readers.vendors.datecs;

import static org.junit.Assert.assertEquals;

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
import com.zalsavel.payments.android.readers.vendors.datecs.update.DatecsUpdateDescriptorsFetcherImpl;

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

import cardreaders.DatecsV1Reader;
import paymentsserver.CardPaymentHandler;
import paymentsserver.ReadersHandler;

@RunWith(RobolectricTestRunner.class)
public class DatecsReaderV1PaymentTest {
    private ReadersTestBed bed;

    @After
    public void tearDown() {
        bed.close();
    }

    @Test
    public void aChipPaymentGoesOnlineAndIsApproved() throws Exception {
        bed = new ReadersTestBed();
        CardPaymentHandler payments = CardPaymentHandler.add(bed.server);
        Map<String, List<String>> blocks = new LinkedHashMap<>();
        for (String name : Arrays.asList("CONFIGURATION", "SOFTWARE_UPDATE", "RESET_DEVICE", "DESCRIPTORS_RESPONSE")) {
            blocks.put(name, Arrays.asList(ReadersHandler.crone(0x0602, new byte[]{9})));
        }
        blocks.put("INIT_TRANSACTION", Arrays.asList(ReadersHandler.crone(DatecsV1Reader.INIT_TRANSACTION, new byte[0])));
        bed.readers.setNamedBlocks(blocks);
        DatecsV1Reader device = new DatecsV1Reader("00:11:22:33:44:88", 12348);
        DatecsReaderV1 reader = new DatecsReaderV1(device, "zalsaVel 12348");
        ReadersTestBed.States states = new ReadersTestBed.States();
        reader.getState().addObserver(states.seen::add);
        Translations translations = Translations.Companion.create(bed.app, bed.auth.getUserConfigState());
        LocationInfoController location = LocationInfoController.Companion.invoke(bed.app);
        EventsLoop readers = ReadersManagerKt.getReaders(EventsLoop.Companion);
        new ReaderConfiguratorImpl(Storage.Companion.create(bed.app, "device-1").getConfiguration(), bed.network, bed.appInfo,
                (Platform) Platform.Companion, location, bed.auth.getUserConfigState(), translations, readers).register("r", ReaderModel.DatecsV1, reader);
        new DatecsUpdateDescriptorsFetcherImpl(bed.network, translations, readers).register("r", ReaderModel.DatecsV1, reader);
        Analytics analytics = new Analytics.Builder(bed.app).interval(1L, TimeUnit.HOURS).build();
        for (ReaderStateManager manager : TransactionsManager.Companion.create(bed.app, bed.network, bed.appInfo, location, bed.auth,
                analytics, translations, null, null).getStateManagers()) {
            manager.register("r", ReaderModel.DatecsV1, reader);
        }

        reader.command(ManagerReaderCommand.Connect.INSTANCE);
        states.await(s -> s instanceof ReaderState.Unknown);
        reader.command(ManagerReaderCommand.GetInfo.INSTANCE);
        states.await(s -> s instanceof ReaderState.Configured);
        reader.command(new ManagerReaderCommand.SetReadyState("Ready"));
        states.await(s -> s instanceof ReaderState.Ready);
        PurchaseInfo purchase = PurchaseInfo.Companion.create(UUID.randomUUID(), 2500, new TransactionReference.Builder("order-7").build(),
                GratuityInfo.NotRequested.INSTANCE, false, false, false);
        reader.command(new TransactionReaderCommands.Start(TransactionInfoKt.toTransactionInfo(purchase, new PaymentInfo(Currency.getInstance("EUR")))));
        states.await(s -> s instanceof TransactionReaderStates.Approved);

        assertEquals(2500, payments.payments.values().iterator().next().amount);
        // The issuer's answer reached the reader as a Crone frame.
        assertEquals(1, device.received().stream().filter(f -> ((f[1] & 0xff) << 8 | (f[2] & 0xff)) == DatecsV1Reader.ONLINE_AUTH_REQUIRED).count());
    }
}
