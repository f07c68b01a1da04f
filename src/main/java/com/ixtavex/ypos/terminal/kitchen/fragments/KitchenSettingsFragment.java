/*
 * Builds and shows the kitchen terminal's settings as a dialog whose body is a scrolling list of
 * table cells. onCreateDialog inflates the view and runs onViewCreated itself. That creates the
 * adapter, fills it through buildItems, starts loading the current employee and observes settings
 * and header notifications. Each toggle, picker and notification handler writes to AppSettings or
 * HardwareRegister. Where the visible rows or labels depend on the new value, it then calls
 * buildItems again, which replaces the whole cell list. The adapter field also marks the view as
 * already set up and is cleared in onDestroyView.
 */
package com.ixtavex.ypos.terminal.kitchen.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.auth.PosAccount;
import com.ixtavex.ypos.terminal.auth.model.Credentials;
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
import com.ixtavex.ypos.terminal.common.util.DialogHelper;
import com.ixtavex.ypos.terminal.common.util.Formatter;
import com.ixtavex.ypos.terminal.common.util.NotificationCenter;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.core.PosSession;
import com.ixtavex.ypos.terminal.core.api.KitchenApi;
import com.ixtavex.ypos.terminal.core.helpers.BuildFlags;
import com.ixtavex.ypos.terminal.core.helpers.IdleTimeout;
import com.ixtavex.ypos.terminal.core.helpers.NotificationSound;
import com.ixtavex.ypos.terminal.core.helpers.OrderSoundPlayer;
import com.ixtavex.ypos.terminal.core.inventory.ApiCallback;
import com.ixtavex.ypos.terminal.core.models.Employee;
import com.ixtavex.ypos.terminal.core.models.sup.NavHeaderInfo;
import com.ixtavex.ypos.terminal.core.responses.BaseResponse;
import com.ixtavex.ypos.terminal.hardware.escpos.misc.EditTextDialogDelegate;
import com.ixtavex.ypos.terminal.hardware.escpos.misc.EditTextDialogShower;
import com.ixtavex.ypos.terminal.hardware.fragments.HardwareConfigurationFragment;
import com.ixtavex.ypos.terminal.hardware.HardwareDevice;
import com.ixtavex.ypos.terminal.hardware.HardwareRegister;
import com.ixtavex.ypos.terminal.core.errors.PosFail;
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable;
import com.ixtavex.ypos.terminal.core.errors.PosFailType;
import com.ixtavex.ypos.terminal.settings.UiScaleDialogShower;
import com.ixtavex.ypos.terminal.settings.fragments.SettingsFragment;
import com.ixtavex.ypos.terminal.ui.base.DrawerActivity;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

/**
 * Settings shown as a dialog on the kitchen screen.
 */
public class KitchenSettingsFragment extends BaseFragment implements NotificationCenter.NotificationObserver {
    /**
     * Assigned by KitchenSettingsFragment_ViewBinding from the inflated layout and cleared again
     * when the binding is unbound.
     */
    @BindView(R.id.app_toolbar)
    Toolbar toolbar;

    @BindView(R.id.settings_recycler_view)
    RecyclerView recyclerView;

    private View rootView;

    /**
     * Store, terminal and employee details. This stays null until the employee request succeeds or
     * a header notification arrives, and the terminal info row is added only once it is set.
     */
    private NavHeaderInfo navHeader;
    /**
     * Created once per view in onViewCreated and nulled in onDestroyView; while it is non-null,
     * onViewCreated treats the list as already set up and returns early.
     */
    private TableCellAdapter adapter;
    /**
     * Passed to HardwareConfigurationFragment.addDeviceSection each time the printer section is
     * built.
     */
    OperationStage state = new OperationStage();
    private AlertDialog dialog;

