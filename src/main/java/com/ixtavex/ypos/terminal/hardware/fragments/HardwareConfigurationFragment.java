/*
 * Builds the hardware settings screen: one section for each device category that has devices
 * available, followed by a switch for USB scanner and MSR integration. Each section shows the
 * current selection from HardwareRegister and lets the user pick another device, open its
 * configuration or run a test. Every selection callback writes to HardwareRegister and then
 * rebuilds the whole cell list. A hardwareConfigurationChanged notification triggers the same
 * rebuild, so the rows follow the register's current state. Tests run through an Rx Single, with
 * cash drawer tests gated on the session employee's cash register access, and end in a toast on
 * success or an error dialog on failure.
 */
package com.ixtavex.ypos.terminal.hardware.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.auth.PosAccount;
import com.ixtavex.ypos.terminal.ui.base.DrawerActivity;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;
import com.ixtavex.ypos.terminal.common.adapters.CellType;
import com.ixtavex.ypos.terminal.common.adapters.TableCell;
import com.ixtavex.ypos.terminal.common.adapters.TableCellAdapter;
import com.ixtavex.ypos.terminal.common.misc.DialogOptions;
import com.ixtavex.ypos.terminal.common.misc.OperationStage;
import com.ixtavex.ypos.terminal.common.network.ErrorHandler;
import com.ixtavex.ypos.terminal.common.util.AlertDialogHelper;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.NotificationCenter;
import com.ixtavex.ypos.terminal.common.util.Toaster;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.core.PrintManager;
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable;
import com.ixtavex.ypos.terminal.core.errors.PosFailType;
import com.ixtavex.ypos.terminal.core.models.Employee;
import com.ixtavex.ypos.terminal.core.models.FrontEndFeature;
import com.ixtavex.ypos.terminal.hardware.HardwareDevice;
import com.ixtavex.ypos.terminal.hardware.HardwareRegister;
import com.ixtavex.ypos.terminal.hardware.ReceiptPrinter;
import com.ixtavex.ypos.terminal.hardware.models.KitchenPrinterPosition;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import rx.Single;

public class HardwareConfigurationFragment extends BaseFragment implements NotificationCenter.NotificationObserver
{
    @BindView(R.id.app_toolbar)
    Toolbar toolbar;

    @BindView(R.id.settings_recycler_view)
    RecyclerView recyclerView;

    private TableCellAdapter adapter;
    /**
     * Shared by every Test row built on this screen. Each test run marks a per-device key on it
     * and hands its own remover for clearing that mark.
     */
    OperationStage testState = new OperationStage();

