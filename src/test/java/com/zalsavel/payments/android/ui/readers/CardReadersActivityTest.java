package com.zalsavel.payments.android.ui.readers;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zalsavel.payments.android.PaymentsBackend;
import com.zalsavel.payments.android.sdk.SdkBackend;
import com.zalsavel.payments.android.ui.R;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import cardreaders.DatecsV1Reader;

@RunWith(RobolectricTestRunner.class)
public class CardReadersActivityTest {
    private SdkBackend sdk;

    @Before
    public void setUp() throws Exception {
        sdk = new SdkBackend();
    }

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
        shadowOf(sdk.backend.app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        CardReadersActivity activity = addReader();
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
    }
}
