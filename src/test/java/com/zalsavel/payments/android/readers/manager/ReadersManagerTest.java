/*
 * Tests ReadersManager from start-up through pairing, with a simulated Bluetooth stack, a
 * simulated back end and Robolectric location services. One pair of tests restores a reader from
 * storage and checks that it connects, then forgets it. The other pair walks the pairing settings
 * to a successful bond, and checks that leaving bonding while the link is still opening closes
 * that link. manager() builds a new manager for each test over the same Bluetooth object.
 * scanning() and step() drive the settings flow by searching the recorded state history.
 */
package com.zalsavel.payments.android.readers.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.LocationManager;

import com.zalsavel.payments.android.analytics.Analytics;
import com.zalsavel.payments.android.bluetooth.Peripheral;
import com.zalsavel.payments.android.bluetooth.Service;
import com.zalsavel.payments.android.core.LocationInfoController;
import com.zalsavel.payments.android.readers.core.Translations;
import com.zalsavel.payments.android.peripherals.barcode.BarcodeScannerManager;
import com.zalsavel.payments.android.readers.CardReaderState;
import com.zalsavel.payments.android.readers.InMemoryAndroidKeyStore;
import com.zalsavel.payments.android.readers.ReadersTestBed;
import com.zalsavel.payments.android.readers.core.CardReaderInfo;
import com.zalsavel.payments.android.readers.core.ReaderCapabilities;
import com.zalsavel.payments.android.readers.core.ReaderColor;
import com.zalsavel.payments.android.readers.core.ReaderModel;
import com.zalsavel.payments.android.readers.core.ReaderSoftwareInfo;
import com.zalsavel.payments.android.readers.pairing.ReaderBonder;
import com.zalsavel.payments.android.readers.pairing.ReaderSettings;
import com.zalsavel.payments.android.readers.storage.Storage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import cardreaders.DatecsV1Reader;
import cardreaders.StandInBluetooth;

/** The readers the merchant paired earlier come back when the SDK starts and connect on their own. */
@RunWith(RobolectricTestRunner.class)
public class ReadersManagerTest {
    /**
     * Replaced by setUp before each test and closed by tearDown.
     */
    private ReadersTestBed bed;
    /**
     * Shared by the managers a test builds; a test adds or advertises devices here before the
     * manager needs them.
     */
    private final StandInBluetooth bluetooth = new StandInBluetooth();

