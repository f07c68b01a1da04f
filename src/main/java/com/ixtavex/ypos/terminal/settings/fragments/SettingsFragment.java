/*
 * Builds the terminal settings screen as a flat list of TableCell rows in one TableCellAdapter.
 * onViewCreated reads the blocked flag, sets up the toolbar and the list, and fills the adapter
 * through populateItems. populateItems either adds just the unlock row or adds every section in a
 * fixed order. Hot cash, auto-lock, the country code update and unlocking rebuild the list through
 * populateItems, while the plain switches made by switchCell store their value and only ask
 * settingsAdapter to redraw. Two static helpers, confirmRemoteHelp and showDeviceInfoDialog, let
 * any BaseFragment show the remote help confirmation and the device information dialog.
 */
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

import rx.functions.Action1;
import rx.functions.Func0;

/**
 * The terminal's settings list: hardware, notifications, customer screen, UI scale, auto-lock,
 * country codes, hot cash values, a switch for each setting that only this screen sets (orders, menu,
 * payment, printing, kitchen receipt, kiosk) and the debug menu. Opened blocked (the employee may not change
 * terminal settings), it shows only an unlock row until the unlock code is entered.
 */
public class SettingsFragment extends BaseFragment {

    /**
     * Key written by newInstance and read back in onViewCreated.
     */
    private static final String ARG_BLOCKED = "blocked";

    Toolbar toolbar;
    RecyclerView recyclerView;
    /**
     * The adapter every populateItems call fills. The listeners built by switchCell refer to this
     * field directly, so it must be assigned before the first populateItems call.
     */
    TableCellAdapter settingsAdapter;
    /**
     * True while the screen shows only the unlock row; it is set from the arguments and cleared
     * only by a successful unlock.
     */
    private boolean blocked;

