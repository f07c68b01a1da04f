/*
 * Settings screen for order notifications, built as table cells in a vertical RecyclerView.
 * buildItems creates the whole list from AppSettings: two switches, a confirmed-orders-before row
 * that appears only while confirmed order notifications are on, and rows for sound and interval.
 * Every switch change and dialog choice saves to AppSettings and then calls buildItems again. This
 * keeps the conditional row and all subtitles in step with the stored values. The three pickers
 * list every constant of DurationOption, NotificationSound and IdleTimeout respectively.
 */
package com.ixtavex.ypos.terminal.settings.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.ui.base.DrawerActivity;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;
import com.ixtavex.ypos.terminal.common.adapters.CellType;
import com.ixtavex.ypos.terminal.common.adapters.TableCell;
import com.ixtavex.ypos.terminal.common.adapters.TableCellAdapter;
import com.ixtavex.ypos.terminal.common.misc.DialogOptions;
import com.ixtavex.ypos.terminal.common.misc.OperationStage;
import com.ixtavex.ypos.terminal.common.util.AlertDialogHelper;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.core.helpers.DurationOption;
import com.ixtavex.ypos.terminal.core.helpers.IdleTimeout;
import com.ixtavex.ypos.terminal.core.helpers.NotificationSound;
import com.ixtavex.ypos.terminal.core.helpers.OrderSoundPlayer;

import java.util.ArrayList;
import java.util.List;

public class NotificationsConfigurationFragment extends BaseFragment {
    /**
     * Filled by the generated view binding and set back to null on unbind.
     */
    @BindView(R.id.app_toolbar)
    Toolbar toolbar;
    @BindView(R.id.settings_recycler_view)
    RecyclerView recyclerView;
    private TableCellAdapter adapter;
    OperationStage settingsHolder = new OperationStage();


    /**
     * Stores the shared settings list layout id in the fragment arguments under layoutIdArg.
     */
    public static BaseFragment newInstance() {
        NotificationsConfigurationFragment fragment = new NotificationsConfigurationFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("layoutIdArg", R.layout.settings_f);
        fragment.setArguments(bundle);
        return fragment;
    }


