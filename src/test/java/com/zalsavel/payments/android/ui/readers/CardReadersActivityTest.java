/*
 * Drives the reader-management activity end to end under Robolectric against an SdkBackend test
 * server. Each test starts the activity, waits on the fragment in the container or on view-model
 * state, taps through the screens and feeds Bluetooth events by hand. The helpers chain: pickModel
 * opens the model list and taps one model, addReader then waits for the power-on instructions, and
 * readerDetails starts with a reader already saved and opens its detail screen. The sdk field is
 * shared state: pickModel creates it only when a test has not already built one, and tearDown
 * stops whichever backend was made.
 */
package com.zalsavel.payments.android.ui.readers;

import static org.robolectric.Shadows.shadowOf;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.Map;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.zalsavel.payments.android.PaymentsBackend;
import com.zalsavel.payments.android.models.readers.ReadersSettingsViewModel;
import com.zalsavel.payments.android.readers.ReadersTestBed;
import com.zalsavel.payments.android.readers.core.CardReaderInfo;
import com.zalsavel.payments.android.readers.core.ReaderCapabilities;
import com.zalsavel.payments.android.readers.core.ReaderColor;
import com.zalsavel.payments.android.readers.core.ReaderModel;
import com.zalsavel.payments.android.readers.core.ReaderSoftwareInfo;
import com.zalsavel.payments.android.readers.core.resources.ReaderResourcesKt;
import com.zalsavel.payments.android.readers.storage.Storage;
import com.zalsavel.payments.android.readers.vendors.datecs.ReaderV2TransportKt;
import com.zalsavel.payments.android.sdk.SdkBackend;
import com.zalsavel.payments.android.sdk.ShadowReaderDevice;
import com.zalsavel.payments.android.sdk.ShadowReaderGatt;
import com.zalsavel.payments.android.ui.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import cardreaders.DatecsV1Reader;
import cardreaders.DatecsV2Reader;
import kotlin.Unit;
import paymentsserver.ReadersHandler;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowReaderDevice.class, ShadowReaderGatt.class})
public class CardReadersActivityTest {
    // The backend each test runs against, either built by the test itself or created lazily by
    // pickModel.
    private SdkBackend sdk;

    @After
    public void tearDown() throws Exception {
        // Every test reaches pickModel or readerDetails, both of which assign sdk, so there is
        // always a backend to stop here.
        sdk.stop();
    }

