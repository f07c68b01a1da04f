package com.ixtavex.ypos.terminal.settings.fragments;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.adapters.CellType;
import com.ixtavex.ypos.terminal.common.adapters.TableCell;
import com.ixtavex.ypos.terminal.common.adapters.TableCellAdapter;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.Formatter;
import com.ixtavex.ypos.terminal.common.util.IntentHelper;
import com.ixtavex.ypos.terminal.core.helpers.SessionTimeout;
import com.ixtavex.ypos.terminal.hardware.escpos.misc.EditTextDialogShower;
import com.ixtavex.ypos.terminal.settings.CountryCodeDialogShower;
import com.ixtavex.ypos.terminal.settings.DebugDialogShower;
import com.ixtavex.ypos.terminal.settings.UiScaleDialogShower;
import com.ixtavex.ypos.terminal.settings.UnlockDialogShower;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;
import com.ixtavex.ypos.terminal.ui.base.DrawerActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The terminal's settings list: hardware, notifications, customer screen, UI scale, auto-lock,
 * country codes, hot cash values and the debug menu. Opened blocked (the employee may not change
 * terminal settings), it shows only an unlock row until the unlock code is entered.
 */
public class SettingsFragment extends BaseFragment {

    private static final String ARG_BLOCKED = "blocked";

    Toolbar toolbar;
    RecyclerView recyclerView;
    TableCellAdapter settingsAdapter;
    private boolean blocked;

