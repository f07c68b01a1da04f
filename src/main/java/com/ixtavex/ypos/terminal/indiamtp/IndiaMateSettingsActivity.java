/*
 * Lets the user pick a Bluetooth printer from the paired list or from a discovery scan, choose a
 * paper width, and get the choice back as JSON in the result intent. onCreate lists bonded
 * devices, loads the stored settings to show the current device and width, and registers one
 * receiver that fills the second list during a scan. Both lists share one click listener, which
 * resolves the tapped row text through discoveredDevices into a fresh settings object. Save copies
 * the radio choice into that object, stops any scan and finishes with RESULT_OK; every other way
 * out leaves RESULT_CANCELED.
 */
package com.ixtavex.ypos.terminal.indiamtp;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.JsonUtils;
import com.ixtavex.ypos.terminal.common.util.Toaster;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.core.errors.PosFail;
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable;
import com.ixtavex.ypos.terminal.core.errors.PosFailType;
import com.ixtavex.ypos.terminal.core.errors.PosLogicException;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class IndiaMateSettingsActivity extends Activity {
    /**
     * Key under which saveSettings puts the JSON string of the chosen settings in the result
     * intent.
     */
    public static String SETTINGS_EXTRA = "indiaMateSettings";

    @BindView(R.id.current_device) TextView currentDevice;
    @BindView(R.id.radio_2_inch) RadioButton radioButton2inch;
    @BindView(R.id.radio_3_inch) RadioButton radioButton3inch;
    @BindView(R.id.button_save) Button buttonSave;

    // Member fields
    MateCommandWriter connector;
    /**
     * Holds the loaded settings at first and is replaced by a new object on each list tap;
     * saveSettings serialises whatever it holds at that moment.
     */
    private IndiaMateSettings settings;

    private ArrayAdapter<String> pairedDevicesAdapter;
    private ArrayAdapter<String> newDevicesAdapter;
    /**
     * Maps each row's exact label to its device, so a tap can be resolved from the row text alone;
     * filled from both the paired set and discovery broadcasts.
     */
    private Map<String, BluetoothDevice> discoveredDevices = new HashMap<>();
    private View pairedDevicesTitle;

    // The on-click listener for all devices in the ListViews
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {
            // Rows show "name\naddress", which is also the map key; a device named P at address X
            // is shown and looked up as "P\nX".
            String info = ((TextView) v).getText().toString();
            BluetoothDevice device = discoveredDevices.get(info);
            // Placeholder rows, such as the none-paired or no-results text, have no map entry, so
            // tapping one ends the screen with a cancelled result.
            if (device == null) {
                AppLogger.logException(new PosLogicException("Failed while selecting bluetooth device"));
                setResult(Activity.RESULT_CANCELED);
                finish();
                return;
            }

            // A fresh object replaces the loaded one, so only the address, name and width set here
            // come from the tap.
            settings = new IndiaMateSettings();
            settings.macAddress = device.getAddress();
            settings.name = device.getName();
            settings.type = radioButton2inch.isChecked() ? IndiaMateSettings.PaperWidth.P_2INCH : IndiaMateSettings.PaperWidth.P_3INCH;
            showSelectedDevice(settings);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set up the window
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        // The progress feature requested just above must be in place before content is set, which
        // fixes this order; the scan later toggles that indicator.
        setContentView(R.layout.indiamatesettings_a);
        // Fills the four annotated fields from the layout just inflated, so it has to follow
        // setContentView.
        ButterKnife.bind(this);

        setTitle(getString(R.string.indiamtp_settings_select_device));
        pairedDevicesTitle = findViewById(R.id.title_paired_devices);
        // Result stays CANCELED unless a device is saved
        setResult(Activity.RESULT_CANCELED);

        // Initialize the button to perform device discovery
        Button scanButton = findViewById(R.id.button_scan);
        // The scan button hides itself once pressed, so a scan can be started only once from this
        // screen.
        scanButton.setOnClickListener(v -> {
            startDiscovery();
            v.setVisibility(View.GONE);
        });

        // Initialize array adapters
        pairedDevicesAdapter = new ArrayAdapter<>(this, R.layout.indiamatesettings_li);
        newDevicesAdapter = new ArrayAdapter<>(this, R.layout.indiamatesettings_li);

        // Find and set up the ListView for paired devices
        ListView pairedListView = (ListView) findViewById(R.id.paired_devices);
        pairedListView.setAdapter(pairedDevicesAdapter);
        pairedListView.setOnItemClickListener(itemClickListener);

        // Find and set up the ListView for newly discovered devices
        ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);
        newDevicesListView.setAdapter(newDevicesAdapter);
        newDevicesListView.setOnItemClickListener(itemClickListener);

        // Register for broadcasts when a device is discovered
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // The same receiver is registered for both actions and tells them apart in onReceive.
        this.registerReceiver(discoveryReceiver, filter);

        // Register for broadcasts when discovery has finished
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        this.registerReceiver(discoveryReceiver, filter);

        // This writer is built without a handler and used here only to list paired devices and to
        // cancel or start discovery.
        connector = new MateCommandWriter(null);
        Set<BluetoothDevice> pairedDevices;
        try {
            pairedDevices = connector.getPairedDevices();
        } catch (Exception e) {
            // Both receivers are already registered when this early finish happens, so the
            // unconditional unregister in onDestroy still has a matching registration.
            AppLogger.logException(e);
            Toaster.showToast(this, PosFail.fromType(PosFailType.BLUETOOTH_NOT_AVAILABLE).getErrorDescription(this).message);
            finish();
            return;
        }

        // If there are paired devices, add each one to the ArrayAdapter
        if (pairedDevices.size() > 0) {
            pairedDevicesTitle.setVisibility(View.VISIBLE);

            for (BluetoothDevice device : pairedDevices) {
                String s = device.getName() + "\n" + device.getAddress();
                // A repeated label overwrites the earlier map entry but still adds its own row.
                discoveredDevices.put(s, device);
                pairedDevicesAdapter.add(s);
            }
        } else {
            String noDevices = getString(R.string.indiamtp_none_paired);
            // This placeholder row cannot be selected as a device; see the click listener.
            pairedDevicesAdapter.add(noDevices);
        }

        settings = IndiaMateSettings.load();
        showSelectedDevice(settings);
        // Only P_3INCH checks the 3-inch button; any other stored width falls back to 2-inch.
        if (settings.type == IndiaMateSettings.PaperWidth.P_3INCH) {
            radioButton3inch.setChecked(true);
        } else {
            radioButton2inch.setChecked(true);
        }

        buttonSave.setOnClickListener(this::onSaveClicked);
    }

    private void onSaveClicked(View view) {
        saveSettings();
    }

    // The BroadcastReceiver that listens for discovered devices and changes the title when discovery is finished
    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // When discovery finds device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // If it's already paired, skip it, because it's been listed already
                if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    // A device without a name is labelled with the text null before its address,
                    // because string concatenation prints null.
                    String s = device.getName() + "\n" + device.getAddress();
                    discoveredDevices.put(s, device);
                    newDevicesAdapter.add(s);
                }

                // When discovery is finished, change the Activity title
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                setProgressBarIndeterminateVisibility(false);
                setTitle(getString(R.string.indiamtp_settings_select_device));
                // An empty scan adds a no-results row, which behaves like the other placeholders
                // when tapped.
                if (newDevicesAdapter.getCount() == 0) {
                    String noDevices = getString(R.string.no_results);
                    newDevicesAdapter.add(noDevices);
                }
            }
        }
    };

    private void showSelectedDevice(final IndiaMateSettings settings) {
        // The current device line is shown only when an address is present, so an unconfigured
        // printer shows nothing.
        if (!Utilities.isEmptyText(settings.macAddress)) {
            currentDevice.setText(getString(R.string.indiamtp_current_selected_device, settings.name, settings.macAddress));
            currentDevice.setVisibility(View.VISIBLE);
        } else {
            currentDevice.setVisibility(View.GONE);
        }
    }

    private void saveSettings() {
        // Save needs an address, either from the loaded settings or from a tapped row; otherwise
        // the screen stays open.
        if (Utilities.isEmptyText(settings.macAddress)) {
            Toaster.showToast(this, R.string.please_select_device);
            return;
        }

        if (connector.isDiscovering()) {
            connector.cancelDiscovery();
        }
        // The width is read again here so a radio change made after tapping a device is kept, and
        // so saving unchanged loaded settings still picks up the current radio.
        settings.type = radioButton2inch.isChecked() ? IndiaMateSettings.PaperWidth.P_2INCH : IndiaMateSettings.PaperWidth.P_3INCH;
        Intent intent = new Intent();
        // The settings leave this screen only as JSON text in the result; nothing is stored here.
        intent.putExtra(SETTINGS_EXTRA, JsonUtils.toJson(settings));
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Make sure we're not doing discovery anymore
        if (connector != null) {
            // A failure while cancelling is only logged, so the receiver below is still
            // unregistered.
            try {
                connector.cancelDiscovery();
            } catch (Exception e) {
                AppLogger.logException(e);
            }
        }
        connector = null;

        // Unregister broadcast listeners
        this.unregisterReceiver(discoveryReceiver);
    }

    private void startDiscovery() {
        // Guards against a call after onDestroy has cleared the connector.
        if (connector == null) {
            AppLogger.logException(new PosFailThrowable(PosFail.fromString("Strange doDiscovery called when mService is null")));
            return;
        }

        // Indicate scanning in the title
        setProgressBarIndeterminateVisibility(true);
        setTitle(R.string.indiamtp_settings_scanning);

        // Turn on sub-title for new devices
        findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);

        // If we're already discovering, stop it
        if (connector.isDiscovering()) {
            // A running scan is cancelled first so the new one starts from the beginning.
            connector.cancelDiscovery();
        }

        // Start discovery
        connector.startDiscovery();
    }
}