    private static Fragment screen(CardReadersActivity activity) {
        // The fragment now shown in the activity's container; the tests poll its type to tell
        // which step of the flow is on screen.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** With no reader paired yet it offers the reader models; picking one shows how to switch it on. */
    @Test
    public void addingAReaderOffersTheModelsAndThenThePowerOnInstructions() throws Exception {
        addReader();
    }

    private CardReadersActivity addReader() throws Exception {
        // Picks the V1 model, then blocks until the power-on instructions replace the model list;
        // the await lambda yields null until then.
        CardReadersActivity activity = pickModel(ReaderModel.DatecsV1);
        PaymentsBackend.await(() -> screen(activity) instanceof PairSetupFragment ? true : null);
        return activity;
    }

    /** Opens reader management with no reader paired and picks the model from the offered ones. */
    private CardReadersActivity pickModel(ReaderModel readerModel) throws Exception {
        // A backend the test built beforehand is kept, such as the V2 test's backend with its own
        // server handlers; only otherwise is a default one started.
        if (sdk == null) sdk = new SdkBackend();
        // setup() runs the activity through create, start and resume, so its first fragment gets
        // attached.
        CardReadersActivity activity = Robolectric.buildActivity(CardReadersActivity.class,
                CardReadersActivity.Companion.newIntent(sdk.backend.app, false)).setup().get();
        RecyclerView models = PaymentsBackend.await(() -> screen(activity) instanceof AvailableModelsFragment
                ? activity.<RecyclerView>findViewById(R.id.pairing_available_models_list) : null);
        // The row to look for is matched on the model's display name as resolved from its
        // resources for the white variant, so the match follows the app's own strings.
        String name = activity.getString(ReaderResourcesKt.toReaderResources(readerModel, ReaderColor.White).getTextModelName());
        View model = PaymentsBackend.await(() -> {
            // A RecyclerView creates row views only when laid out, and nothing lays it out here,
            // so each poll measures it and lays it out by hand in a 320 by 2000 box before
            // scanning its rows.
            models.measure(0, 0);
            models.layout(0, 0, 320, 2000);
            for (int i = 0; i < models.getChildCount(); i++) {
                TextView shown = models.getChildAt(i).findViewById(R.id.pairing_available_models_item_reader_model_name);
                if (shown != null && name.contentEquals(shown.getText())) return shown;
            }
            return null;
        });

        // The merchant lets the app use Bluetooth.
        shadowOf(sdk.backend.app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        ((View) model.getParent()).performClick();
        return activity;
    }

    /** Past the instructions the scan finds the reader in pairing mode; tapping it starts the bond. */
    @Test
    public void aReaderInPairingModeIsFoundByTheScanAndBonded() throws Exception {
        CardReadersActivity activity = addReader();
        // The next button is tapped twice, draining the main looper before each tap so that the
        // button found belongs to the page brought up by the previous tap; after the second tap
        // the flow is expected on the scanning screen.
        for (int i = 0; i < 2; i++) {
            ShadowLooper.idleMainLooper();
            activity.findViewById(R.id.pairing_pair_setup_scene_next_button).performClick();
        }
        PaymentsBackend.await(() -> screen(activity) instanceof ScanningFragment ? true : null);
        // A V1 test reader at this address; the found row is expected to show 12349, the number at
        // the end of the advertised name.
        DatecsV1Reader reader = new DatecsV1Reader("00:11:22:33:44:99", 12349);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(reader.getAddress());
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        shadowOf(device).setName("zalsaVel 12349");
        // BluetoothClass has no int constructor in the public SDK, so the class value is set
        // through a reflective constructor call.
        shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class, ReflectionHelpers.ClassParameter.from(int.class, 7936)));
        // Delivers the classic discovery result the way the system would, as an ACTION_FOUND
        // broadcast carrying the device, its name and a signal strength of -50.
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_NAME, "zalsaVel 12349").putExtra(BluetoothDevice.EXTRA_RSSI, (short) -50));
        TextView name = found(activity);
        assertEquals("12349", name.getText().toString());

        // Tapping it asks the phone to bond with it.
        shadowOf(device).setCreatedBond(true);
        ((View) name.getParent()).performClick();
        PaymentsBackend.await(() -> screen(activity) instanceof BondingFragment ? true : null);

        // The phone's discovery ends and its Bluetooth completes the bond; the reader is connected, read and saved.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // The reader is registered before the bond-state broadcast, so it is reachable by the time
        // the app reacts to the completed bond.
        ShadowReaderDevice.add(reader);
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        // Waits until the bonding result title exists, then checks that it shows the success text.
        TextView status = PaymentsBackend.await(() -> activity.findViewById(R.id.pairing_bonding_status_title));
        assertEquals(activity.getString(R.string.pairing_bonding_success_title), status.getText().toString());
        // The result closes by itself; the list shows the new reader.
        assertEquals("zalsaVel 12349", pairedReaderName(activity).getText().toString());
    }

    // Returns the first scan-result name view once it has text; an empty view means the row is not
    // bound yet, so the poll keeps waiting. Both the classic and the LE scan tests use it.
    private static TextView found(CardReadersActivity activity) throws InterruptedException {
        RecyclerView found = activity.findViewById(R.id.pairing_scanning_list);
        return PaymentsBackend.await(() -> {
            found.measure(0, 0);
            found.layout(0, 0, 320, 2000);
            // findViewById on the activity returns the first matching view, which is the top row;
            // each scan test here offers a single reader.
            TextView shown = activity.findViewById(R.id.pairing_scanning_item_reader_name);
            return shown != null && shown.length() > 0 ? shown : null;
        });
    }

    /**
     * A Datecs V2 in pairing mode is found by the Bluetooth LE scan; bonding shows the code that the
     * phone and the reader each derive from their key exchange, and once the merchant accepts it on
     * the reader, the reader is saved.
     */
    @Test
    public void aV2ReaderIsBondedOnceItsCodeIsAcceptedOnTheReader() throws Exception {
        // This merchant uses Datecs V2 readers only (so the model list looks for them over Bluetooth LE, too).
        sdk = new SdkBackend(null, null, null, backend -> {
            // Adds routes for the merchant API and for the config-data endpoint, whose handler
            // points at the merchant API's config data and names one reader identifier.
            backend.server.add("/merchant-api/", backend.server.merchantApi);
            backend.server.add("/api/resources/mobile/configdata", new ReadersHandler.SupportedReaders(
                    backend.server.url("/merchant-api/resources/mobile/configdata"), "com.zalsavel.reader.datecs.2"));
            // The user config is synced before the activity starts so the supported readers are
            // already known; the Kotlin callback must return Unit, and await holds the setup until
            // the result is stored.
            AtomicReference<Object> synced = new AtomicReference<>();
            backend.auth.syncUserConfig(result -> {
                synced.set(result);
                return Unit.INSTANCE;
            }, true);
            try {
                PaymentsBackend.await(synced::get);
            } catch (InterruptedException e) {
                // The setup lambda cannot throw the checked InterruptedException, so it is
                // rethrown unchecked.
                throw new IllegalStateException(e);
            }
        });
        // No instructions screen is awaited here; after the V2 model is picked, the flow is
        // expected to go straight to scanning.
        CardReadersActivity activity = pickModel(ReaderModel.DatecsV2);
        PaymentsBackend.await(() -> screen(activity) instanceof ScanningFragment ? true : null);
        // The phone has been on for a while.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        DatecsV2Reader reader = new DatecsV2Reader("00:11:22:33:44:CC", 12352);
        // Registered before the advertisement is delivered, so the reader exists when the app
        // connects after the tap.
        ShadowReaderDevice.add(reader);
        // Takes the app's LE scan callback from the shadow scanner once it is registered; the
        // advertisement is then handed to that callback directly instead of through the system.
        ScanCallback scan = PaymentsBackend.await(() -> shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                .getScanCallbacks().stream().findFirst().orElse(null));
        // Its advertisement: the reader's service, powered on and white (company 0x0059), and its name.
        ByteBuffer advert = ByteBuffer.allocate(39).order(ByteOrder.LITTLE_ENDIAN).put(new byte[]{17, 0x07});
        UUID service = ReaderV2TransportKt.getDATECS_V2_MAIN_SERVICE_UUID();
        // In a little-endian buffer, writing the low half and then the high half lays the UUID out
        // fully reversed, least significant byte first, which is the order 128-bit UUIDs take in
        // advertising data.
        advert.putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits()).put(new byte[]{4, (byte) 0xFF, 0x59, 0, 0x20, 15, 0x09})
                .put("zalsaVel 12352".getBytes(StandardCharsets.US_ASCII));
        // parseFromBytes is hidden from the SDK, hence the reflective call; it turns the raw bytes
        // into the record a real scan would carry.
        ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes", ReflectionHelpers.ClassParameter.from(byte[].class, advert.array()));
        // Reports one match with RSSI -50 and timestamp 0; the test then taps the row it produces.
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(reader.getAddress()), record, -50, 0));
        ((View) found(activity).getParent()).performClick();

        AtomicReference<ReadersSettingsViewModel.State> state = new AtomicReference<>();
        // The confirm-code step is identified by the view model's ConfirmCodeOnReader state, so
        // the test observes that state and waits for it before reading the screen.
        new ViewModelProvider(activity).get(CardReadersViewModel.class).getState().addObserver(state::set);
        ReadersTestBed.await(() -> state.get() instanceof ReadersSettingsViewModel.State.ConfirmCodeOnReader ? true : null);
        TextView code = activity.findViewById(R.id.pairing_bonding_code_title);
        assertTrue(screen(activity) instanceof BondingCodeFragment);
        // The code on screen is spaced for reading; with the spaces removed it must equal the
        // digits the test reader derived.
        assertEquals(reader.shownCode(), code.getText().toString().replace(" ", ""));
        // Accepting on the reader completes the bond, after which the paired list is expected to
        // show the reader by its advertised name.
        reader.acceptCode();
        assertEquals("zalsaVel 12352", pairedReaderName(activity).getText().toString());
    }

    private static TextView pairedReaderName(CardReadersActivity activity) throws InterruptedException {
        // Waits until the paired-readers screen shows with its list, lays the list out so rows
        // exist, and returns the first row's name view; it yields null, and so keeps waiting,
        // while another screen is up or no row is bound yet.
        return ReadersTestBed.await(() -> {
            RecyclerView list = activity.findViewById(R.id.pairing_paired_reader_list);
            if (!(screen(activity) instanceof PairedReadersFragment) || list == null) return null;
            list.measure(0, 0);
            list.layout(0, 0, 320, 2000);
            return activity.findViewById(R.id.pairing_paired_item_reader_name);
        });
    }

    /** The merchant paired a reader earlier: the list shows it, and a tap on it opens its details. */
    private CardReadersActivity readerDetails() throws Exception {
        // The backend starts with a V1 test reader and its saved info already in place, so the
        // activity opens on the paired list; the serial 0000012348 given here is what the details
        // test looks for.
        sdk = new SdkBackend(new DatecsV1Reader("00:11:22:33:44:98", 12348), new CardReaderInfo(ReaderModel.DatecsV1, "zalsaVel 12348",
                ReaderColor.White, "0000012348", new ReaderCapabilities(true, true, false, false),
                new ReaderSoftwareInfo(1010, "1.0.1.0", "1.0", null)), Map.of());
        CardReadersActivity activity = Robolectric.buildActivity(CardReadersActivity.class,
                CardReadersActivity.Companion.newIntent(sdk.backend.app, false)).setup().get();
        ((View) pairedReaderName(activity).getParent()).performClick();
        PaymentsBackend.await(() -> screen(activity) instanceof ReaderInfoFragment ? true : null);
        return activity;
    }

    // Returns the first view with the given id inside the details list once it is laid out; the
    // 4000-pixel height lets rows further down, such as the forget button, be bound.
    private static View readerInfoRow(CardReadersActivity activity, int id) throws InterruptedException {
        RecyclerView details = activity.findViewById(R.id.pairing_reader_info_list);
        return PaymentsBackend.await(() -> {
            details.measure(0, 0);
            details.layout(0, 0, 320, 4000);
            return details.findViewById(id);
        });
    }

    @Test
    public void aPairedReadersDetailsShowItsSerialNumber() throws Exception {
        CardReadersActivity activity = readerDetails();
        // Waits until at least one description row is bound; several rows share this id, so the
        // serial is then searched among all children.
        readerInfoRow(activity, R.id.reader_info_detail_description);
        RecyclerView details = activity.findViewById(R.id.pairing_reader_info_list);
        boolean serialShown = false;
        for (int i = 0; i < details.getChildCount(); i++) {
            TextView text = details.getChildAt(i).findViewById(R.id.reader_info_detail_description);
            // The |= keeps the flag set once any row has matched.
            serialShown |= text != null && "0000012348".contentEquals(text.getText());
        }
        assertTrue(serialShown);
    }

    /** Forgetting the reader, once confirmed, removes it from the phone's saved readers. */
    @Test
    public void aForgottenReaderLeavesTheSavedReaders() throws Exception {
        CardReadersActivity activity = readerDetails();
        readerInfoRow(activity, R.id.pairing_reader_info_forget_button).performClick();
        // Idling the main looper lets the confirmation dialog show before its positive button is
        // pressed.
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Opens the reader storage from the same app context and the client's unique device id,
        // then waits until it holds no readers and the details screen has been left.
        Storage storage = Storage.Companion.create(sdk.backend.app, sdk.backend.auth.getClientInfo().getUniqueDeviceId());
        PaymentsBackend.await(() -> storage.getReaders().query().isEmpty() && !(screen(activity) instanceof ReaderInfoFragment) ? true : null);
    }
}