    @Override
    public String getLogTag() {
        return "NotificationsConfigurationFragment";
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        DrawerActivity drawerActivity = getBaseNavActivity();
        drawerActivity.setToolbar(toolbar);
        drawerActivity.setTitle(R.string.notifications);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(drawerActivity, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new TableCellAdapter();
        // Cells exist before the adapter is attached, so the first layout already shows them.
        buildItems(adapter);
        recyclerView.setAdapter(adapter);

        // Tablet layout also gets the title set on the toolbar itself.
        if (DeviceUtils.isTabletLayout()) {
            drawerActivity.applyTabletLayout();
            toolbar.setTitle(R.string.notifications);
        }
    }


    private void buildItems(TableCellAdapter adapter) {
        List<TableCell> cells = new ArrayList<>();
        // Lambdas below call back through this reference with the same adapter, so each rebuild
        // replaces that adapter's cells.
        NotificationsConfigurationFragment fragment = this;

        cells.add(new TableCell(CellType.SWITCH, getString(R.string.notifications_new_orders), (CompoundButton buttonView, boolean isChecked) -> fragment.onNewOrdersToggled(adapter, buttonView, isChecked), AppSettings::isNewOrderNotifications));
        cells.add(new TableCell(CellType.CELL_DIVIDER));
        cells.add(new TableCell(CellType.SWITCH, getString(R.string.confirmed_orders), (CompoundButton buttonView, boolean isChecked) -> fragment.onConfirmedOrdersToggled(adapter, buttonView, isChecked), AppSettings::isConfirmedOrderNotifications));

        // Read at build time, so the row only appears or disappears on a rebuild; this is why the
        // confirmed-orders toggle rebuilds.
        if (AppSettings.isConfirmedOrderNotifications()) {
            cells.add(new TableCell(CellType.CELL_DIVIDER));
            cells.add(new TableCell(CellType.SIMPLE_SUBTITLE, getString(R.string.confirmed_orders_before), this::confirmedBeforeLabel, () -> fragment.showConfirmedBeforePicker(adapter)));
        }

        cells.add(new TableCell(CellType.CELL_DIVIDER));
        // soundLabel can be static because it only reads AppSettings.
        cells.add(new TableCell(CellType.SIMPLE_SUBTITLE, getString(R.string.sound), NotificationsConfigurationFragment::soundLabel, () -> fragment.showSoundPicker(adapter)));
        cells.add(new TableCell(CellType.CELL_DIVIDER));
        cells.add(new TableCell(CellType.SIMPLE_SUBTITLE, getString(R.string.interval), this::intervalLabel, () -> fragment.showIntervalPicker(adapter)));

        adapter.setCells(cells);
    }


    // NEW ORDER NOTIFICATIONS

    private void onNewOrdersToggled(TableCellAdapter adapter, CompoundButton buttonView, boolean isChecked) {
        // Saves, then rebuilds the cell list from the new settings.
        AppSettings.setNewOrderNotifications(isChecked);
        buildItems(adapter);
    }


    // CONFIRMED ORDER NOTIFICATIONS

    private void onConfirmedOrdersToggled(TableCellAdapter adapter, CompoundButton buttonView, boolean isChecked) {
        // The rebuild adds or removes the confirmed-orders-before row to match the new flag.
        AppSettings.setConfirmedOrderNotifications(isChecked);
        buildItems(adapter);
    }


    private String confirmedBeforeLabel() {
        // Shows the stored DurationOption through its labelRes string.
        return getString(AppSettings.getConfirmedNotificationsInterval().labelRes);
    }


    private void showConfirmedBeforePicker(TableCellAdapter adapter) {
        List<DialogOptions> options = new ArrayList<>();
        // One row per DurationOption constant; each lambda captures its own constant.
        for (DurationOption s : DurationOption.values()) {
            options.add(new DialogOptions(getString(s.labelRes), null, 0, dialogInterface -> onNewOrderSoundPicked(s, adapter, dialogInterface)));
        }
        // doNothingOther is passed as the extra callback and takes no action.
        AlertDialogHelper.showListDialog(options, getActivity(), null, true, NotificationsConfigurationFragment::doNothingOther, false, false);
    }


    /**
     * Stores the chosen DurationOption as the confirmed notifications interval, which
     * confirmedBeforeLabel displays, then rebuilds.
     */
    private void onNewOrderSoundPicked(DurationOption duration, TableCellAdapter adapter, DialogInterface dialogInterface) {
        AppSettings.setConfirmedNotificationsInterval(duration);
        buildItems(adapter);
    }


    // NEW ORDER NOTIFICATION SOUND

    private static String soundLabel() {
        // Uses the enum's toString, the same text the sound picker shows on each row.
        return AppSettings.getNewOrderSound().toString();
    }


    private void showSoundPicker(TableCellAdapter adapter) {
        List<DialogOptions> options = new ArrayList<>();
        // Rows are labelled by toString, matching soundLabel.
        for (NotificationSound s : NotificationSound.values()) {
            options.add(new DialogOptions(s.toString(), null, 0, dialogInterface -> onSoundPicked(s, adapter, dialogInterface)));
        }
        AlertDialogHelper.showListDialog(options, getActivity(), null, true, NotificationsConfigurationFragment::doNothingAlt, false, false);
    }


    /**
     * No-op callback passed to the sound picker's showListDialog call.
     */
    private static void doNothingAlt() {
    }


    private void onSoundPicked(NotificationSound sound, TableCellAdapter adapter, DialogInterface dialogInterface) {
        AppSettings.setNewOrderSound(sound);
        // Plays the order sound right after the new choice is stored, then rebuilds so the
        // subtitle shows the choice.
        OrderSoundPlayer.getInstance().playOrderSound();
        buildItems(adapter);
    }


    // NEW ORDER NOTIFICATION INTERVAL

    private String intervalLabel() {
        // Shows the stored IdleTimeout through its labelRes string.
        return getString(AppSettings.getNewOrderNotificationsInterval().labelRes);
    }


    private void showIntervalPicker(TableCellAdapter adapter) {
        List<DialogOptions> options = new ArrayList<>();
        // Every IdleTimeout constant becomes a row; picking one saves it as the new order
        // notifications interval.
        for (IdleTimeout o : IdleTimeout.values()) {
            options.add(new DialogOptions(getString(o.labelRes), null, 0, dialogInterface -> onIntervalOptionPicked(o, adapter, dialogInterface)));
        }
        AlertDialogHelper.showListDialog(options, getActivity(), null, true, NotificationsConfigurationFragment::doNothing, false, false);
    }


    /**
     * No-op callback for the confirmed-before picker.
     */
    private static void doNothingOther() {
    }


    /**
     * No-op callback for the interval picker.
     */
    private static void doNothing() {
    }


    private void onIntervalOptionPicked(IdleTimeout updateInterval, TableCellAdapter adapter, DialogInterface dialogInterface) {
        // Saves, then rebuilds so the interval subtitle updates.
        AppSettings.setNewOrderNotificationsInterval(updateInterval);
        buildItems(adapter);
    }
}
