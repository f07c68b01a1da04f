/*
 * Settings screen for the customer-facing display, shown as a list of table cells. onViewCreated
 * sets up the toolbar and a vertical RecyclerView and fills it through buildItems. Switch cells
 * write straight to AppSettings through static handlers and read their checked state back through
 * AppSettings getters. The promo interval cell opens a list dialog, and the choice is saved and
 * triggers a full rebuild so its subtitle updates. The surcharge and fee switch is listed only
 * when BuildFlags.isEnabled() is true.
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
import com.ixtavex.ypos.terminal.core.helpers.BuildFlags;

import java.util.ArrayList;
import java.util.List;

public class CustomerScreenConfigurationFragment extends BaseFragment {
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
     * Returns a fresh instance whose arguments carry the settings list layout id under the
     * layoutIdArg key.
     */
    public static BaseFragment newInstance() {
        CustomerScreenConfigurationFragment fragment = new CustomerScreenConfigurationFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("layoutIdArg", R.layout.settings_f);
        fragment.setArguments(bundle);
        return fragment;
    }


    @Override
    public String getLogTag() {
        return "CustomerScreenConfigurationFragment";
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        DrawerActivity drawerActivity = getBaseNavActivity();
        drawerActivity.setToolbar(toolbar);
        drawerActivity.setTitle(R.string.customer_screen);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(drawerActivity, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new TableCellAdapter();
        // Cells are built before the adapter is attached, so the first layout pass already has
        // rows.
        buildItems(adapter);
        recyclerView.setAdapter(adapter);

        // In tablet layout the title is also set directly on the toolbar, after applyTabletLayout.
        if (DeviceUtils.isTabletLayout()) {
            drawerActivity.applyTabletLayout();
            toolbar.setTitle(R.string.customer_screen);
        }
    }


    private void buildItems(TableCellAdapter adapter) {
        List<TableCell> cells = new ArrayList<>();
        // Captured by the cell lambdas, so clicks call back into this fragment with the same
        // adapter.
        CustomerScreenConfigurationFragment fragment = this;

        // Each switch cell pairs a write-only handler with an AppSettings getter for its checked
        // state.
        cells.add(new TableCell(CellType.SWITCH, getString(R.string.enabled), CustomerScreenConfigurationFragment::onEnabledToggled, AppSettings::isCustomerScreenEnabled));
        cells.add(new TableCell(CellType.CELL_DIVIDER));
        // The subtitle comes from intervalLabel, and a click opens the interval picker for this
        // adapter.
        cells.add(TableCell.simpleSubtitleCell(getString(R.string.promo_change_interval), this::intervalLabel, () -> fragment.showIntervalPicker(adapter)));
        cells.add(new TableCell(CellType.CELL_DIVIDER));
        cells.add(new TableCell(CellType.SWITCH, getString(R.string.show_receipt), CustomerScreenConfigurationFragment::onReceiptToggled, AppSettings::isCustomerScreenShowReceipt));
        cells.add(new TableCell(CellType.CELL_DIVIDER));
        cells.add(new TableCell(CellType.SWITCH, getString(R.string.show_discount), CustomerScreenConfigurationFragment::onDiscountToggled, AppSettings::isCustomerScreenShowDiscount));
        cells.add(new TableCell(CellType.CELL_DIVIDER));
        cells.add(new TableCell(CellType.SWITCH, getString(R.string.show_taxes), CustomerScreenConfigurationFragment::onTaxToggled, AppSettings::isCustomerScreenShowTaxes));

        if (BuildFlags.isEnabled()) {
            cells.add(new TableCell(CellType.CELL_DIVIDER));
            cells.add(new TableCell(CellType.SWITCH, getString(R.string.show_surcharge_and_service_fee), CustomerScreenConfigurationFragment::onSurchargeToggled, AppSettings::isCustomerScreenShowFees));
        }

        // Replaces the whole cell list on each call; this is how onIntervalPicked refreshes the
        // interval subtitle.
        adapter.setCells(cells);
    }


    /**
     * Like the other toggle handlers, this only persists the flag and does not rebuild the list.
     */
    private static void onEnabledToggled(CompoundButton compoundButton, boolean isEnabled) {
        AppSettings.setCustomerScreenEnabled(isEnabled);
    }


    private String intervalLabel() {
        // Formats the stored interval with the seconds template; for example, 15 is passed as the
        // string "15".
        return getString(R.string.seconds_template, Integer.toString(AppSettings.getCustomerScreenChangingInterval()));
    }


    private void showIntervalPicker(TableCellAdapter adapter) {
        // Offered intervals in seconds, nine choices from 5 to 120.
        List<Integer> consts = new ArrayList<>();
        consts.add(5);
        consts.add(10);
        consts.add(15);
        consts.add(20);
        consts.add(25);
        consts.add(30);
        consts.add(45);
        consts.add(60);
        consts.add(120);

        List<DialogOptions> options = new ArrayList<>();
        for (Integer c : consts) {
            // Each lambda captures its own value c, so the number on the picked row reaches
            // onIntervalPicked.
            options.add(new DialogOptions(c.toString(), null, 0, dialogInterface -> onIntervalPicked(c, adapter, dialogInterface)));
        }
        AlertDialogHelper.showListDialog(options, getActivity(), null, true, null, true, false);
    }


    private void onIntervalPicked(Integer interval, TableCellAdapter adapter, DialogInterface dialogInterface) {
        // Saves first and then rebuilds, so the rebuilt subtitle reads the new interval.
        AppSettings.setCustomerScreenChangingInterval(interval);
        buildItems(adapter);
    }


    private static void onReceiptToggled(CompoundButton compoundButton, boolean isEnabled) {
        AppSettings.setCustomerScreenShowReceipt(isEnabled);
    }


    private static void onDiscountToggled(CompoundButton compoundButton, boolean isEnabled) {
        AppSettings.setCustomerScreenShowDiscount(isEnabled);
    }


    private static void onTaxToggled(CompoundButton compoundButton, boolean isEnabled) {
        AppSettings.setCustomerScreenShowTaxes(isEnabled);
    }


    private static void onSurchargeToggled(CompoundButton compoundButton, boolean isEnabled) {
        AppSettings.setCustomerScreenShowFees(isEnabled);
    }
}