    /**
     * Creates the fragment with the dialog layout resource stored in its arguments under the key
     * "layoutIdArg".
     */
    public static BaseFragment newInstance() {
        KitchenSettingsFragment fragment = new KitchenSettingsFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("layoutIdArg", R.layout.settings_f_dialog);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflates the content through the base class with no parent container, because the view
        // is placed into the dialog as its custom view rather than into a fragment container.
        rootView = super.onCreateView(LayoutInflater.from(getActivity()), null, null);
        // Runs the view setup by hand, because the view is created here for the dialog; the
        // adapter guard in onViewCreated keeps any later call from repeating it.
        onViewCreated(rootView, null);

        // Both the Close button and cancelling the dialog end in dismiss(), so the fragment is
        // removed either way.
        dialog = new DialogHelper.DialogBuilder(getActivity())
                .setCustomView(rootView)
                .setPositiveButton(R.string.close, this::onCloseButton)
                .setOnCancelListener(this::onCancel)
                .create();

        return dialog;
    }

    private void onCloseButton(DialogInterface dialogInterface, int which) {
        dismiss();
    }

    public void onCancel(DialogInterface dialogInterface) {
        dismiss();
    }

    /**
     * Called immediately after onCreateView(LayoutInflater, ViewGroup, Bundle) has returned,
     * but before any saved state has been restored in to the view.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Skips setup if the list already exists, so a repeated call neither rebuilds the cells
        // nor registers the observers a second time.
        if (adapter != null) return;

        // Clears the view's padding so the list fills the dialog's content area.
        view.setPadding(0, 0, 0, 0);

        DrawerActivity activity = getBaseNavActivity();

        toolbar.setTitle(R.string.settings);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new TableCellAdapter();
        buildItems(adapter);
        recyclerView.setAdapter(adapter);

        // The list is first shown without the terminal info row; that row appears only after the
        // employee request returns and the list is rebuilt.
        loadNavHeaderInfo();
        // Rebuilds the list when a setting changes elsewhere or a new header is posted;
        // didReceivedNotification handles both ids.
        observe(this, NotificationCenter.settingsChanged, NotificationCenter.navHeaderInfoUpdated);
    }

    /**
     * Request factory for ApiCallback. It casts the session's invoice module API to KitchenApi, so
     * that module must expose a KitchenApi or the cast throws ClassCastException.
     */
    private static Call<BaseResponse<Employee>> getApiService(PosSession session) {
        return ((KitchenApi) session
                .getInvoiceModule().getApi())
                .getCurrentEmployee();
    }

    private void loadNavHeaderInfo() {
        // On failure the exception is only logged, so navHeader stays null and no terminal info
        // row is shown.
        ApiCallback
                .forSubscriber(KitchenSettingsFragment::getApiService)
                .subscribe(this::onNavHeaderLoaded, AppLogger::logException);
    }

    private void onNavHeaderLoaded(BaseResponse<Employee> response) {
        // Combines store and terminal info from the signed-in session's credentials with the
        // employee in the response value, then rebuilds so the info row is added.
        Credentials credentials = PosAccount.getSession().getCredentials();
        navHeader = new NavHeaderInfo(credentials.storeInfo, credentials.terminalInfo, response.value);
        buildItems(adapter);
    }

    ////////////////////////// Items Building //////////////////////////////////////////////////////////////////////////////////////////

