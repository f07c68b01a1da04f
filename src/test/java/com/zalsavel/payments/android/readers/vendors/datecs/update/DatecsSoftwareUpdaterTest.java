package com.zalsavel.payments.android.readers.vendors.datecs.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalsavel.android.commons.thread.EventsLoop;
import com.zalsavel.android.commons.util.Platform;
import com.zalsavel.payments.android.core.LocationInfoController;
import com.zalsavel.payments.android.readers.ReadersTestBed;
import com.zalsavel.payments.android.readers.configuration.ReaderConfiguratorImpl;
import com.zalsavel.payments.android.readers.core.ReaderModel;
import com.zalsavel.payments.android.readers.core.ReaderState;
import com.zalsavel.payments.android.readers.core.Translations;
import com.zalsavel.payments.android.readers.manager.ManagerReaderCommand;
import com.zalsavel.payments.android.readers.manager.ReadersManagerKt;
import com.zalsavel.payments.android.readers.storage.Storage;
import com.zalsavel.payments.android.readers.vendors.datecs.DatecsReader;
import com.zalsavel.payments.android.readers.vendors.datecs.DatecsReaderV1;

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

import cardreaders.DatecsV1Reader;
import paymentsserver.ReadersHandler;

/** The reader's firmware is updated: commands from the back-end run on the reader, which then reboots. */
@RunWith(RobolectricTestRunner.class)
public class DatecsSoftwareUpdaterTest {
    private static final int UPDATE_COMMAND = 0x0605;
    private static final int REBOOT_COMMAND = 0x0603;
    private ReadersTestBed bed;

    @Before
    public void setUp() throws Exception {
        bed = new ReadersTestBed();
        Map<String, List<String>> blocks = new LinkedHashMap<>();
        // Every named step except RESET_DEVICE gets the same one-frame block; the LinkedHashMap
        // keeps the blocks in the order they are put.
        for (String name : Arrays.asList("CONFIGURATION", "SOFTWARE_UPDATE", "DESCRIPTORS_RESPONSE", "INIT_TRANSACTION")) {
            blocks.put(name, Arrays.asList(ReadersHandler.crone(0x0602, new byte[]{9})));
        }
        // The command that ends the update: the reader resets into the new software.
        blocks.put("RESET_DEVICE", Arrays.asList(ReadersHandler.crone(REBOOT_COMMAND, new byte[0])));
        bed.readers.setNamedBlocks(blocks);
        bed.readers.setSoftwareUpdate("AVAILABLE");
    }

    @After
    public void tearDown() {
        bed.close();
    }

    @Test
    public void updateCommandsRunOnTheReaderWhichThenReboots() throws Exception {
        DatecsV1Reader device = new DatecsV1Reader("00:11:22:33:44:aa", 12350);
        device.setRebootCommand(REBOOT_COMMAND);
        DatecsReaderV1 reader = new DatecsReaderV1(device, "zalsaVel 12350");
        ReadersTestBed.States states = new ReadersTestBed.States();
        reader.getState().addObserver(states.seen::add);
        EventsLoop loop = ReadersManagerKt.getReaders(EventsLoop.Companion);
        Translations translations = Translations.Companion.create(bed.app, bed.auth.getUserConfigState());
        Storage storage = Storage.Companion.create(bed.app, "device-1");
        LocationInfoController location = LocationInfoController.Companion.invoke(bed.app);
        // The configurator takes the configuration part and the updater the update part of the one
        // Storage created for device-1.
        new ReaderConfiguratorImpl(storage.getConfiguration(), bed.network, bed.appInfo, Platform.Companion, location,
                bed.auth.getUserConfigState(), translations, loop).register("reader-u", ReaderModel.DatecsV1, reader);
        new DatecsUpdateDescriptorsFetcherImpl(bed.network, translations, loop).register("reader-u", ReaderModel.DatecsV1, reader);
        new DatecsSoftwareUpdaterImpl(storage.getUpdate(), bed.network, bed.appInfo, Platform.Companion.getInfo(), location,
                bed.auth.getAuthState(), loop).register("reader-u", ReaderModel.DatecsV1, reader);

        reader.command(ManagerReaderCommand.Connect.INSTANCE);
        // GetInfo is sent only once the connect has reached Unknown, and the update only once the
        // reader is Configured.
        states.await(s -> s instanceof ReaderState.Unknown);
        reader.command(ManagerReaderCommand.GetInfo.INSTANCE);
        states.await(s -> s instanceof ReaderState.Configured);

        // Only now, after configuration, are the back-end's commands set to one update command
        // with payload 1, 2, 3.
        bed.readers.setCommands(Arrays.asList(ReadersHandler.crone(UPDATE_COMMAND, new byte[]{1, 2, 3})));
        reader.command(new ManagerReaderCommand.SetUpdating("Updating"));
        // The update must show both a rebooting and an applying state before the frames are
        // checked.
        states.await(s -> s instanceof DatecsReader.State.UpdateRebooting);
        states.await(s -> s instanceof DatecsReader.State.UpdateApplying);

        // Bytes 1 and 2 of each received frame form a big-endian command code: 0x06 then 0x05
        // gives (0x06 << 8) | 0x05 = 0x0605, UPDATE_COMMAND; masking with 0xff keeps a negative
        // byte from spreading its sign.
        assertTrue("the update command ran on the reader", device.received().stream()
                .anyMatch(frame -> ((frame[1] & 0xff) << 8 | (frame[2] & 0xff)) == UPDATE_COMMAND));
        assertTrue("the reader was told to reboot", device.received().stream()
                .anyMatch(frame -> ((frame[1] & 0xff) << 8 | (frame[2] & 0xff)) == REBOOT_COMMAND));
        // Of the requests the back-end recorded, the first one to the update path is taken; if
        // there is none, the test fails with an AssertionError.
        JSONObject update = bed.readers.requests().stream().filter(r -> r.optString("path").endsWith("datecs/readersoftware/update"))
                .findFirst().orElseThrow(AssertionError::new);
        // The device's serial number 12350 arrives zero-padded to ten digits.
        assertEquals("0000012350", update.getString("READER_SERIAL_NUMBER"));
    }
}