    public static BaseFragment newInstance(boolean blocked) {
        SettingsFragment fragment = new SettingsFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("layoutIdArg", R.layout.settings_f);
        bundle.putBoolean(ARG_BLOCKED, blocked);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public String getLogTag() {
        return "SettingsFragment";
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        blocked = getArguments() != null && getArguments().getBoolean(ARG_BLOCKED);
        toolbar = view.findViewById(R.id.app_toolbar);
        recyclerView = view.findViewById(R.id.settings_recycler_view);
        DrawerActivity activity = getBaseNavActivity();
        activity.setToolbar(toolbar);
        activity.setTitle(R.string.settings);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.VERTICAL, false));
        settingsAdapter = new TableCellAdapter();
        populateItems(settingsAdapter);
        recyclerView.setAdapter(settingsAdapter);
        if (DeviceUtils.isTabletLayout()) {
            activity.applyTabletLayout();
            toolbar.setTitle(R.string.settings);
        }
    }

    /** Rebuilds the whole list from the current settings. */
    void populateItems(TableCellAdapter adapter) {
        List<TableCell> cells = new ArrayList<>();
        if (blocked) {
            cells.add(new TableCell(CellType.SIMPLE, getString(R.string.unlock_settings), this::showUnlockDialog));
            adapter.setCells(cells);
            return;
        }
        cells.add(new TableCell(CellType.HEADER, getString(R.string.settings)));
        cells.add(new TableCell(CellType.SIMPLE, getString(R.string.hardware),
                () -> IntentHelper.startSimpleFragment(getBaseActivity())));
        cells.add(new TableCell(CellType.CELL_DIVIDER));
        cells.add(new TableCell(CellType.SIMPLE, getString(R.string.notifications),
                () -> IntentHelper.startSimpleFragmentOne(getBaseActivity())));
        cells.add(new TableCell(CellType.CELL_DIVIDER));
        cells.add(new TableCell(CellType.SIMPLE, getString(R.string.customer_screen),
                () -> IntentHelper.startSimpleFragmentThree(getBaseActivity())));

        cells.add(new TableCell(CellType.SECTION_DIVIDER));
        cells.add(new TableCell(CellType.SWITCH, getString(R.string.keep_screen_on),
                SettingsFragment::onKeepScreenOnToggled, AppSettings::isKeepScreenOn));
        cells.add(new TableCell(CellType.CELL_DIVIDER));
        cells.add(new TableCell(CellType.SIMPLE_SUBTITLE, getString(R.string.user_interface_scale),
                () -> UiScaleDialogShower.defaultOption(this).describe(getContext()),
                () -> new UiScaleDialogShower(this).showDialog()));
        cells.add(new TableCell(CellType.CELL_DIVIDER));
        cells.add(new TableCell(CellType.SIMPLE_SUBTITLE, getString(R.string.auto_lock),
                () -> getString(AppSettings.getAutoLockIn().labelRes), () -> showAutoLockDialog(adapter)));

        cells.add(new TableCell(CellType.SECTION_DIVIDER));
        cells.add(new TableCell(CellType.SIMPLE_SUBTITLE, getString(R.string.default_country_code),
                AppSettings::getDefaultCountryCode, () -> new CountryCodeDialogShower(this).show()));
        cells.add(new TableCell(CellType.CELL_DIVIDER));
        cells.add(new TableCell(CellType.SIMPLE_SUBTITLE, getString(R.string.address_filter_country_code),
                AppSettings::getAddressFilterCountryCode,
                () -> new EditTextDialogShower(getBaseActivity(), this, true, new AddressFilterCountryDelegate(this, adapter)).show()));

        cells.add(new TableCell(CellType.SECTION_DIVIDER));
        cells.add(new TableCell(CellType.SWITCH, getString(R.string.hot_cash),
                (button, isChecked) -> onHotCashToggled(adapter, isChecked), AppSettings::isHotCash));
        if (AppSettings.isHotCash()) {
            for (int i = 0; i <= 2; i++) {
                final int index = i;
                cells.add(new TableCell(CellType.CELL_DIVIDER));
                cells.add(new TableCell(CellType.SIMPLE_SUBTITLE, getString(R.string.hot_cash_value) + " " + (index + 1),
                        () -> String.valueOf(AppSettings.getHotCashValue(index)), () -> showHotCashDialog(index)));
            }
        }

        cells.add(new TableCell(CellType.SECTION_DIVIDER));
        cells.add(new TableCell(CellType.SIMPLE, getString(R.string.debug), () -> new DebugDialogShower(getBaseActivity()).show7()));
        cells.add(new TableCell(CellType.INFO, Formatter.formatAppTitle(), null));
        adapter.setCells(cells);
    }

    /** Called by the country code dialog once it stored a new code. */
    public void updateCountryCodeItem() {
        populateItems(settingsAdapter);
    }

    private void showUnlockDialog() {
        new UnlockDialogShower(getBaseActivity(), getString(R.string.unlock_settings), this::onUnblock).show8();
    }

    private void onUnblock(boolean unblocked) {
        if (unblocked && hasView()) {
            blocked = false;
            populateItems(settingsAdapter);
        }
    }

    private static void onKeepScreenOnToggled(CompoundButton button, boolean isChecked) {
        AppSettings.setKeepScreenOn(isChecked);
    }

    private void onHotCashToggled(TableCellAdapter adapter, boolean isChecked) {
        AppSettings.setHotCash(isChecked);
        populateItems(adapter);
    }

    private void showHotCashDialog(int index) {
        int value = AppSettings.getHotCashValue(index);
        new EditTextDialogShower(getBaseActivity(), this, true,
                new HotCashValueDelegate(this, String.valueOf(value), value, index)).show();
    }

    private void showAutoLockDialog(TableCellAdapter adapter) {
        SessionTimeout[] timeouts = SessionTimeout.values();
        CharSequence[] labels = new CharSequence[timeouts.length];
        for (int i = 0; i < timeouts.length; i++) {
            labels[i] = getString(timeouts[i].labelRes);
        }
        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle(R.string.auto_lock)
                .setItems(labels, (d, which) -> {
                    AppSettings.setAutoLockIn(timeouts[which]);
                    populateItems(adapter);
                })
                .create();
        processDialog(dialog);
        dialog.show();
    }

    /** Asks first, then starts a remote help (screen sharing) session from the host's activity. */
    public static void confirmRemoteHelp(BaseFragment host) {
        host.processDialog(com.ixtavex.ypos.terminal.common.util.AlertDialogHelper.showConfirmDialogById(
                host.getBaseActivity(), R.string.request_remote_help,
                () -> com.ixtavex.ypos.terminal.core.helpers.ScreenSharing.getInstance().start(host.getBaseActivity()), null));
    }

    /**
     * Shows the app, device and terminal facts support asks for. withRemoteHelp adds a button that
     * requests remote help; extraInfo, when not null, is added as a last line.
     */
    public static void showDeviceInfoDialog(BaseFragment host, boolean withRemoteHelp, String extraInfo) {
        StringBuilder info = new StringBuilder(Formatter.formatAppTitle())
                .append("\n").append(android.os.Build.MANUFACTURER).append(' ').append(android.os.Build.MODEL)
                .append("\nAndroid ").append(android.os.Build.VERSION.RELEASE)
                .append(" (API ").append(android.os.Build.VERSION.SDK_INT).append(')');
        com.ixtavex.ypos.terminal.auth.model.Credentials credentials = com.ixtavex.ypos.terminal.auth.PosAccount.getCredentials();
        if (credentials != null && credentials.storeInfo != null) {
            info.append('\n').append(host.getString(R.string.store_template, credentials.storeInfo.getNameSafe()));
        }
        if (credentials != null && credentials.terminalInfo != null) {
            info.append('\n').append(host.getString(R.string.terminal_template, credentials.terminalInfo.getNameSafe()));
        }
        if (extraInfo != null) {
            info.append('\n').append(extraInfo);
        }
        com.ixtavex.ypos.terminal.common.util.DialogHelper.DialogBuilder builder =
                new com.ixtavex.ypos.terminal.common.util.DialogHelper.DialogBuilder(host.getBaseActivity())
                        .setTitle(R.string.information)
                        .setMessage(info.toString())
                        .setPositiveButton(R.string.close, null);
        if (withRemoteHelp) {
            builder.setNeutralButton(R.string.request_remote_help, (dialog, which) -> confirmRemoteHelp(host));
        }
        host.processDialog(builder.show());
    }
}