    private void buildItems(TableCellAdapter adapter) {
        // Rebuilds the entire cell list from the current settings on every call and hands it to
        // the adapter only at the end. Rows whose presence depends on a setting, such as sound and
        // interval, are added only while that setting is on, so the toggles that change those
        // settings must call this again.
        List<TableCell> cells = new ArrayList<>();

        // Display as Cards.
        cells.add(new TableCell(CellType.SWITCH,
                getString(R.string.display_orders_as_cards), (button, isChecked) -> onDisplayCardsToggled(adapter, button, isChecked), KitchenSettingsFragment::isDisplayCardsEnabled));

        cells.add(new TableCell(CellType.CELL_DIVIDER));

        // Assemble orders.
        cells.add(new TableCell(CellType.SWITCH,
                getString(R.string.turn_on_assembling), KitchenSettingsFragment::onAssemblingToggled, AppSettings::isKitchenAssembleNeeded));

        // The direction and column count rows appear only on large screens and only when
        // BuildFlags is not in its unset state.
        if (!BuildFlags.isUnsetState() && DeviceUtils.isLargeScreen()) {
            cells.add(new TableCell(CellType.CELL_DIVIDER));

            // Left-to-right.
            cells.add(new TableCell(CellType.SWITCH,
                    getString(R.string.display_orders_from_left_to_right), KitchenSettingsFragment::onLeftToRightToggled, AppSettings::isKitchenLeftToRight));

            cells.add(new TableCell(CellType.CELL_DIVIDER));

            // Column count.
            cells.add(new TableCell(CellType.SIMPLE_SUBTITLE,
                    getString(R.string.column_count), KitchenSettingsFragment::columnCountLabel, () -> showColumnCountDialog(adapter)));
        }

        cells.add(new TableCell(CellType.CELL_DIVIDER));

        // Print after done.
        cells.add(new TableCell(CellType.SWITCH,
                getString(R.string.print_after_done), KitchenSettingsFragment::onPrintAfterDoneToggled, AppSettings::isKitchenPrintAfterDone));

        cells.add(new TableCell(CellType.CELL_DIVIDER));

        // Enable Courses.
        cells.add(new TableCell(CellType.SWITCH, getString(R.string.enable_courses),
                null, KitchenSettingsFragment::onCoursesToggled, AppSettings::isCoursesEnabled));


        cells.add(new TableCell(CellType.CELL_DIVIDER));

        // Group Order Items.
        cells.add(new TableCell(CellType.SWITCH,
                getString(R.string.group_order_items_in_kitchen_receipts), null, KitchenSettingsFragment::onGroupItemsToggled, AppSettings::isGroupKitchenOrderItems));

        cells.add(new TableCell(CellType.SECTION_DIVIDER));

        cells.add(new TableCell(CellType.HEADER, getString(R.string.notifications)));

        // Sound notifications.
        cells.add(new TableCell(CellType.SWITCH,
                getString(R.string.sound_notifications), (button, isChecked) -> onSoundNotificationsToggled(adapter, button, isChecked), AppSettings::isNewOrderNotifications));

        // Example: with new-order notifications off, the sound switch is followed directly by the
        // section divider, and the sound and interval rows are absent.
        if (AppSettings.isNewOrderNotifications()) {
            cells.add(new TableCell(CellType.CELL_DIVIDER));

            // Sound notification's sound.
            cells.add(new TableCell(CellType.SIMPLE_SUBTITLE,
                    getString(R.string.sound), KitchenSettingsFragment::soundLabel, () -> showSoundDialog(adapter)));

            cells.add(new TableCell(CellType.CELL_DIVIDER));

            // Sound notification's interval.
            cells.add(new TableCell(CellType.SIMPLE_SUBTITLE,
                    getString(R.string.interval), this::intervalLabel, () -> showDisplayStyleDialog(adapter)));
        }

        cells.add(new TableCell(CellType.SECTION_DIVIDER));

        // Alert old orders (time).
        cells.add(new TableCell(CellType.SWITCH,
                getString(R.string.alert_old_orders), (button, isChecked) -> onAlertOldOrdersToggled(adapter, button, isChecked), AppSettings::isAlertOldOrdersEnabled));

        // The alert time row is added only while old-order alerts are enabled;
        // onAlertOldOrdersToggled rebuilds so it appears or disappears at once.
        if (AppSettings.isAlertOldOrdersEnabled()) {
            cells.add(new TableCell(CellType.CELL_DIVIDER));

            // Alert time.
            cells.add(new TableCell(CellType.SIMPLE_SUBTITLE,
                    getString(R.string.alert_time), this::alertTimeLabel, () -> showAlertTimeDialog(adapter)));
        }

        // The printer section is added only when at least one printer is registered; picking a
        // device there goes through onPrinterPicked.
        List<HardwareDevice> printers = HardwareRegister.getPrinters();
        if (!Utilities.isEmptyCollection(printers)) {
            HardwareConfigurationFragment.addDeviceSection(this,
                    state, cells, R.string.receipt_printer, printers, HardwareRegister.getPrinter(),
                    h -> onPrinterPicked(adapter, h), null, HardwareRegister.DeviceType.KITCHEN_PRINTER);
        }

        cells.add(new TableCell(CellType.SECTION_DIVIDER));

        cells.add(new TableCell(CellType.HEADER, getString(R.string.misc)));

        // Keep screen on.
        cells.add(new TableCell(CellType.SWITCH,
                getString(R.string.keep_screen_on), this::onKeepScreenOnToggled, AppSettings::isKeepScreenOn));

        cells.add(new TableCell(CellType.CELL_DIVIDER));

        // UI Scale.
        cells.add(new TableCell(CellType.SIMPLE_SUBTITLE,
                getString(R.string.user_interface_scale), this::uiScaleLabel, this::showUiScaleSettings));

        cells.add(new TableCell(CellType.CELL_DIVIDER));

        // Open Google Play.
        cells.add(new TableCell(CellType.SIMPLE, getString(R.string.open_in_google_play), null,
                this::openGooglePlay));

        cells.add(new TableCell(CellType.CELL_DIVIDER));

        // Remote help.
        cells.add(new TableCell(CellType.SIMPLE, getString(R.string.request_remote_help), null,
                this::requestRemoteHelp));

        cells.add(new TableCell(CellType.SECTION_DIVIDER));

        // This row needs navHeader, which is set by onNavHeaderLoaded or by a navHeaderInfoUpdated
        // notification; clicking it does nothing.
        if (navHeader != null) {
            cells.add(new TableCell(CellType.INFO, Formatter.formatKitchenTerminalInfo(navHeader), null, KitchenSettingsFragment::onInfoClicked));
        }

        String title = Formatter.formatAppTitle();
        // The app title row is always shown and opens the device info dialog through openHelpPage.
        cells.add(new TableCell(CellType.INFO, title, this::openHelpPage));

        adapter.setCells(cells);
    }