    /**
     * The arguments carry only the layout resource, under layoutIdArg. No device state is passed
     * in.
     */
    public static BaseFragment newInstance()
    {
        BaseFragment f = new HardwareConfigurationFragment();
        Bundle args = new Bundle();
        args.putInt("layoutIdArg", R.layout.settings_f);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState)
    {
        super.onViewCreated(v, savedInstanceState);
        DrawerActivity activity = getBaseNavActivity();
        activity.setToolbar(toolbar);
        activity.setTitle(R.string.hardware);
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(activity, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new TableCellAdapter();
        populateItems(adapter);
        recyclerView.setAdapter(adapter);

        if (DeviceUtils.isTablet())
        {
            activity.applyTabletLayout();
            toolbar.setTitle(R.string.hardware);
        }

        // From here on, any hardwareConfigurationChanged post reaches didReceivedNotification,
        // which rebuilds into the adapter field. That field must already be set, which the steps
        // above ensure.
        observe(this, NotificationCenter.hardwareConfigurationChanged);
    }

    /**
     * Builds the full cell list from scratch on each call and replaces the adapter contents with
     * it. A category whose device list is null or empty, as judged by Utilities.isEmptyCollection,
     * is skipped entirely, so no header or divider appears for it. Order is fixed: fiscal printer,
     * receipt printer, cash drawer, PIN pad, secondary PIN pad, LCD, scales, kitchen printers,
     * caller ID, then the scanner switch.
     */
    private void populateItems(TableCellAdapter adapter)
    {
        List<TableCell> cells = new ArrayList<>();

        List<HardwareDevice> list = HardwareRegister.getFiscalDevices();
        if (!Utilities.isEmptyCollection(list))
        {
            addDeviceSection(this, testState, cells, R.string.fiscal_printer, list, HardwareRegister.getFiscalDevice(), (HardwareDevice device) -> setFiscalPrinter(adapter, device), null, HardwareRegister.DeviceType.FISCAL_PRINTER);
        }

        list = HardwareRegister.getPrinters();
        if (!Utilities.isEmptyCollection(list))
        {
            addDeviceSection(this, testState, cells, R.string.receipt_printer, list, HardwareRegister.getPrinter(), (HardwareDevice device) -> setReceiptPrinter(adapter, device), null, HardwareRegister.DeviceType.PRINTER);
        }

        list = HardwareRegister.getCashDrawers();
        if (!Utilities.isEmptyCollection(list))
        {
            addDeviceSection(this, testState, cells, R.string.hardware_cash_drawer, list, HardwareRegister.getCashDrawer(), (HardwareDevice device) -> setCashDrawer(adapter, device), null, HardwareRegister.DeviceType.CASH_DRAWER);
        }

        list = HardwareRegister.getPinPads();
        if (!Utilities.isEmptyCollection(list))
        {
            addDeviceSection(this, testState, cells, R.string.pin_pad, list, HardwareRegister.getPinPad(), (HardwareDevice device) -> setPinPad(adapter, device), null, HardwareRegister.DeviceType.PIN_PAD);
        }

        list = HardwareRegister.getPinPadsSecondary();
        if (!Utilities.isEmptyCollection(list))
        {
            addDeviceSection(this, testState, cells, R.string.pin_pad_secondary, list, HardwareRegister.getPinPadSecondary(), (HardwareDevice device) -> setPinPadSecondary(adapter, device), null, HardwareRegister.DeviceType.PIN_PAD_SECONDARY);
        }

        list = HardwareRegister.getLcds();
        if (!Utilities.isEmptyCollection(list))
        {
            addDeviceSection(this, testState, cells, R.string.lcd, list, HardwareRegister.getLcd(), (HardwareDevice device) -> setLcd(adapter, device), null, HardwareRegister.DeviceType.LCD);
        }

        // Scales offer the visible subset as choices but take the current selection from
        // HardwareRegister.getScales().
        list = HardwareRegister.getVisibleScales();
        if (!Utilities.isEmptyCollection(list))
        {
            addDeviceSection(this, testState, cells, R.string.scales, list, HardwareRegister.getScales(), (HardwareDevice device) -> setScales(adapter, device), null, HardwareRegister.DeviceType.SCALES);
        }

        // Kitchen printers get one section per KitchenPrinterPosition, and every section offers
        // the same device list. The selected device for each comes from the position map and is
        // null when that position has none.
        list = HardwareRegister.getKitchenPrinters();
        if (!Utilities.isEmptyCollection(list))
        {
            Map<KitchenPrinterPosition, ReceiptPrinter> printerMap = HardwareRegister.getKitchenPrinterMap();
            for (KitchenPrinterPosition position : KitchenPrinterPosition.values())
            {
                // The title gets the one-based position appended, so the first position's header
                // is the kitchen_printer string followed by " 1".
                addDeviceSection(this, testState, cells, R.string.kitchen_printer, list, printerMap.get(position), (HardwareDevice device) -> setKitchenPrinter(position, adapter, device), " " + Integer.toString(position.ordinal() + 1), HardwareRegister.DeviceType.KITCHEN_PRINTER);
            }
        }

        list = HardwareRegister.getCallerIds();
        if (!Utilities.isEmptyCollection(list))
        {
            addDeviceSection(this, testState, cells, R.string.caller_id, list, HardwareRegister.getCallerId(), (HardwareDevice device) -> setCallerId(adapter, device), null, HardwareRegister.DeviceType.CALLER_ID);
        }

        // The switch follows a divider even when no device section was added. Its listener writes
        // the setting directly, and its supplier reads the checked state from AppSettings.
        cells.add(new TableCell(CellType.SECTION_DIVIDER));
        cells.add(new TableCell(CellType.SWITCH, getString(R.string.integration_with_usb_scanner_and_msr), null, (buttonView, isChecked) -> onScannerSwitched(buttonView, isChecked), () -> {
                    return AppSettings.isBarcodeScannerMsrEnabled(); }));
        if (cells.isEmpty())
        {
            cells.add(new TableCell(CellType.INFO, getString(R.string.no_available_devices_in_build)));
        }

        adapter.setCells(cells);
    }

    /**
     * Each set method updates HardwareRegister first and then rebuilds. The cell lambdas capture
     * the selected device when the cells are built and would otherwise keep the old one. A null
     * device comes from the picker's "—" option.
     */
    private void setFiscalPrinter(TableCellAdapter adapter, HardwareDevice device)
    {
        HardwareRegister.selectFiscalDevice(device);
        populateItems(adapter);
    }

    private void setReceiptPrinter(TableCellAdapter adapter, HardwareDevice device)
    {
        HardwareRegister.selectPrinter(device);
        populateItems(adapter);
    }

    private void setCashDrawer(TableCellAdapter adapter, HardwareDevice device)
    {
        HardwareRegister.selectCashDrawer(device);
        populateItems(adapter);
    }

    private void setPinPad(TableCellAdapter adapter, HardwareDevice device)
    {
        HardwareRegister.selectPinPad(device);
        populateItems(adapter);
    }

    private void setPinPadSecondary(TableCellAdapter adapter, HardwareDevice device)
    {
        HardwareRegister.selectPinPadSecondary(device);
        populateItems(adapter);
    }

    private void setLcd(TableCellAdapter adapter, HardwareDevice device)
    {
        HardwareRegister.selectLcd(device);
        populateItems(adapter);
    }

    private void setScales(TableCellAdapter adapter, HardwareDevice device)
    {
        HardwareRegister.selectScales(device);
        populateItems(adapter);
    }

    /**
     * The position captured in that section's lambda decides which kitchen slot changes.
     */
    private void setKitchenPrinter(KitchenPrinterPosition position, TableCellAdapter adapter, HardwareDevice device)
    {
        HardwareRegister.selectKitchenPrinter(device, position);
        populateItems(adapter);
    }

    private void setCallerId(TableCellAdapter adapter, HardwareDevice device)
    {
        HardwareRegister.selectCallerId(device);
        populateItems(adapter);
    }

    /**
     * Touches only AppSettings, so the change takes effect at once with no Apply step.
     */
    private static void onScannerSwitched(CompoundButton buttonView, boolean isChecked)
    {
        AppSettings.setBarcodeScannerMsrEnabled(isChecked);
    }

    /**
     * Appends one device section to cellList: a divider unless the list is still empty, a header,
     * and a row naming the selected device. Only when a device is selected does it also add a
     * Configure row (for configurable devices) and a Test row. Public and static so any
     * BaseFragment can build the same section; strings are read from hostFragment, and setting the
     * cells on an adapter is left to the caller. Example: with no selection, the section is only a
     * header and a row showing "—" with the not_selected subtitle.
     */
    public static void addDeviceSection(BaseFragment hostFragment,
                                        OperationStage testState,
                                        List<TableCell> cellList,
                                        int titleId,
                                        List<HardwareDevice> hardwareDevices,
                                        HardwareDevice selectedDevice,
                                        rx.functions.Action1<HardwareDevice> selected,
                                        String subHeaderText,
                                        HardwareRegister.DeviceType type)
    {
        String title;
        String subTitle;
        TableCell commandCell;

        if (!cellList.isEmpty())
        {
            cellList.add(new TableCell(CellType.SECTION_DIVIDER));
        }

        title = hostFragment.getString(titleId);
        if (subHeaderText != null)
        {
            title += subHeaderText;
        }

        cellList.add(new TableCell(CellType.HEADER, title));

        subTitle = selectedDevice == null ? "—" : selectedDevice.getDisplayname();
        // Tapping this row opens the picker, which passes the chosen device, or null for "—", to
        // the selected callback.
        commandCell = new TableCell(CellType.SIMPLE_SUBTITLE, subTitle, () -> showDevicePicker(selected, hardwareDevices, hostFragment));
        commandCell.subtitle = hostFragment.getString(selectedDevice == null ? R.string.not_selected : R.string.active);
        cellList.add(commandCell);

        if (selectedDevice != null)
        {
            if (selectedDevice.isConfigurable())
            {
                cellList.add(new TableCell(CellType.CELL_DIVIDER));
                cellList.add(new TableCell(CellType.SIMPLE, hostFragment.getString(R.string.configure), () -> openDeviceConfiguration(selectedDevice, hostFragment)));
            }

            cellList.add(new TableCell(CellType.CELL_DIVIDER));
            cellList.add(new TableCell(CellType.SIMPLE, hostFragment.getString(R.string.test), () -> runDeviceTest(testState, selectedDevice, type, hostFragment)));
        }
    }

    /**
     * Lists a "—" entry first, then each device in the order given, so the first option always
     * means no device. Each loop iteration declares its own device variable, so every option's
     * lambda calls back with its own device.
     */
    private static void showDevicePicker(rx.functions.Action1<HardwareDevice> selected, List<HardwareDevice> hardwareDevices, BaseFragment hostFragment)
    {
        List<DialogOptions> options = new ArrayList<>();
        options.add(new DialogOptions("—", null, 0, dialog -> selectNoDevice(selected, dialog)));

        for (int i = 0; i < hardwareDevices.size(); i++)
        {
            HardwareDevice device = hardwareDevices.get(i);
            options.add(new DialogOptions(device.getDisplayname(), null, 0, dialog -> selectDevice(selected, device, dialog)));
        }

        AlertDialogHelper.showListDialog(options, hostFragment.getActivity(), hostFragment.getString(R.string.select_device), true, null, false, true);
    }

    private static void selectNoDevice(rx.functions.Action1<HardwareDevice> selected, DialogInterface dialog)
    {
        selected.call(null);
    }

    private static void selectDevice(rx.functions.Action1<HardwareDevice> selected, HardwareDevice device, DialogInterface dialog)
    {
        selected.call(device);
    }

    private static void openDeviceConfiguration(HardwareDevice device, BaseFragment hostFragment)
    {
        device.openConfiguration(hostFragment.getBaseActivity());
    }

    /**
     * Single.just followed by flatMap defers testDevice until subscription, so the state marking
     * and the device test both start inside the chain. doAfterTerminate resets the state after
     * either success or failure. observeOn moves the toast or the error dialog onto the Android
     * main thread.
     */
    private static void runDeviceTest(OperationStage testState, HardwareDevice device, HardwareRegister.DeviceType type, BaseFragment hostFragment)
    {
        OperationStage.DelayedRemover testStateRemover = new OperationStage.DelayedRemover();
        Single.just(Utilities.ignoreToken)
               .flatMap((rx.functions.Func1) (rx.functions.Func1<Object, Single>) o -> testDevice(testState, device, testStateRemover, type, o))
               .doAfterTerminate(() -> resetTestState(testStateRemover))
               .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
               .subscribe(
                       (o) -> showTestDone(hostFragment, o),
                       (o) -> reportError((Throwable) o));
    }

    /**
     * Marks the state under a key built from the device id, so id 7 gives "selected_test_7". It
     * then obtains the test Single from the device, using a retry error handler from PrintManager.
     */
    private static Single testDevice(OperationStage testState, HardwareDevice device, OperationStage.DelayedRemover testStateRemover, HardwareRegister.DeviceType type, Object o)
    {
        testState.run("selected_test_" + device.getId(), testStateRemover);

        Single operation = device.test(PrintManager.createRetryErrorHandler(null, false, false, false, null), type);
        // For a cash drawer, the test Single is returned only from inside the flatMap over the
        // session's current employee, after the permission check for that employee has passed.
        if (type == HardwareRegister.DeviceType.CASH_DRAWER)
        {
            // Opening the cash drawer is only allowed for employees with cash register access
            return PosAccount.getSession().getKitchenModule().getEmployeeObservable()
                           .flatMap((rx.functions.Func1) (rx.functions.Func1<Employee, Single>) employee -> requireCashDrawerAccess(operation, employee));
        }
        else
        {
            return operation;
        }
    }

    /**
     * A PosFailThrowable thrown here, inside the flatMap function, ends the chain with an error.
     * That error reaches reportError, which shows it in a dialog.
     */
    private static Single requireCashDrawerAccess(Single operation, Employee employee)
    {
        if (!employee.hasFeature(FrontEndFeature.CashRegisterAccess))
        {
            throw new PosFailThrowable(PosFailType.PERMISSION_DENIED_ACCESS_CASH_DRAWER);
        }

        return operation;
    }

    private static void resetTestState(OperationStage.DelayedRemover testStateRemover)
    {
        // With a zero delay, the removal is scheduled right after the test terminates.
        testStateRemover.scheduleRemoval(0);
    }

    private static void showTestDone(BaseFragment hostFragment, Object o)
    {
        Toaster.showMessage(hostFragment.getActivity(), R.string.done);
    }

    /**
     * Logs first, then shows a dialog built from the throwable. Used for both device failures and
     * denied cash drawer access.
     */
    private static void reportError(Throwable error)
    {
        AppLogger.logException(error);
        ErrorHandler.createErrorDialog(error);
    }

    @Override
    public void didReceivedNotification(int id, Object... args)
    {
        // Other notification ids are ignored.
        if (id == NotificationCenter.hardwareConfigurationChanged)
        {
            populateItems(adapter);
        }
    }

    @Override
    public String getLogTag()
    {
        return "HardwareConfigurationFragment";
    }
}