    /**
     * The blocked flag decides whether the list starts locked; the layout resource goes into the
     * arguments under layoutIdArg.
     */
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
        // Missing arguments count as not blocked, so the full list shows.
        blocked = getArguments() != null && getArguments().getBoolean(ARG_BLOCKED);
        toolbar = view.findViewById(R.id.app_toolbar);
        recyclerView = view.findViewById(R.id.settings_recycler_view);
        // The DrawerActivity receives the toolbar and title and serves as the layout manager's
        // context.
        DrawerActivity activity = getBaseNavActivity();
        activity.setToolbar(toolbar);
        activity.setTitle(R.string.settings);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.VERTICAL, false));
        // The adapter is stored in the field before populateItems runs, because the switch
        // listeners built there call settingsAdapter.
        settingsAdapter = new TableCellAdapter();
        populateItems(settingsAdapter);
        recyclerView.setAdapter(settingsAdapter);
        // On tablet layouts the activity applies its tablet layout, and the toolbar also gets the
        // title directly.
        if (DeviceUtils.isTabletLayout()) {
            activity.applyTabletLayout();
            toolbar.setTitle(R.string.settings);
        }
    }

    /** Rebuilds the whole list from the current settings. */
    void populateItems(TableCellAdapter adapter) {
        // A new list on every call, handed to setCells at the end, so a rebuild replaces every row
        // and reads blocked and isHotCash again.
        List<TableCell> cells = new ArrayList<>();
        // When blocked, only the unlock row is added, and the method returns before any setting
        // row is built.
        if (blocked) {
            cells.add(new TableCell(CellType.SIMPLE, getString(R.string.unlock_settings), this::showUnlockDialog));
            adapter.setCells(cells);
            return;
        }
        // The order below is the order on screen: a header and navigation rows, then groups
        // separated by SECTION_DIVIDER, with CELL_DIVIDER between rows inside a group.
        cells.add(new TableCell(CellType.HEADER, getString(R.string.settings)));
        // These three rows open other screens through IntentHelper and hold no value of their own.
        cells.add(new TableCell(CellType.SIMPLE, getString(R.string.hardware),
                () -> IntentHelper.startSimpleFragment(getBaseActivity())));
        cells.add(new TableCell(CellType.CELL_DIVIDER));
        cells.add(new TableCell(CellType.SIMPLE, getString(R.string.notifications),
                () -> IntentHelper.startSimpleFragmentOne(getBaseActivity())));
        cells.add(new TableCell(CellType.CELL_DIVIDER));
        cells.add(new TableCell(CellType.SIMPLE, getString(R.string.customer_screen),
                () -> IntentHelper.startSimpleFragmentThree(getBaseActivity())));

        cells.add(new TableCell(CellType.SECTION_DIVIDER));
        // Keep screen on stores its value and nothing else; the list is neither rebuilt nor
        // redrawn.
        cells.add(new TableCell(CellType.SWITCH, getString(R.string.keep_screen_on),
                SettingsFragment::onKeepScreenOnToggled, AppSettings::isKeepScreenOn));
        cells.add(new TableCell(CellType.CELL_DIVIDER));
        // SIMPLE_SUBTITLE rows take a title, a function for the subtitle and an action. Because
        // the subtitle is a function, it is computed from the current setting each time it is
        // called, not fixed when the list is built.
        cells.add(new TableCell(CellType.SIMPLE_SUBTITLE, getString(R.string.user_interface_scale),
                () -> UiScaleDialogShower.defaultOption(this).describe(getContext()),
                () -> new UiScaleDialogShower(this).showDialog()));
        cells.add(new TableCell(CellType.CELL_DIVIDER));
        // Auto-lock shows the label of the stored SessionTimeout; the dialog gets the adapter so
        // it can rebuild the list after a choice.
        cells.add(new TableCell(CellType.SIMPLE_SUBTITLE, getString(R.string.auto_lock),
                () -> getString(AppSettings.getAutoLockIn().labelRes), () -> showAutoLockDialog(adapter)));

        cells.add(new TableCell(CellType.SECTION_DIVIDER));
        // The subtitle is the stored default country code itself, with no formatting.
        cells.add(new TableCell(CellType.SIMPLE_SUBTITLE, getString(R.string.default_country_code),
                AppSettings::getDefaultCountryCode, () -> new CountryCodeDialogShower(this).show()));
        cells.add(new TableCell(CellType.CELL_DIVIDER));
        // The address filter code is edited in a generic text dialog whose delegate receives both
        // this fragment and the adapter.
        cells.add(new TableCell(CellType.SIMPLE_SUBTITLE, getString(R.string.address_filter_country_code),
                AppSettings::getAddressFilterCountryCode,
                () -> new EditTextDialogShower(getBaseActivity(), this, true, new AddressFilterCountryDelegate(this, adapter)).show()));

        cells.add(new TableCell(CellType.SECTION_DIVIDER));
        // Unlike the switches made by switchCell, hot cash rebuilds the whole list, because the
        // value rows below exist only while it is on.
        cells.add(new TableCell(CellType.SWITCH, getString(R.string.hot_cash),
                (button, isChecked) -> onHotCashToggled(adapter, isChecked), AppSettings::isHotCash));
        // isHotCash is read once per rebuild, so the value rows appear or vanish only when
        // onHotCashToggled rebuilds the list after storing the new value.
        if (AppSettings.isHotCash()) {
            // Three value rows for indexes 0 to 2, each after a divider; the title uses index + 1,
            // so index 0 is labelled 1 and the rows read 1, 2 and 3.
            for (int i = 0; i <= 2; i++) {
                // index copies i because the lambdas below need an effectively final variable.
                final int index = i;
                cells.add(new TableCell(CellType.CELL_DIVIDER));
                cells.add(new TableCell(CellType.SIMPLE_SUBTITLE, getString(R.string.hot_cash_value) + " " + (index + 1),
                        () -> String.valueOf(AppSettings.getHotCashValue(index)), () -> showHotCashDialog(index)));
            }
        }

        // Each group from here is a HEADER followed by switchCell rows; the header is what keeps
        // switchCell from putting a divider above a group's first switch.
        cells.add(new TableCell(CellType.SECTION_DIVIDER));
        // The orders group has twenty switches, so switchCell adds nineteen dividers between them.
        cells.add(new TableCell(CellType.HEADER, getString(R.string.orders)));
        // Each call pairs the setter and getter of one boolean setting: the getter gives the
        // switch its state, and the setter runs when the switch is toggled.
        switchCell(cells, R.string.setting_dine_in_allowed, AppSettings::setDineInAllowed, AppSettings::isDineInAllowed);
        switchCell(cells, R.string.setting_take_out_allowed, AppSettings::setTakeOutAllowed, AppSettings::isTakeOutAllowed);
        switchCell(cells, R.string.setting_delivery_allowed, AppSettings::setDeliveryAllowed, AppSettings::isDeliveryAllowed);
        switchCell(cells, R.string.setting_basic_sales_allowed, AppSettings::setBasicSalesAllowed, AppSettings::isBasicSalesAllowed);
        switchCell(cells, R.string.setting_allow_retail, AppSettings::setAllowRetail, AppSettings::isAllowRetail);
        switchCell(cells, R.string.setting_multi_store_enabled, AppSettings::setMultiStoreEnabled, AppSettings::isMultiStoreEnabled);
        switchCell(cells, R.string.setting_waiter_mode, AppSettings::setWaiterMode, AppSettings::isWaiterMode);
        switchCell(cells, R.string.setting_change_employee_filter_in_waiter_mode, AppSettings::setChangeEmployeeFilterInWaiterMode, AppSettings::isChangeEmployeeFilterInWaiterMode);
        switchCell(cells, R.string.setting_forbid_to_edit_non_new_orders, AppSettings::setForbidToEditNonNewOrders, AppSettings::isForbidToEditNonNewOrders);
        switchCell(cells, R.string.setting_forbid_to_close_orders, AppSettings::setForbidToCloseOrders, AppSettings::isForbidToCloseOrders);
        switchCell(cells, R.string.setting_allow_set_discount_only_for_new_orders, AppSettings::setAllowSetDiscountOnlyForNewOrders, AppSettings::isAllowSetDiscountOnlyForNewOrders);
        switchCell(cells, R.string.setting_hide_unknown_guest_count, AppSettings::setHideUnknownGuestCount, AppSettings::isHideUnknownGuestCount);
        switchCell(cells, R.string.setting_show_new_order_button_in_floorplans, AppSettings::setShowNewOrderButtonInFloorplans, AppSettings::isShowNewOrderButtonInFloorplans);
        switchCell(cells, R.string.setting_start_delivery_after_assign_driver, AppSettings::setStartDeliveryAfterAssignDriver, AppSettings::isStartDeliveryAfterAssignDriver);
        switchCell(cells, R.string.setting_google_map_address_creation_enabled, AppSettings::setGoogleMapAddressCreationEnabled, AppSettings::isGoogleMapAddressCreationEnabled);
        switchCell(cells, R.string.setting_search_addresses_by_postcode, AppSettings::setSearchAddressesByPostcode, AppSettings::isSearchAddressesByPostcode);
        switchCell(cells, R.string.setting_create_new_orders_in_offline_mode, AppSettings::setCreateNewOrdersInOfflineMode, AppSettings::isCreateNewOrdersInOfflineMode);
        switchCell(cells, R.string.setting_inventory_enabled, AppSettings::setInventoryEnabled, AppSettings::isInventoryEnabled);
        switchCell(cells, R.string.setting_egais_enabled, AppSettings::setEgaisEnabled, AppSettings::isEgaisEnabled);
        switchCell(cells, R.string.setting_detect_incoming_calls, AppSettings::setDetectIncomingCalls, AppSettings::isDetectIncomingCalls);
        cells.add(new TableCell(CellType.SECTION_DIVIDER));
        // The menu group has eight switches and, by switchCell's rule, seven dividers.
        cells.add(new TableCell(CellType.HEADER, getString(R.string.menu)));
        switchCell(cells, R.string.setting_subcategory_ui_order_maker, AppSettings::setSubcategoryUiOrderMaker, AppSettings::isSubcategoryUiOrderMaker);
        switchCell(cells, R.string.setting_compact_root_categories, AppSettings::setCompactRootCategories, AppSettings::isCompactRootCategories);
        switchCell(cells, R.string.setting_fold_items_in_order_maker, AppSettings::setFoldItemsInOrderMaker, AppSettings::isFoldItemsInOrderMaker);
        switchCell(cells, R.string.setting_show_common_modifiers_at_once, AppSettings::setShowCommonModifiersAtOnce, AppSettings::isShowCommonModifiersAtOnce);
        switchCell(cells, R.string.setting_persisted_flag, AppSettings::setPersistedFlag, AppSettings::isPersistedFlag);
        switchCell(cells, R.string.setting_alternative_menu_sync, AppSettings::setAlternativeMenuSync, AppSettings::isAlternativeMenuSync);
        switchCell(cells, R.string.setting_big_menu_awaited, AppSettings::setBigMenuAwaited, AppSettings::isBigMenuAwaited);
        switchCell(cells, R.string.setting_ui_animations, AppSettings::setUiAnimations, AppSettings::isUiAnimations);
        // populateItems reads none of these payment settings, so a toggle here never changes which
        // rows exist and a redraw is enough.
        cells.add(new TableCell(CellType.SECTION_DIVIDER));
        cells.add(new TableCell(CellType.HEADER, getString(R.string.payment)));
        switchCell(cells, R.string.setting_allow_card_payment, AppSettings::setAllowCardPayment, AppSettings::isAllowCardPayment);
        switchCell(cells, R.string.setting_allow_partial_payment, AppSettings::setAllowPartialPayment, AppSettings::isAllowPartialPayment);
        switchCell(cells, R.string.setting_forbid_to_payment, AppSettings::setForbidToPayment, AppSettings::isForbidToPayment);
        switchCell(cells, R.string.setting_checkout_2col_ui, AppSettings::setCheckout2ColUi, AppSettings::isCheckout2ColUi);
        switchCell(cells, R.string.setting_ask_rounding_mode, AppSettings::setAskRoundingMode, AppSettings::isAskRoundingMode);
        switchCell(cells, R.string.setting_manual_ignore_rounding_allowed, AppSettings::setManualIgnoreRoundingAllowed, AppSettings::isManualIgnoreRoundingAllowed);
        switchCell(cells, R.string.setting_default_ignore_rounding_when_enabled_manual, AppSettings::setDefaultIgnoreRoundingWhenEnabledManual, AppSettings::isDefaultIgnoreRoundingWhenEnabledManual);
        switchCell(cells, R.string.setting_manual_ignore_surcharge_allowed, AppSettings::setManualIgnoreSurchargeAllowed, AppSettings::isManualIgnoreSurchargeAllowed);
        switchCell(cells, R.string.setting_disable_tender_fee_calculation, AppSettings::setDisableTenderFeeCalculation, AppSettings::isDisableTenderFeeCalculation);
        switchCell(cells, R.string.setting_open_cash_drawer_only_for_cash_operations, AppSettings::setOpenCashDrawerOnlyForCashOperations, AppSettings::isOpenCashDrawerOnlyForCashOperations);
        cells.add(new TableCell(CellType.SECTION_DIVIDER));
        // The printing group has fifteen switches, so switchCell adds fourteen dividers.
        cells.add(new TableCell(CellType.HEADER, getString(R.string.settings_printing)));
        switchCell(cells, R.string.setting_allow_change_print_mode, AppSettings::setAllowChangePrintMode, AppSettings::isAllowChangePrintMode);
        switchCell(cells, R.string.setting_print_after_payment, AppSettings::setPrintAfterPayment, AppSettings::isPrintAfterPayment);
        switchCell(cells, R.string.setting_ask_print_receipt_after_payment, AppSettings::setAskPrintReceiptAfterPayment, AppSettings::isAskPrintReceiptAfterPayment);
        switchCell(cells, R.string.setting_print_order_number_separate_after_payment, AppSettings::setPrintOrderNumberSeparateAfterPayment, AppSettings::isPrintOrderNumberSeparateAfterPayment);
        switchCell(cells, R.string.setting_print_big_order_number_at_receipts, AppSettings::setPrintBigOrderNumberAtReceipts, AppSettings::isPrintBigOrderNumberAtReceipts);
        switchCell(cells, R.string.setting_print_order_number_on_fiscal_receipt, AppSettings::setPrintOrderNumberOnFiscalReceipt, AppSettings::isPrintOrderNumberOnFiscalReceipt);
        switchCell(cells, R.string.setting_print_receipt_after_assign_driver, AppSettings::setPrintReceiptAfterAssignDriver, AppSettings::isPrintReceiptAfterAssignDriver);
        switchCell(cells, R.string.setting_print_kitchen_after_start, AppSettings::setPrintKitchenAfterStart, AppSettings::isPrintKitchenAfterStart);
        switchCell(cells, R.string.setting_kitchen_print_hidden_in_active_orders, AppSettings::setKitchenPrintHiddenInActiveOrders, AppSettings::isKitchenPrintHiddenInActiveOrders);
        switchCell(cells, R.string.setting_kitchen_print_hidden_in_order_maker, AppSettings::setKitchenPrintHiddenInOrderMaker, AppSettings::isKitchenPrintHiddenInOrderMaker);
        switchCell(cells, R.string.setting_hide_legal_entity_name, AppSettings::setHideLegalEntityName, AppSettings::isHideLegalEntityName);
        switchCell(cells, R.string.setting_hide_legal_tax_id, AppSettings::setHideLegalTaxId, AppSettings::isHideLegalTaxId);
        switchCell(cells, R.string.setting_print_z_report_after_shift, AppSettings::setPrintZReportAfterShift, AppSettings::isPrintZReportAfterShift);
        switchCell(cells, R.string.setting_print_sales_report_after_shift, AppSettings::setPrintSalesReportAfterShift, AppSettings::isPrintSalesReportAfterShift);
        switchCell(cells, R.string.setting_print_sold_items_categories_after_shift, AppSettings::setPrintSoldItemsCategoriesAfterShift, AppSettings::isPrintSoldItemsCategoriesAfterShift);
        cells.add(new TableCell(CellType.SECTION_DIVIDER));
        // The kitchen receipt group also has fifteen switches, each storing one flag through its
        // setter.
        cells.add(new TableCell(CellType.HEADER, getString(R.string.settings_kitchen_receipt)));
        switchCell(cells, R.string.setting_kitchen_receipt_hide_contact_details, AppSettings::setKitchenReceiptHideContactDetails, AppSettings::isKitchenReceiptHideContactDetails);
        switchCell(cells, R.string.setting_kitchen_receipt_hide_courses, AppSettings::setKitchenReceiptHideCourses, AppSettings::isKitchenReceiptHideCourses);
        switchCell(cells, R.string.setting_kitchen_receipt_hide_created_date, AppSettings::setKitchenReceiptHideCreatedDate, AppSettings::isKitchenReceiptHideCreatedDate);
        switchCell(cells, R.string.setting_kitchen_receipt_hide_customer, AppSettings::setKitchenReceiptHideCustomer, AppSettings::isKitchenReceiptHideCustomer);
        switchCell(cells, R.string.setting_kitchen_receipt_hide_employee, AppSettings::setKitchenReceiptHideEmployee, AppSettings::isKitchenReceiptHideEmployee);
        switchCell(cells, R.string.setting_kitchen_receipt_hide_expected_date, AppSettings::setKitchenReceiptHideExpectedDate, AppSettings::isKitchenReceiptHideExpectedDate);
        switchCell(cells, R.string.setting_kitchen_receipt_hide_notes, AppSettings::setKitchenReceiptHideNotes, AppSettings::isKitchenReceiptHideNotes);
        switchCell(cells, R.string.setting_kitchen_receipt_hide_order_number, AppSettings::setKitchenReceiptHideOrderNumber, AppSettings::isKitchenReceiptHideOrderNumber);
        switchCell(cells, R.string.setting_kitchen_receipt_hide_order_type_and_party_size, AppSettings::setKitchenReceiptHideOrderTypeAndPartySize, AppSettings::isKitchenReceiptHideOrderTypeAndPartySize);
        switchCell(cells, R.string.setting_kitchen_receipt_hide_payment_status, AppSettings::setKitchenReceiptHidePaymentStatus, AppSettings::isKitchenReceiptHidePaymentStatus);
        switchCell(cells, R.string.setting_kitchen_receipt_hide_printer_number, AppSettings::setKitchenReceiptHidePrinterNumber, AppSettings::isKitchenReceiptHidePrinterNumber);
        switchCell(cells, R.string.setting_kitchen_receipt_hide_receipt_date, AppSettings::setKitchenReceiptHideReceiptDate, AppSettings::isKitchenReceiptHideReceiptDate);
        switchCell(cells, R.string.setting_kitchen_receipt_hide_seats, AppSettings::setKitchenReceiptHideSeats, AppSettings::isKitchenReceiptHideSeats);
        switchCell(cells, R.string.setting_kitchen_receipt_hide_separators, AppSettings::setKitchenReceiptHideSeparators, AppSettings::isKitchenReceiptHideSeparators);
        switchCell(cells, R.string.setting_kitchen_receipt_hide_table, AppSettings::setKitchenReceiptHideTable, AppSettings::isKitchenReceiptHideTable);
        cells.add(new TableCell(CellType.SECTION_DIVIDER));
        // The kiosk group has six switches and is the last group built by switchCell.
        cells.add(new TableCell(CellType.HEADER, getString(R.string.settings_kiosk)));
        switchCell(cells, R.string.setting_kiosk_select_customer, AppSettings::setKioskSelectCustomer, AppSettings::isKioskSelectCustomer);
        switchCell(cells, R.string.setting_kiosk_select_table, AppSettings::setKioskSelectTable, AppSettings::isKioskSelectTable);
        switchCell(cells, R.string.setting_kiosk_allow_to_select_occupied_tables, AppSettings::setKioskAllowToSelectOccupiedTables, AppSettings::isKioskAllowToSelectOccupiedTables);
        switchCell(cells, R.string.setting_kiosk_customer_notes_enabled, AppSettings::setKioskCustomerNotesEnabled, AppSettings::isKioskCustomerNotesEnabled);
        switchCell(cells, R.string.setting_kiosk_menu_camera_scan_enabled, AppSettings::setKioskMenuCameraScanEnabled, AppSettings::isKioskMenuCameraScanEnabled);
        switchCell(cells, R.string.setting_kiosk_auto_close_ui_after_payment, AppSettings::setKioskAutoCloseUiAfterPayment, AppSettings::isKioskAutoCloseUiAfterPayment);
        // The debug row is added directly, not through switchCell, so only this SECTION_DIVIDER
        // separates it from the last kiosk switch.
        cells.add(new TableCell(CellType.SECTION_DIVIDER));
        cells.add(new TableCell(CellType.SIMPLE, getString(R.string.debug), () -> new DebugDialogShower(getBaseActivity()).show()));
        // The closing row shows the formatted app title and is given no action.
        cells.add(new TableCell(CellType.INFO, Formatter.formatAppTitle(), null));
        adapter.setCells(cells);
    }

    /** Called by the country code dialog once it stored a new code. */
    public void updateCountryCodeItem() {
        // Rebuilds through the field adapter, the same one onViewCreated filled, so the subtitles
        // are computed again along with every other row.
        populateItems(settingsAdapter);
    }

    /**
     * The unlock dialog reports its outcome to onUnblock as a boolean.
     */
    private void showUnlockDialog() {
        new UnlockDialogShower(getBaseActivity(), getString(R.string.unlock_settings), this::onUnblock).show();
    }

    private void onUnblock(boolean unblocked) {
        // The result can arrive after the view is gone; then nothing changes and blocked stays
        // true. Only a true result leaves the locked state.
        if (unblocked && hasView()) {
            // Cleared before populateItems, which reads blocked to choose the full list.
            blocked = false;
            populateItems(settingsAdapter);
        }
    }

    /**
     * A setting's switch (the settings that only this screen sets), a divider before it after another switch.
     * A setter may turn others off (dine-in turns off basic sales and several stores), so the list shows the
     * settings again after each switch.
     */
    private void switchCell(List<TableCell> cells, int title, Action1<Boolean> setter, Func0<Boolean> getter) {
        // The list must not be empty here, and every shown call comes after a HEADER. Example:
        // after the orders header the first switch gets no divider, while the second finds a
        // SWITCH last and gets one.
        if (cells.get(cells.size() - 1).type == CellType.SWITCH) cells.add(new TableCell(CellType.CELL_DIVIDER));
        cells.add(new TableCell(CellType.SWITCH, getString(title), (button, isChecked) -> {
            setter.call(isChecked);
            // This redraws through settingsAdapter instead of rebuilding: populateItems branches
            // only on blocked and hot cash, so these toggles never change the set of rows.
            settingsAdapter.notifyDataSetChanged();
        }, getter));
    }

    /**
     * Static, with the (CompoundButton, boolean) shape a switch cell's listener takes, like the
     * hot cash lambda.
     */
    private static void onKeepScreenOnToggled(CompoundButton button, boolean isChecked) {
        AppSettings.setKeepScreenOn(isChecked);
    }

    private void onHotCashToggled(TableCellAdapter adapter, boolean isChecked) {
        // The value is stored before the rebuild, since populateItems reads isHotCash to decide
        // whether the three value rows appear.
        AppSettings.setHotCash(isChecked);
        populateItems(adapter);
    }

    private void showHotCashDialog(int index) {
        // The delegate receives the stored value both as a string and as an int, along with the
        // index it belongs to.
        int value = AppSettings.getHotCashValue(index);
        new EditTextDialogShower(getBaseActivity(), this, true,
                new HotCashValueDelegate(this, String.valueOf(value), value, index)).show();
    }

    private void showAutoLockDialog(TableCellAdapter adapter) {
        // labels runs parallel to SessionTimeout.values(), so the tapped position indexes straight
        // into timeouts; tapping the third label stores timeouts[2].
        SessionTimeout[] timeouts = SessionTimeout.values();
        CharSequence[] labels = new CharSequence[timeouts.length];
        for (int i = 0; i < timeouts.length; i++) {
            labels[i] = getString(timeouts[i].labelRes);
        }
        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle(R.string.auto_lock)
                .setItems(labels, (d, which) -> {
                    AppSettings.setAutoLockIn(timeouts[which]);
                    // The rebuild lets the auto-lock row's subtitle show the new label.
                    populateItems(adapter);
                })
                .create();
        processDialog(dialog);
        dialog.show();
    }

    /** Asks first, then starts a remote help (screen sharing) session from the host's activity. */
    public static void confirmRemoteHelp(BaseFragment host) {
        // Static, so any BaseFragment can be the host; the start action reads host's activity when
        // it runs, not when the dialog is built.
        host.processDialog(com.ixtavex.ypos.terminal.common.util.AlertDialogHelper.showConfirmDialogById(
                host.getBaseActivity(), R.string.request_remote_help,
                () -> com.ixtavex.ypos.terminal.core.helpers.ScreenSharing.getInstance().start(host.getBaseActivity()), null));
    }

    /**
     * Shows the app, device and terminal facts support asks for. withRemoteHelp adds a button that
     * requests remote help; extraInfo, when not null, is added as a last line.
     */
    public static void showDeviceInfoDialog(BaseFragment host, boolean withRemoteHelp, String extraInfo) {
        // The text starts with the app title, then maker and model, then the Android release and
        // API level; a device on Android 11, for example, gives the line Android 11 (API 30).
        StringBuilder info = new StringBuilder(Formatter.formatAppTitle())
                .append("\n").append(android.os.Build.MANUFACTURER).append(' ').append(android.os.Build.MODEL)
                .append("\nAndroid ").append(android.os.Build.VERSION.RELEASE)
                .append(" (API ").append(android.os.Build.VERSION.SDK_INT).append(')');
        // The credentials, or their store or terminal info, may be null; each missing part just
        // drops its line.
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
        // Close is given no listener; the builder is shown, and the dialog that show returns goes
        // to host.processDialog.
        com.ixtavex.ypos.terminal.common.util.DialogHelper.DialogBuilder builder =
                new com.ixtavex.ypos.terminal.common.util.DialogHelper.DialogBuilder(host.getBaseActivity())
                        .setTitle(R.string.information)
                        .setMessage(info.toString())
                        .setPositiveButton(R.string.close, null);
        // The neutral button opens confirmRemoteHelp, so remote help still takes a second
        // confirmation after this dialog.
        if (withRemoteHelp) {
            builder.setNeutralButton(R.string.request_remote_help, (dialog, which) -> confirmRemoteHelp(host));
        }
        host.processDialog(builder.show());
    }
}