    ////////////////////////// Display Cards //////////////////////////////////////////////////////////////////////////////////////////

    private void onDisplayCardsToggled(TableCellAdapter adapter, CompoundButton button, boolean isChecked) {
        // Stores 1 for cards and 0 otherwise, then rebuilds this list and asks the main activity
        // to lay out the kitchen screen again.
        AppSettings.setKitchenUiType(isChecked ? 1 : 0);
        buildItems(adapter);
        getMainActivity().updateKitchenLayout();
    }

    private static Boolean isDisplayCardsEnabled() {
        // The switch's shown state is read from BuildFlags: it shows as on whenever the build
        // flags are not in the unset state.
        return !BuildFlags.isUnsetState();
    }

    ////////////////////////// Assembling //////////////////////////////////////////////////////////////////////////////////////////

    private static void onAssemblingToggled(CompoundButton button, boolean isChecked) {
        AppSettings.setKitchenAssembleNeeded(isChecked);
    }

    ////////////////////////// Left To Right //////////////////////////////////////////////////////////////////////////////////////////

    private static void onLeftToRightToggled(CompoundButton button, boolean isChecked) {
        AppSettings.setKitchenLeftToRight(isChecked);
    }

    ////////////////////////// Column Count //////////////////////////////////////////////////////////////////////////////////////////

    private static String columnCountLabel() {
        // Inserts the stored count, for example "3", into the columns template string.
        return DeviceUtils.formatString(R.string.template_columns, AppSettings.getKitchenColumnCount() + "");
    }

    private void showColumnCountDialog(TableCellAdapter adapter) {
        List<DialogOptions> options = new ArrayList<>();
        List<Integer> items = new ArrayList<>();
        // Only 2 and 3 columns are offered.
        items.add(2);
        items.add(3);

        for (Integer item : items) {
            // Each option captures its own value; choosing it saves the count and rebuilds so the
            // label shows the new number.
            options.add(new DialogOptions(item.toString(), null, 0, dialog -> onColumnCountPicked(item, adapter, dialog)));
        }

        // The dismiss callback does nothing, so closing the list without a choice leaves the
        // stored count unchanged.
        AlertDialogHelper.showListDialog(options, this.getActivity(), null, true, KitchenSettingsFragment::onColumnDialogDismissed, false, false);
    }