    @Before
    public void setUp() throws Exception {
        // The in-memory key store is installed before the test bed and any storage are created.
        InMemoryAndroidKeyStore.install();
        bed = new ReadersTestBed();
        // Fine location permission and an enabled location service are set up before manager()
        // starts the location controller.
        shadowOf(bed.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(bed.app.getSystemService(LocationManager.class)).setLocationEnabled(true);
    }

    @After
    public void tearDown() {
        bed.close();
    }

    /**
     * The location controller is started before the manager is built. Analytics is set to a
     * one-hour interval, and every call returns a new manager.
     */
    private ReadersManager manager() {
        LocationInfoController location = LocationInfoController.Companion.invoke(bed.app);
        location.start();
        Analytics analytics = new Analytics.Builder(bed.app).interval(1L, TimeUnit.HOURS).build();
        return ReadersManager.Companion.create(bed.app, bluetooth, bed.network, bed.appInfo, bed.auth, analytics,
                Translations.Companion.create(bed.app, bed.auth.getUserConfigState()), BarcodeScannerManager.Companion.create(), location);
    }

    @Test
    public void savedReaderIsRestoredAndConnectsByItself() throws Exception {
        DatecsV1Reader device = new DatecsV1Reader("00:11:22:33:44:77", 12347);
        // The device is only added, not advertised, so the manager can reach it only through the
        // saved record below.
        bluetooth.add(device);
        // The saved serial "0000012347" is the device number 12347 zero-padded to ten digits,
        // matching what the device itself reports.
        CardReaderInfo saved = new CardReaderInfo(ReaderModel.DatecsV1, "zalsaVel 12347", ReaderColor.White, "0000012347",
                new ReaderCapabilities(true, true, false, false), new ReaderSoftwareInfo(1010, "1.0.1.0", "1.0", null));
        // The record is stored under the device's address, and that address comes back as the
        // connected reader's tag.
        Storage.Companion.create(bed.app, bed.appInfo.getDeviceId()).getReaders().replace("00:11:22:33:44:77", saved);

        ReadersManager manager = manager();
        // A copy-on-write list lets the test thread stream the history while observers append to
        // it.
        List<ReadersManager.State> states = new CopyOnWriteArrayList<>();
        manager.getState().addObserver(states::add);
        manager.action(ReadersManager.Action.Start.INSTANCE);

        // Polls the whole history until some HasReaders state holds a Connected reader, and
        // returns the first one found.
        CardReaderState.Connected connected = ReadersTestBed.await(() -> states.stream()
                .filter(s -> s instanceof ReadersManager.State.HasReaders)
                .flatMap(s -> ((ReadersManager.State.HasReaders) s).getReaders().stream())
                .filter(r -> r instanceof CardReaderState.Connected)
                .map(r -> (CardReaderState.Connected) r).findFirst().orElse(null));
        assertEquals("00:11:22:33:44:77", connected.getTag());
        assertEquals("0000012347", connected.getInfo().getSerial());
        // Bytes 1 and 2 of each received frame form a big-endian 16-bit command code; bytes 0x12
        // and 0x34 would give 0x1234.
        assertTrue("the reader was asked for its info", device.received().stream()
                .anyMatch(frame -> ((frame[1] & 0xff) << 8 | (frame[2] & 0xff)) == DatecsV1Reader.DEVICE_INFO));
    }

    @Test
    public void forgottenReaderIsDisconnectedAndNotRestoredAgain() throws Exception {
        DatecsV1Reader device = new DatecsV1Reader("00:11:22:33:44:88", 12348);
        bluetooth.add(device);
        CardReaderInfo saved = new CardReaderInfo(ReaderModel.DatecsV1, "zalsaVel 12348", ReaderColor.Black, "0000012348",
                new ReaderCapabilities(true, true, false, false), new ReaderSoftwareInfo(1010, "1.0.1.0", "1.0", null));
        Storage storage = Storage.Companion.create(bed.app, bed.appInfo.getDeviceId());
        storage.getReaders().replace("00:11:22:33:44:88", saved);

        ReadersManager manager = manager();
        List<ReadersManager.State> states = new CopyOnWriteArrayList<>();
        manager.getState().addObserver(states::add);
        manager.action(ReadersManager.Action.Start.INSTANCE);
        // Forgetting is tested only after the restored reader has connected.
        ReadersTestBed.await(() -> states.stream().filter(s -> s instanceof ReadersManager.State.HasReaders)
                .flatMap(s -> ((ReadersManager.State.HasReaders) s).getReaders().stream())
                .filter(r -> r instanceof CardReaderState.Connected).findFirst().orElse(null));

        // The reader is forgotten by the same address it was saved under.
        manager.action(new ReadersManager.Action.Forget("00:11:22:33:44:88"));
        ReadersTestBed.await(() -> states.stream().filter(s -> s instanceof ReadersManager.State.Empty).findFirst().orElse(null));
        // Storage is read back directly to confirm the record was removed, not just hidden from
        // the manager's state.
        assertTrue("the forgotten reader stays out of the saved ones", storage.getReaders().query().isEmpty());
    }

    @Test
    public void newReaderIsPairedAndJoinsTheManager() throws Exception {
        DatecsV1Reader device = new DatecsV1Reader("00:11:22:33:44:99", 12349);
        // Advertised with its name, so the pairing scan can list it.
        bluetooth.advertise(device, "zalsaVel 12349", 7936);

        List<ReadersManager.State> states = new CopyOnWriteArrayList<>();
        List<ReaderSettings.State> steps = new CopyOnWriteArrayList<>();
        // scanning returns once the scan lists at least one device; bonding starts from that
        // point.
        ReaderSettings settings = scanning(states, steps);
        settings.action(new ReaderSettings.Action.BondDevice("00:11:22:33:44:99"));
        // step fails the test with the full settings history if BondSuccess does not appear.
        step(steps, ReaderSettings.State.BondSuccess.class);

        CardReaderState paired = ReadersTestBed.await(() -> states.stream().filter(s -> s instanceof ReadersManager.State.HasReaders)
                .flatMap(s -> ((ReadersManager.State.HasReaders) s).getReaders().stream()).findFirst().orElse(null));
        assertEquals("00:11:22:33:44:99", paired.getTag());
        assertEquals("0000012349", paired.getInfo().getSerial());
        // Exactly one reader record exists after pairing, so bonding stored it once.
        assertEquals(1, Storage.Companion.create(bed.app, bed.appInfo.getDeviceId()).getReaders().query().size());
    }

    @Test
    public void bondingLeftWhileTheReaderConnectsClosesItsLink() throws Exception {
        DatecsV1Reader device = new DatecsV1Reader("00:11:22:33:44:AA", 12350);
        // connecting marks that the manager has started opening the link; linked holds that
        // opening until the test releases it.
        CountDownLatch connecting = new CountDownLatch(1), linked = new CountDownLatch(1);
        // The reader's serial port opens once the test lets it.
        bluetooth.advertise(new Peripheral() {
            // Signals connecting and then blocks until the test releases linked, which holds the
            // connection half-way open.
            public List<Service> getServices() {
                connecting.countDown();
                try {
                    linked.await();
                } catch (InterruptedException e) {
                    // An interrupted wait becomes an AssertionError, because the interface method
                    // cannot throw a checked exception.
                    throw new AssertionError(e);
                }
                // After release the real device's services are returned, so the connection
                // finishes opening normally.
                return device.getServices();
            }

            public String getAddress() {
                return device.getAddress();
            }
        }, "zalsaVel 12350", 7936);
        List<ReaderSettings.State> steps = new CopyOnWriteArrayList<>();
        ReaderSettings settings = scanning(new CopyOnWriteArrayList<>(), steps);
        settings.action(new ReaderSettings.Action.BondDevice("00:11:22:33:44:AA"));
        // The Bonding state carries the ReaderBonder, whose own states show what happens to the
        // bond.
        ReaderBonder bonder = ((ReaderSettings.State.Bonding) step(steps, ReaderSettings.State.Bonding.class)).getReaderBonder();
        List<ReaderBonder.State> bonding = new CopyOnWriteArrayList<>();
        bonder.getState().addObserver(bonding::add);
        // The link must be half-open before the settings are left; otherwise this test would not
        // cover leaving mid-connect.
        assertTrue(connecting.await(10, TimeUnit.SECONDS));

        // Leaving the settings while getServices is blocked should fail the bond before the link
        // finishes opening.
        settings.action(ReaderSettings.Action.Return.INSTANCE);
        ReadersTestBed.await(() -> bonding.stream().filter(s -> s instanceof ReaderBonder.State.Failed).findFirst().orElse(null));
        // The link is released only after the bond has failed; the device must then end up closed.
        linked.countDown();
        ReadersTestBed.await(() -> device.isOpen() ? null : Boolean.TRUE);
    }

    /** The merchant starts the manager and the readers' settings, picks the Datecs V1 model and scans until a reader shows. */
    private ReaderSettings scanning(List<ReadersManager.State> states, List<ReaderSettings.State> steps) throws InterruptedException {
        // Each call builds a new manager and waits for Empty, so the settings are opened only once
        // the manager has started with no readers.
        ReadersManager manager = manager();
        manager.getState().addObserver(states::add);
        manager.action(ReadersManager.Action.Start.INSTANCE);
        ReadersTestBed.await(() -> states.stream().filter(s -> s instanceof ReadersManager.State.Empty).findFirst().orElse(null));

        ReaderSettings settings = manager.getPairingManager().createReaderSettings();
        settings.getState().addObserver(steps::add);
        settings.action(ReaderSettings.Action.Start.INSTANCE);
        // With no reader paired yet the settings go straight to the models.
        if (step(steps, ReaderSettings.State.Readers.class, ReaderSettings.State.SelectModel.class) instanceof ReaderSettings.State.Readers) {
            settings.action(ReaderSettings.Action.ConnectReader.INSTANCE);
        }
        step(steps, ReaderSettings.State.SelectModel.class);
        settings.action(new ReaderSettings.Action.SelectModel(ReaderModel.DatecsV1));
        // Some flows ask to power on the reader and enter pairing mode first. Each of those steps
        // needs a Continue before scanning starts.
        if (step(steps, ReaderSettings.State.PowerOnReader.class, ReaderSettings.State.Scanning.class) instanceof ReaderSettings.State.PowerOnReader) {
            settings.action(ReaderSettings.Action.Continue.INSTANCE);
            step(steps, ReaderSettings.State.StartPairingMode.class);
            settings.action(ReaderSettings.Action.Continue.INSTANCE);
        }
        // A Scanning state with an empty device list is skipped; the wait ends at the first scan
        // that lists a device.
        ReadersTestBed.await(() -> steps.stream().filter(s -> s instanceof ReaderSettings.State.Scanning
                && !((ReaderSettings.State.Scanning) s).getDevices().isEmpty()).findFirst().orElse(null));
        return settings;
    }

    /**
     * step searches the whole history from its start, so it returns the earliest state of any
     * wanted class, even one seen before the call. A timeout is re-thrown with the list of states
     * seen, and the original message is dropped.
     */
    @SafeVarargs
    private static ReaderSettings.State step(List<ReaderSettings.State> steps, Class<? extends ReaderSettings.State>... wanted) throws InterruptedException {
        try {
            return ReadersTestBed.await(() -> steps.stream().filter(s -> java.util.Arrays.stream(wanted).anyMatch(w -> w.isInstance(s)))
                    .findFirst().orElse(null));
        } catch (AssertionError e) {
            throw new AssertionError("pairing steps: " + steps);
        }
    }
}
