/*
 * Checks that a Datecs V1 reader registered with the reader configurator reaches the configured
 * and ready states by talking to the test bed's back end, and that a failed configuration is
 * retried. Every test builds a reader over a simulated device and records each state it reports.
 * It then drives the reader with Connect and GetInfo commands and waits on that recorded history.
 * The back-end requests the test bed captured are inspected afterwards. Two tests make the first
 * back-end request fail, then let a ReaderConfiguratorStarter retry, either when wifi returns or
 * when its timer fires.
 */
package com.zalsavel.payments.android.readers.configuration;

import static org.junit.Assert.assertEquals;

import com.zalsavel.android.commons.thread.EventsLoop;
import com.zalsavel.android.commons.util.Platform;
import com.zalsavel.payments.android.core.LocationInfoController;
import com.zalsavel.payments.android.readers.ReadersTestBed;
import com.zalsavel.payments.android.readers.core.ReaderModel;
import com.zalsavel.payments.android.readers.core.ReaderState;
import com.zalsavel.payments.android.readers.core.Translations;
import com.zalsavel.payments.android.readers.manager.ManagerReaderCommand;
import com.zalsavel.payments.android.readers.manager.ReadersManagerKt;
import com.zalsavel.payments.android.readers.storage.Storage;
import com.zalsavel.payments.android.readers.vendors.datecs.DatecsReaderV1;

import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import cardreaders.DatecsV1Reader;
import paymentsserver.ReadersHandler;
import com.zalsavel.payments.android.readers.vendors.datecs.update.DatecsUpdateDescriptorsFetcherImpl;

