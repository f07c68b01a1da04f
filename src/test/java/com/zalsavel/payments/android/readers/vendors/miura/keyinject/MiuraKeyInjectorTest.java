/*
 * Checks that a Miura reader without a key gets the back-end's key commands on GetInfo and then
 * reports NotConfigured. It also checks that a failed injection's retry timer stops rescheduling
 * once its retry has run. Each test builds its own bed, sets the commands the back-end returns and
 * registers the key injector on the reader. It then sends Connect and then GetInfo, awaiting the
 * states an observer records. The second test also registers the injector starter on a loop that
 * counts scheduled timers, and moves the Robolectric clock by hand to fire them.
 */
package com.zalsavel.payments.android.readers.vendors.miura.keyinject;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.zalsavel.android.commons.util.Platform;
import com.zalsavel.payments.android.core.LocationInfoController;
import com.zalsavel.payments.android.readers.ReadersTestBed;
import com.zalsavel.payments.android.readers.core.ReaderModel;
import com.zalsavel.payments.android.readers.core.ReaderState;
import com.zalsavel.payments.android.readers.core.Translations;
import com.zalsavel.payments.android.readers.manager.ManagerReaderCommand;
import com.zalsavel.payments.android.readers.vendors.miura.MiuraReader;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import cardreaders.MiuraCardReader;

@RunWith(RobolectricTestRunner.class)
public class MiuraKeyInjectorTest {
    private ReadersTestBed bed;

    @After
    public void tearDown() {
        bed.close();
    }

    @Test
    public void aReaderWithoutKeyGetsTheBackEndsKeyCommandsAndGoesOnToConfiguration() throws Exception {
        bed = new ReadersTestBed();
        // The back-end's key command: [01 00 length:2][APDU][checksum], as the reader's answers travel.
        bed.readers.setCommands(Collections.singletonList("01000007D0FE000002AABB00"));
        MiuraCardReader device = new MiuraCardReader("00:11:22:33:44:77", "M10-0042");
        MiuraReader reader = MiuraReader.Companion.invoke(device, "Miura 0042");
        ReadersTestBed.States states = new ReadersTestBed.States();
        reader.getState().addObserver(states.seen::add);
        MiuraKeyInjector.Companion.invoke(bed.network, bed.appInfo, Platform.Companion,
                Translations.Companion.create(bed.app, bed.auth.getUserConfigState()), LocationInfoController.Companion.invoke(bed.app),
                bed.auth.getAuthState()).register("miura-1", ReaderModel.MiuraContactless, reader);

        reader.command(ManagerReaderCommand.Connect.INSTANCE);
        states.await(s -> s instanceof MiuraReader.State.Unknown);
        reader.command(ManagerReaderCommand.GetInfo.INSTANCE);
        states.await(s -> s instanceof ReaderState.NotConfigured);

        List<JSONObject> requests = bed.readers.requests();
        assertEquals("READY_TO_ISSUE_COMMAND", requests.get(0).getString("EMV_PROTOCOL_STATE"));
        assertEquals("M10-0042", requests.get(0).getString("READER_SERIAL_NUMBER"));
        // The second request is the injection conversation, which carries the reader's answers.
        assertEquals("inject", requests.get(1).getString("CONVERSATION_CONTEXT"));
        // The reader ran the command's APDU and its answer (90 00) went back in the back-end's framing.
        assertArrayEquals(new byte[]{(byte) 0xD0, (byte) 0xFE, 0, 0, 2, (byte) 0xAA, (byte) 0xBB}, device.received.get(device.received.size() - 1));
        // Upper-cased so the check does not depend on the case of the hex digits.
        assertEquals("01000002900090", requests.get(1).getJSONArray("RESPONSE_PAYLOADS").getString(0).toUpperCase());
    }

    @Test
    public void theRetryTimerStopsOnceItsRetryHasStarted() throws Exception {
        bed = new ReadersTestBed();
        // A batch without commands fails the injection (BackendError).
        bed.readers.setCommands(Collections.emptyList());
        MiuraCardReader device = new MiuraCardReader("00:11:22:33:44:78", "M10-0043");
        MiuraReader reader = MiuraReader.Companion.invoke(device, "Miura 0043");
        ReadersTestBed.States states = new ReadersTestBed.States();
        reader.getState().addObserver(states.seen::add);
        MiuraKeyInjector.Companion.invoke(bed.network, bed.appInfo, Platform.Companion,
                Translations.Companion.create(bed.app, bed.auth.getUserConfigState()), LocationInfoController.Companion.invoke(bed.app),
                bed.auth.getAuthState()).register("miura-2", ReaderModel.MiuraContactless, reader);
        ReadersTestBed.CountingLoop loop = new ReadersTestBed.CountingLoop();
        // Only the starter gets the counting loop, so loop.timers counts just the timers it
        // schedules.
        new MiuraKeyInjectorStarter(bed.network, loop).register("miura-2", ReaderModel.MiuraContactless, reader);

        reader.command(ManagerReaderCommand.Connect.INSTANCE);
        states.await(s -> s instanceof MiuraReader.State.Unknown);
        reader.command(ManagerReaderCommand.GetInfo.INSTANCE);
        states.await(s -> s instanceof MiuraKeyInjector.State.InjectionFailed);
        // Polls until the starter has scheduled its first timer; returning null keeps the await
        // waiting.
        ReadersTestBed.await(() -> loop.timers.get() > 0 ? Boolean.TRUE : null);
        // The timer's retry, 30 s later, injects the key; 30 s more go by.
        bed.readers.setCommands(Collections.singletonList("01000007D0FE000002AABB00"));
        // Moving the shadow clock fires due timers, and the commands were set first so that the
        // retry finds one.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        states.await(s -> s instanceof ReaderState.NotConfigured);
        // A second 30 s would fire a rescheduled timer if one were still live; the 500 ms sleep
        // gives that timer's thread time to schedule again before the count is checked.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        Thread.sleep(500);
        // The retry timer and its rescheduling, which the retry cancelled: no more.
        assertEquals(2, loop.timers.get());
    }
}
