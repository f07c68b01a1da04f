/*
 * Checks a Datecs V1 reader over a simulated device. It connects, requests the reader info and
 * compares that info with what the device reports. A separate test decodes a scanned-barcode frame
 * built with DatecsV1Reader.frame.
 */
package com.zalsavel.payments.android.readers.vendors.datecs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zalsavel.payments.android.readers.core.ReaderState;
import com.zalsavel.payments.android.readers.manager.ManagerReaderCommand;
import com.zalsavel.payments.android.readers.vendors.datecs.crone.CroneCommand;
import com.zalsavel.payments.android.readers.vendors.datecs.crone.Known_commandsKt;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cardreaders.DatecsV1Reader;

@RunWith(RobolectricTestRunner.class)
public class DatecsReaderV1Test {
    /**
     * Every state the reader reports, in order. The copy-on-write list lets await iterate it while
     * observers append.
     */
    private final List<ReaderState> states = new CopyOnWriteArrayList<>();

    /**
     * Tries up to 250 rounds, about 5 s of sleep in total. Each round first runs the tasks queued
     * on Robolectric's main looper, then searches the whole history, so a state reported earlier
     * still matches.
     */
    private ReaderState await(Predicate<ReaderState> wanted) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (ReaderState state : states) if (wanted.test(state)) return state;
            Thread.sleep(20);
        }
        // Names the states that were seen, to show where the reader stopped.
        throw new AssertionError("Reader never reached the state; states: " + states);
    }

    @Test
    public void connectsAndReadsTheReaderInfo() throws InterruptedException {
        DatecsV1Reader device = new DatecsV1Reader("00:11:22:33:44:55", 12345);
        DatecsReaderV1 reader = new DatecsReaderV1(device, "zalsaVel 12345");
        reader.getState().addObserver(states::add);

        reader.command(ManagerReaderCommand.Connect.INSTANCE);
        await(state -> state instanceof ReaderState.Unknown);
        reader.command(ManagerReaderCommand.GetInfo.INSTANCE);
        // GetInfo alone stops at NotConfigured here, because no configurator is registered in this
        // test.
        ReaderState.NotConfigured state = (ReaderState.NotConfigured) await(s -> s instanceof ReaderState.NotConfigured);

        // The serial is the device number 12345 zero-padded to ten digits.
        assertEquals("0000012345", state.getInfo().getSerial());
        assertEquals("1.0.1.0", state.getInfo().getSoftware().getSoftwareVersionName());
        assertTrue(state.getInfo().getCapabilities().getHasContactless());
        // The first frame the device received must carry the DEVICE_INFO code in bytes 1 and 2,
        // read big-endian.
        assertEquals(DatecsV1Reader.DEVICE_INFO, ((device.received().get(0)[1] & 0xff) << 8) | (device.received().get(0)[2] & 0xff));
    }

    @Test
    public void aScannedBarcodeIsReadWhole() {
        // A frame carrying a 13-digit barcode in US-ASCII.
        byte[] scanned = DatecsV1Reader.frame(0, 1285, 0, "4006381333931".getBytes(StandardCharsets.US_ASCII));
        // Wrapping the whole array and decoding it must return all 13 digits, with no byte lost or
        // added.
        assertEquals("4006381333931", Known_commandsKt.toBarcode(CroneCommand.Companion.wrap(scanned, 0, scanned.length)));
    }
}