/**
 * Robolectric supplies the Android framework classes, so the reader and storage code run on the
 * JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderConfiguratorTest {
    /**
     * Built fresh in setUp and closed in tearDown, so no server, storage or recorded request
     * outlives a test.
     */
    private ReadersTestBed bed;

    @Before
    public void setUp() throws Exception {
        // Sends the library log to standard output with stack traces, so a failing run shows what
        // the reader and configurator did.
        com.zalsavel.android.commons.util.Log.Companion.setStrategy((priority, tag, message, throwable) -> {
            System.out.println("LOG " + tag + " " + message);
            if (throwable != null) throwable.printStackTrace(System.out);
        });
        bed = new ReadersTestBed();
        // LinkedHashMap keeps the block names in the order they are listed.
        Map<String, List<String>> blocks = new LinkedHashMap<>();
        // Each named block gets the same one-frame answer built by ReadersHandler.crone. The tests
        // below check the requests sent, not how these answers are read.
        for (String name : Arrays.asList("CONFIGURATION", "SOFTWARE_UPDATE", "RESET_DEVICE", "DESCRIPTORS_RESPONSE", "INIT_TRANSACTION")) {
            blocks.put(name, Arrays.asList(ReadersHandler.crone(0x0602, new byte[]{9})));
        }
        bed.readers.setNamedBlocks(blocks);
    }

    @After
    public void tearDown() {
        bed.close();
    }

    /**
     * Builds a new ReaderConfiguratorImpl on each call. Its storage is keyed by "device-1", and
     * its network, app info and user config come from this test's bed, so it sees the bed's
     * server.
     */
    private ReaderConfigurator configurator() {
        return new ReaderConfiguratorImpl(Storage.Companion.create(bed.app, "device-1").getConfiguration(), bed.network,
                bed.appInfo, Platform.Companion, LocationInfoController.Companion.invoke(bed.app),
                bed.auth.getUserConfigState(), Translations.Companion.create(bed.app, bed.auth.getUserConfigState()),
                ReadersManagerKt.getReaders(EventsLoop.Companion));
    }

    @Test
    public void readerIsConfiguredFromTheBackEndAndBecomesReady() throws Exception {
        // The number 12345 becomes the reader serial: zero-padded to ten digits it is the
        // "0000012345" checked below.
        DatecsV1Reader device = new DatecsV1Reader("00:11:22:33:44:55", 12345);
        DatecsReaderV1 reader = new DatecsReaderV1(device, "zalsaVel 12345");
        ReadersTestBed.States states = new ReadersTestBed.States();
        // The observer keeps every state in order, so each await can match a state that was
        // reported before the await started.
        reader.getState().addObserver(states.seen::add);
        // The configurator and the descriptors fetcher are registered under the same id and with
        // the same reader instance.
        configurator().register("reader-1", ReaderModel.DatecsV1, reader);
        new DatecsUpdateDescriptorsFetcherImpl(bed.network, Translations.Companion.create(bed.app, bed.auth.getUserConfigState()),
                ReadersManagerKt.getReaders(EventsLoop.Companion)).register("reader-1", ReaderModel.DatecsV1, reader);

        // The commands are sent in this order, and each one waits for the state it leads to:
        // Connect gives Unknown, GetInfo leads through configuration to Configured, and
        // SetReadyState gives Ready.
        reader.command(ManagerReaderCommand.Connect.INSTANCE);
        states.await(s -> s instanceof ReaderState.Unknown);
        reader.command(ManagerReaderCommand.GetInfo.INSTANCE);
        states.await(s -> s instanceof ReaderState.Configured);
        reader.command(new ManagerReaderCommand.SetReadyState("Ready"));
        states.await(s -> s instanceof ReaderState.Ready);

        // The requests are in the order the server got them. The first carries the reader's
        // protocol state and padded serial; the second carries exactly one response payload.
        List<JSONObject> requests = bed.readers.requests();
        assertEquals("READY_TO_ISSUE_COMMAND", requests.get(0).getString("EMV_PROTOCOL_STATE"));
        assertEquals("0000012345", requests.get(0).getString("READER_SERIAL_NUMBER"));
        assertEquals(1, requests.get(1).getJSONArray("RESPONSE_PAYLOADS").length());
    }

    @Test
    public void failedConfigurationIsRetriedWhenTheNetworkComesBack() throws Exception {
        // Only the next back-end request fails, so the first configuration attempt fails and any
        // later one succeeds.
        bed.readers.failNext(1);
        DatecsV1Reader device = new DatecsV1Reader("00:11:22:33:44:66", 12346);
        DatecsReaderV1 reader = new DatecsReaderV1(device, "zalsaVel 12346");
        ReadersTestBed.States states = new ReadersTestBed.States();
        reader.getState().addObserver(states.seen::add);
        configurator().register("reader-2", ReaderModel.DatecsV1, reader);
        new DatecsUpdateDescriptorsFetcherImpl(bed.network, Translations.Companion.create(bed.app, bed.auth.getUserConfigState()),
                ReadersManagerKt.getReaders(EventsLoop.Companion)).register("reader-2", ReaderModel.DatecsV1, reader);
        // The starter watches the bed's network and uses the real events loop, so network changes
        // can start a new configuration attempt.
        new ReaderConfiguratorStarter(bed.network, ReadersManagerKt.getReaders(EventsLoop.Companion))
                .register("reader-2", ReaderModel.DatecsV1, reader);

        reader.command(ManagerReaderCommand.Connect.INSTANCE);
        states.await(s -> s instanceof ReaderState.Unknown);
        reader.command(ManagerReaderCommand.GetInfo.INSTANCE);
        // The failure surfaces as a reader state, ReaderConfigurator.State.Failed, carrying the
        // error that is checked next.
        ReaderState failed = states.await(s -> s instanceof ReaderConfigurator.State.Failed);
        assertEquals(ReaderConfigurator.Error.BackendError, ((ReaderConfigurator.State.Failed) failed).getError());

        // Making wifi available is what lets the starter retry; nothing else in this test triggers
        // a second attempt.
        bed.wifiAvailable();
        states.await(s -> s instanceof ReaderState.Configured);
        // NotConfigured is recorded twice, once for the failed attempt and once for the retry that
        // succeeded.
        assertEquals(2, states.seen.stream().filter(s -> s instanceof ReaderState.NotConfigured).count());
    }

    @Test
    public void theRetryTimerStopsOnceItsRetryHasStarted() throws Exception {
        bed.readers.failNext(1);
        DatecsV1Reader device = new DatecsV1Reader("00:11:22:33:44:77", 12347);
        DatecsReaderV1 reader = new DatecsReaderV1(device, "zalsaVel 12347");
        ReadersTestBed.States states = new ReadersTestBed.States();
        reader.getState().addObserver(states.seen::add);
        configurator().register("reader-3", ReaderModel.DatecsV1, reader);
        new DatecsUpdateDescriptorsFetcherImpl(bed.network, Translations.Companion.create(bed.app, bed.auth.getUserConfigState()),
                ReadersManagerKt.getReaders(EventsLoop.Companion)).register("reader-3", ReaderModel.DatecsV1, reader);
        // CountingLoop counts the timers scheduled on it, which shows how many retry timers the
        // starter set.
        ReadersTestBed.CountingLoop loop = new ReadersTestBed.CountingLoop();
        new ReaderConfiguratorStarter(bed.network, loop).register("reader-3", ReaderModel.DatecsV1, reader);

        reader.command(ManagerReaderCommand.Connect.INSTANCE);
        states.await(s -> s instanceof ReaderState.Unknown);
        reader.command(ManagerReaderCommand.GetInfo.INSTANCE);
        states.await(s -> s instanceof ReaderConfigurator.State.Failed);
        // Waits for the starter to schedule its first timer after the failure, so the clock is not
        // advanced before a timer exists.
        ReadersTestBed.await(() -> loop.timers.get() > 0 ? Boolean.TRUE : null);
        // The timer's retry, 30 s later, configures the reader; 30 s more go by.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        states.await(s -> s instanceof ReaderState.Configured);
        // A further 30 s would fire a timer if one were still scheduled. The short real sleep
        // leaves background threads time to schedule one before the count is read.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        Thread.sleep(500);
        // The retry timer and its rescheduling, which the retry cancelled: no more.
        assertEquals(2, loop.timers.get());
    }
}
