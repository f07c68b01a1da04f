package com.zalsavel.payments.android.ui.readers;

import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.Map;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zalsavel.payments.android.PaymentsBackend;
import com.zalsavel.payments.android.readers.ReadersTestBed;
import com.zalsavel.payments.android.readers.core.CardReaderInfo;
import com.zalsavel.payments.android.readers.core.ReaderCapabilities;
import com.zalsavel.payments.android.readers.core.ReaderColor;
import com.zalsavel.payments.android.readers.core.ReaderModel;
import com.zalsavel.payments.android.readers.core.ReaderSoftwareInfo;
import com.zalsavel.payments.android.readers.storage.Storage;
import com.zalsavel.payments.android.sdk.SdkBackend;
import com.zalsavel.payments.android.sdk.ShadowReaderDevice;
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

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowReaderDevice.class)
public class CardReadersActivityTest {
    private SdkBackend sdk;

    @After
    public void tearDown() {
        sdk.stop();
    }

    private static Fragment screen(CardReadersActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** With no reader paired yet it offers the reader models; picking one shows how to switch it on. */
    @Test
    public void addingAReaderOffersTheModelsAndThenThePowerOnInstructions() throws Exception {
        addReader();
    }

    private CardReadersActivity addReader() throws Exception {
        sdk = new SdkBackend();
        CardReadersActivity activity = Robolectric.buildActivity(CardReadersActivity.class,
                CardReadersActivity.Companion.newIntent(sdk.backend.app, false)).setup().get();
        RecyclerView models = PaymentsBackend.await(() -> screen(activity) instanceof AvailableModelsFragment
                ? activity.<RecyclerView>findViewById(R.id.pairing_available_models_list) : null);
        View model = PaymentsBackend.await(() -> {
            models.measure(0, 0);
            models.layout(0, 0, 320, 2000);
            return activity.findViewById(R.id.pairing_available_models_item_reader_model_name);
        });

        ((View) model.getParent()).performClick();
        PaymentsBackend.await(() -> screen(activity) instanceof PairSetupFragment ? true : null);
        return activity;
    }

    /** Past the instructions the scan finds the reader in pairing mode; tapping it starts the bond. */
    @Test
    public void aReaderInPairingModeIsFoundByTheScanAndBonded() throws Exception {
        CardReadersActivity activity = addReader();
        shadowOf(sdk.backend.app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        for (int i = 0; i < 2; i++) {
            ShadowLooper.idleMainLooper();
            activity.findViewById(R.id.pairing_pair_setup_scene_next_button).performClick();
        }
        PaymentsBackend.await(() -> screen(activity) instanceof ScanningFragment ? true : null);
        DatecsV1Reader reader = new DatecsV1Reader("00:11:22:33:44:99", 12349);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(reader.getAddress());
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        shadowOf(device).setName("zalsaVel 12349");
        shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class, ReflectionHelpers.ClassParameter.from(int.class, 7936)));
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_NAME, "zalsaVel 12349").putExtra(BluetoothDevice.EXTRA_RSSI, (short) -50));
        RecyclerView found = activity.findViewById(R.id.pairing_scanning_list);
        TextView name = PaymentsBackend.await(() -> {
            found.measure(0, 0);
            found.layout(0, 0, 320, 2000);
            TextView shown = activity.findViewById(R.id.pairing_scanning_item_reader_name);
            return shown != null && shown.length() > 0 ? shown : null;
        });
        assertEquals("12349", name.getText().toString());

        // Tapping it asks the phone to bond with it.
        shadowOf(device).setCreatedBond(true);
        ((View) name.getParent()).performClick();
        PaymentsBackend.await(() -> screen(activity) instanceof BondingFragment ? true : null);

        // The phone's discovery ends and its Bluetooth completes the bond; the reader is connected, read and saved.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        ShadowReaderDevice.add(reader);
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        TextView status = PaymentsBackend.await(() -> activity.findViewById(R.id.pairing_bonding_status_title));
        assertEquals(activity.getString(R.string.pairing_bonding_success_title), status.getText().toString());
        // The result closes by itself; the list shows the new reader.
        assertEquals("zalsaVel 12349", pairedReaderName(activity).getText().toString());
    }

    private static TextView pairedReaderName(CardReadersActivity activity) throws InterruptedException {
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
        sdk = new SdkBackend(new DatecsV1Reader("00:11:22:33:44:98", 12348), new CardReaderInfo(ReaderModel.DatecsV1, "zalsaVel 12348",
                ReaderColor.White, "0000012348", new ReaderCapabilities(true, true, false, false),
                new ReaderSoftwareInfo(1010, "1.0.1.0", "1.0", null)), Map.of());
        CardReadersActivity activity = Robolectric.buildActivity(CardReadersActivity.class,
                CardReadersActivity.Companion.newIntent(sdk.backend.app, false)).setup().get();
        ((View) pairedReaderName(activity).getParent()).performClick();
        PaymentsBackend.await(() -> screen(activity) instanceof ReaderInfoFragment ? true : null);
        return activity;
    }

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
        readerInfoRow(activity, R.id.reader_info_detail_description);
        RecyclerView details = activity.findViewById(R.id.pairing_reader_info_list);
        boolean serialShown = false;
        for (int i = 0; i < details.getChildCount(); i++) {
            TextView text = details.getChildAt(i).findViewById(R.id.reader_info_detail_description);
            serialShown |= text != null && "0000012348".contentEquals(text.getText());
        }
        assertTrue(serialShown);
    }

    /** Forgetting the reader, once confirmed, removes it from the phone's saved readers. */
    @Test
    public void aForgottenReaderLeavesTheSavedReaders() throws Exception {
        CardReadersActivity activity = readerDetails();
        readerInfoRow(activity, R.id.pairing_reader_info_forget_button).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Storage storage = Storage.Companion.create(sdk.backend.app, sdk.backend.auth.getClientInfo().getUniqueDeviceId());
        PaymentsBackend.await(() -> storage.getReaders().query().isEmpty() && !(screen(activity) instanceof ReaderInfoFragment) ? true : null);
    }
}