    private void onColumnCountPicked(Integer item, TableCellAdapter adapter, DialogInterface dialogInterface) {
        AppSettings.setKitchenColumnCount(item);
        buildItems(adapter);
    }

    private static void onColumnDialogDismissed() {
        //does nothing
    }

    ////////////////////////// Print After Done //////////////////////////////////////////////////////////////////////////////////////////

    private static void onPrintAfterDoneToggled(CompoundButton button, boolean isChecked) {
        AppSettings.setKitchenPrintAfterDone(isChecked);
    }

    ////////////////////////// Enable Courses //////////////////////////////////////////////////////////////////////////////////////////

    private static void onCoursesToggled(CompoundButton button, boolean isChecked) {
        AppSettings.setCoursesEnabled(isChecked);
    }

    ////////////////////////// Group Order Items ///////////////////////////////////////////////////////////////////////////////////////

    private static void onGroupItemsToggled(CompoundButton button, boolean isChecked) {
        AppSettings.setGroupKitchenOrderItems(isChecked);
    }

    ////////////////////////// Sound Notifications //////////////////////////////////////////////////////////////////////////////////////////

    private void onSoundNotificationsToggled(TableCellAdapter adapter, CompoundButton button, boolean isChecked) {
        // The rebuild adds or removes the sound and interval rows to match the new value.
        AppSettings.setNewOrderNotifications(isChecked);
        buildItems(adapter);
    }

    private static String soundLabel() {
        // The label is the enum constant's toString, which showSoundDialog also uses as option
        // text.
        return AppSettings.getNewOrderSound().toString();
    }

    private void showSoundDialog(TableCellAdapter adapter) {
        List<DialogOptions> options = new ArrayList<>();

        // One option is listed per NotificationSound constant, in declaration order.
        for (NotificationSound item : NotificationSound.values()) {
            options.add(new DialogOptions(item.toString(), null, 0, dialog -> onSoundPicked(item, adapter, dialog)));
        }

        AlertDialogHelper.showListDialog(options, this.getActivity(), null, true, KitchenSettingsFragment::onSoundDialogDismissed, false, false);
    }

    private void onSoundPicked(NotificationSound item, TableCellAdapter adapter, DialogInterface dialogInterface) {
        AppSettings.setNewOrderSound(item);
        // Plays the order sound right after saving so the choice can be heard, then rebuilds to
        // refresh the label.
        OrderSoundPlayer.getInstance().playOrderSound();
        buildItems(adapter);
    }

    private static void onSoundDialogDismissed() {
        //does nothing
    }

    ////////////////////////// Sound Notification's Interval //////////////////////////////////////////////////////////////////////////////////////////

    private String intervalLabel() {
        // Shows the string resource attached to the stored interval value.
        return getString(AppSettings.getNewOrderNotificationsInterval().labelRes);
    }

    private void showDisplayStyleDialog(TableCellAdapter adapter) {
        List<DialogOptions> options = new ArrayList<>();

        // Offers only IdleTimeout.getKitchenValues(); the choice is stored as the new-order
        // notification interval, not as a display style.
        for (IdleTimeout item : IdleTimeout.getKitchenValues()) {
            options.add(new DialogOptions(getString(item.labelRes), null, 0, dialog -> onDisplayStylePicked(item, adapter, dialog)));
        }

        AlertDialogHelper.showListDialog(options, this.getActivity(), null, true, KitchenSettingsFragment::onDisplayStyleDialogDismissed, false, false);
    }

    private void onDisplayStylePicked(IdleTimeout item, TableCellAdapter adapter, DialogInterface dialogInterface) {
        AppSettings.setNewOrderNotificationsInterval(item);
        buildItems(adapter);
    }

    private static void onDisplayStyleDialogDismissed() {
        //does nothing
    }

    ////////////////////////// Alert Old Orders (time) ////////////////////////////////////////////////////////////////////////////////

    private void onAlertOldOrdersToggled(TableCellAdapter adapter, CompoundButton button, boolean isChecked) {
        // The rebuild adds or removes the alert time row to match the new value.
        AppSettings.setAlertOldOrdersEnabled(isChecked);
        buildItems(adapter);
    }

    private String alertTimeLabel() {
        // Example: with a stored age of 15, the label is "15 " followed by the minutes string.
        return AppSettings.getAlertOldOrdersAge() + " " + getString(R.string.minutes);
    }

    private void showAlertTimeDialog(TableCellAdapter adapter) {
        new EditTextDialogShower(getActivity(), this, true, new EditTextDialogDelegate() {

            @Override
            public String getInitialText() {
                // Pre-fills the editor with the currently stored age.
                return AppSettings.getAlertOldOrdersAge() + "";
            }

            @Override
            public void onFinish(String text) {
                try {
                    // Integer.valueOf throws NumberFormatException for empty or non-numeric text;
                    // the catch below handles that the same way as a range failure.
                    Integer alertTime = Integer.valueOf(text);
                    // Accepts 1 to 6000 minutes (100 hours). For example, 0 or 6001 raises
                    // INCORRECT_ALERT_TIME, and the stored age stays unchanged.
                    if (alertTime < 1 || alertTime > 100 * 60) throw new PosFailThrowable(PosFail.fromType(PosFailType.INCORRECT_ALERT_TIME));
                    AppSettings.setAlertOldOrdersAge(alertTime);
                    buildItems(adapter);
                } catch (Exception e) {
                    e.printStackTrace();
                    AppLogger.logException(e);
                    ErrorHandler.createErrorDialog(e);
                }
            }

            @Override
            public String getTitle() {
                return getString(R.string.alert_time);
            }

            @Override
            public boolean numbersOnly() {
                // Requests numeric input; the parse and range check above still apply to whatever
                // text arrives.
                return true;
            }

        }).show();
    }

    ////////////////////////// Printer //////////////////////////////////////////////////////////////////////////////////////////

    private void onPrinterPicked(TableCellAdapter adapter, HardwareDevice printer) {
        // Makes the picked device the selected printer, then rebuilds so the section shows the new
        // selection.
        HardwareRegister.selectPrinter(printer);
        buildItems(adapter);
    }

    ////////////////////////// Keep Screen On //////////////////////////////////////////////////////////////////////////////////////////

    private void onKeepScreenOnToggled(CompoundButton button, boolean isChecked) {
        AppSettings.setKeepScreenOn(isChecked);
        // Saves the flag and then has the hosting activity apply it right away.
        getBaseActivity().updateKeepScreenOn();
    }

    ////////////////////////// UI Scale //////////////////////////////////////////////////////////////////////////////////////////

    private String uiScaleLabel() {
        // Describes the default option reported by UiScaleDialogShower for this fragment.
        return UiScaleDialogShower.defaultOption(this).describe(getContext());
    }

    private void showUiScaleSettings() {
        new UiScaleDialogShower(this).showDialog();
    }

    private static void onInfoClicked() {
        //does nothing
    }

    private void openGooglePlay() {
        DeviceUtils.openGooglePlay(getBaseActivity());
    }

    private void requestRemoteHelp() {
        SettingsFragment.confirmRemoteHelp(this);
    }

    private void openHelpPage() {
        SettingsFragment.showDeviceInfoDialog(this, false, null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the adapter lets the next onViewCreated set the list up again for a new view.
        adapter = null;
    }

    @Override
    public String getLogTag() {
        return "KitchenSettingsFragment";
    }

    @Override
    public void didReceivedNotification(int id, Object... args) {
        // A settings change only needs a rebuild, because every row reads its value from
        // AppSettings when built.
        if (id == NotificationCenter.settingsChanged) {
            buildItems(adapter);
        } else if (id == NotificationCenter.navHeaderInfoUpdated) {
            // Expects the new NavHeaderInfo as the first argument; any other type there throws
            // ClassCastException.
            navHeader = (NavHeaderInfo) args[0];
            buildItems(adapter);
        }
    }

}
