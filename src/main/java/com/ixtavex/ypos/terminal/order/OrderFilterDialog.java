/*
 * Edits a working copy of an orders filter (statuses, types, employees, sort key and direction)
 * and hands the result to a FilterHost. The constructor copies the filter's sets into new
 * ArraySets. Each row's picker updates its own selection field, sets changed and refreshes the row
 * text. OK calls host.applyChanges only if a picker set changed, while Reset clears the selection
 * and applies it at once. show also subscribes to the kitchen employee list; until that list
 * arrives, selected employees read as loading and the employee picker does not open. A cancel by
 * back or outside touch unsubscribes that load.
 */
package com.ixtavex.ypos.terminal.order;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;
import com.ixtavex.ypos.terminal.auth.PosAccount;
import com.ixtavex.ypos.terminal.common.ResourceStrings;
import com.ixtavex.ypos.terminal.common.misc.DialogOptions;
import com.ixtavex.ypos.terminal.common.misc.TitledOption;
import com.ixtavex.ypos.terminal.common.network.ErrorHandler;
import com.ixtavex.ypos.terminal.common.util.AlertDialogHelper;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.common.util.DialogHelper;
import com.ixtavex.ypos.terminal.common.util.Toaster;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.common.views.MultiSelectView;
import com.ixtavex.ypos.terminal.core.helpers.Subscribable;
import com.ixtavex.ypos.terminal.core.models.Employee;
import com.ixtavex.ypos.terminal.core.models.OrderStatus;
import com.ixtavex.ypos.terminal.core.models.OrderType;
import com.ixtavex.ypos.terminal.core.models.OrdersFilter;
import com.ixtavex.ypos.terminal.core.models.OrdersSortSelector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import androidx.collection.ArraySet;
import rx.Subscription;

public class OrderFilterDialog {

    private TextView statusText;
    private TextView typeText;
    private TextView employeeText;
    private TextView sortByText;
    private TextView sortDirectionText;

    /**
     * Working selections. Pickers replace or clear them, and buildChangeSet reads them.
     */
    private Set<OrderStatus> selectedStatuses;
    private Set<OrderType> selectedTypes;
    private Set<String> selectedEmployeeIds;
    /**
     * The sort selector's API value. If it matches no known selector, the row shows the raw key.
     */
    private String sortKey;
    private boolean sortDescending;

    private final FilterHost host;
    private final Context context;
    /**
     * Read once from the host. When true, the types row is dimmed and not clickable, and reset
     * leaves the types alone.
     */
    private final boolean typesLocked;
    /**
     * The four types offered in the type picker. Selecting all four reads "All", the same as
     * selecting none.
     */
    private final OrderType[] orderTypes = {
            OrderType.QUICK,
            OrderType.DELIVERY,
            OrderType.DINE_IN,
            OrderType.TAKE_OUT
    };
    /**
     * The five statuses offered in the status picker. Selecting all five reads "All", the same as
     * selecting none.
     */
    private final OrderStatus[] orderStatuses = {
            OrderStatus.NEW,
            OrderStatus.CONFIRMED,
            OrderStatus.IN_PROGRESS,
            OrderStatus.PREPARED,
            OrderStatus.ASSIGN_TO_DRIVER
    };

    /**
     * Set by every picker's apply, even if the same values are chosen again, so OK applies only
     * after some picker was confirmed.
     */
    private boolean changed;
    /**
     * Null until the subscription delivers. findEmployee and showEmployeeChoices depend on it.
     */
    private List<Employee> employees;
    private Subscription subscription;


    /**
     * Copies the sets into fresh ArraySets so edits stay local until applied.
     */
    public OrderFilterDialog(OrdersFilter filter, FilterHost host) {
        selectedStatuses = new ArraySet<>(filter.statuses);
        selectedTypes = new ArraySet<>(filter.types);
        selectedEmployeeIds = new ArraySet<>(filter.employeeIds);
        sortKey = filter.sort.selector;
        sortDescending = filter.sort.desc;
        this.host = host;
        this.context = host.getContext();
        typesLocked = host.isTypesLocked();
    }

    public void show() {
        subscription = host.addSub(PosAccount.getSession().getKitchenModule().employees().subscribe(
                this::setEmployees,
                OrderFilterDialog::logError
        ));
        // The main dialog is inflated with the host context. The sub-pickers use getContext
        // instead.
        ViewGroup view = (ViewGroup) LayoutInflater.from(host.getHostContext()).inflate(R.layout.activeorders_v_filter, null);
        addStatusesRow(view);
        addTypesRow(view);
        addEmployeesRow(view);
        addSortByRow(view);
        addSortDirectionRow(view);
        DialogHelper.DialogBuilder dialogBuilder = new DialogHelper.DialogBuilder(host.getHostContext())
                .setTitleResId(R.string.orders_filter)
                .setCustomView(view)
                .setWidth(-1)
                .setPositiveButton(R.string.ok_button_text, this::applyFilter)
                .setOnCancelListener(this::onCancelled);
        // In waiter mode only OK is offered, with no Cancel or Reset button.
        if (!AppSettings.isWaiterMode()) {
            dialogBuilder
                    .setNegativeButton(R.string.cancel_button_text, OrderFilterDialog::doNothingReset)
                    .setNeutralButton(R.string.reset, this::onResetClick);
        }
        dialogBuilder.show();
    }

    private static int compareByName(Employee e1, Employee e2) {
        return e1.getFullNameSafe().compareTo(e2.getFullNameSafe());
    }

    private void setEmployees(List<Employee> employees) {
        // Sorts the received list in place by full name, which sets the order of the employee
        // picker. It then redraws the row, replacing "loading" once names are known.
        Collections.sort(employees, (e1, e2) -> compareByName(e1, e2));
        this.employees = employees;
        updateEmployeesText();
    }

    private static void logError(Throwable throwable) {
        AppLogger.logException(throwable);
        ErrorHandler.createErrorDialog(throwable);
    }

    private void applyFilter(DialogInterface dialog, int which) {
        applyIfChanged();
    }

    private void onCancelled(final DialogInterface dialog) {
        cancelSubscription();
    }

    private void onResetClick(DialogInterface dialog, int which) {
        resetFilter();
    }

    private void addSortDirectionRow(ViewGroup view) {
        ViewStub viewStub = (ViewStub) view.findViewById(R.id.activeorders_sort_direction);
        View layout = viewStub.inflate();
        TextView labelTextView = (TextView) layout.findViewById(R.id.textview_label);
        labelTextView.setText(R.string.sort_direction);
        sortDirectionText = (TextView) layout.findViewById(R.id.textview_value);
        // Passing false means the row is clickable, so sort direction is always editable.
        setRowEnabled(layout, false, this::onSortDirectionClick);
        updateSortDirectionText();
    }

    private void onSortDirectionClick(View view) {
        showSortDirectionChoices();
    }

    private void showSortDirectionChoices() {
        ArrayList<DialogOptions> selectOptions = new ArrayList<>();

        // Offers descending (true) first, then ascending (false). Each option's lambda captures
        // its own Boolean.
        for (final Boolean sortObject : new Boolean[] {true, false}) {
            selectOptions.add(new DialogOptions(context.getString(OrdersFilter.Sort.getDescLocResId(sortObject)),
                    dialog1 -> selectSortDirection(sortObject, dialog1)));
        }

        AlertDialogHelper.showPopupMenu(selectOptions, sortDirectionText, context);
    }

    private void selectSortDirection(Boolean sortObject, DialogInterface dialog) {
        changed = true;
        sortDescending = sortObject;
        updateSortDirectionText();
    }

    private void updateSortDirectionText() {
        sortDirectionText.setText(OrdersFilter.Sort.getDescLocResId(sortDescending));
    }

    private void addSortByRow(ViewGroup view) {
        ViewStub viewStub = (ViewStub) view.findViewById(R.id.activeorders_sort_by);
        View layout = viewStub.inflate();
        TextView labelTextView = (TextView) layout.findViewById(R.id.textview_label);
        labelTextView.setText(R.string.sort_by);
        sortByText = (TextView) layout.findViewById(R.id.textview_value);
        setRowEnabled(layout, false, this::onSortByClick);
        updateSortByText();
    }

    private void onSortByClick(View view) {
        showSortByChoices();
    }

    private void showSortByChoices() {
        ArrayList<DialogOptions> selectOptions = new ArrayList<>();

        // One option per value from getCValues. Choosing one stores its API value, not the enum.
        for (OrdersSortSelector ordersSortSelector : OrdersSortSelector.Companion.getCValues()) {
            selectOptions.add(new DialogOptions(context.getString(ordersSortSelector.getLocResId()),
                    dialog1 -> selectSortBy(ordersSortSelector, dialog1)));
        }

        AlertDialogHelper.showPopupMenu(selectOptions, sortByText, context);
    }

    private void selectSortBy(OrdersSortSelector OrdersSortSelector, DialogInterface dialog) {
        changed = true;
        sortKey = OrdersSortSelector.getApiValue();
        updateSortByText();
    }

    private void updateSortByText() {
        // find returns null for a key it does not know, which leads to the raw-key branch.
        OrdersSortSelector selector = OrdersSortSelector.find(sortKey);

        if (selector != null) {
            sortByText.setText(selector.getLocResId());
        } else {
            sortByText.setText(sortKey);
        }
    }

    private void cancelSubscription() {
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
    }

    private void addEmployeesRow(ViewGroup view) {
        ViewStub viewStub = (ViewStub) view.findViewById(R.id.activeorders_employees);
        View layout = viewStub.inflate();
        TextView labelTextView = (TextView) layout.findViewById(R.id.textview_label);
        labelTextView.setText(R.string.employees);
        employeeText = (TextView) layout.findViewById(R.id.textview_value);
        // Dimmed and not clickable only in waiter mode when the setting forbids changing the
        // employee filter.
        setRowEnabled(layout, AppSettings.isWaiterMode() && !AppSettings.isChangeEmployeeFilterInWaiterMode(), this::onEmployeesClick);
        updateEmployeesText();
    }

    private void onEmployeesClick(View view) {
        showEmployeeChoices();
    }

    private void updateEmployeesText() {
        if (Utilities.isEmptyCollection(selectedEmployeeIds)) {
            employeeText.setText(R.string.all);
        } else {
            Resources resources = context.getResources();
            // When IDs are selected but the list has not loaded, shows loading. setEmployees
            // redraws later.
            if (employees == null) {
                employeeText.setText(R.string.loading);
                return;
            }
            // n names need n-1 separators when n ≥ 2. For example, 3 IDs make 5 slots (name, ", ",
            // name, ", ", name), and 1 ID makes 1 slot.
            CharSequence[] arr = new CharSequence[selectedEmployeeIds.size() + (selectedEmployeeIds.size() >= 2 ? selectedEmployeeIds.size() - 1 : 0)];
            Iterator<String> typeIterator = selectedEmployeeIds.iterator();

            for (int i = 0; i < arr.length; i++) {
                // Odd indexes hold separators, and even indexes take the next ID from the
                // iterator.
                if (i % 2 == 1 && selectedEmployeeIds.size() >= 2) {
                    arr[i] = ", ";
                } else {
                    String id = typeIterator.next();
                    Employee employee = findEmployee(id);
                    // An ID that is not in the loaded list shows as UNKNOWN.
                    arr[i] = employee == null ? "UNKNOWN" : employee.getFullNameSafe();
                }
            }

            employeeText.setText(TextUtils.concat(arr));
        }
    }

    /**
     * Linear scan using a null-tolerant comparison on userId. It returns the first match or null,
     * and it expects employees to be non-null.
     */
    private Employee findEmployee(String id) {
        for (int i = 0; i < employees.size(); i++) {
            Employee employee = employees.get(i);

            if (Utilities.equalsSafe(employee.userId, id)) {
                return employee;
            }
        }
        return null;
    }

    /**
     * Clears the sets in place and restores the default selector, descending. It applies
     * immediately, whether or not anything was changed.
     */
    private void resetFilter() {
        selectedStatuses.clear();
        if (!typesLocked) {
            selectedTypes.clear();
        }
        selectedEmployeeIds.clear();
        sortKey = OrdersSortSelector.defaultVal.getApiValue();
        sortDescending = true;
        host.applyChanges(buildChangeSet());
    }

    private void applyIfChanged() {
        if (changed) {
            host.applyChanges(buildChangeSet());
        }
    }

    private OrdersFilter.ChangeSet buildChangeSet() {
        return new OrdersFilter.ChangeSet(selectedStatuses, selectedTypes, selectedEmployeeIds, sortKey, sortDescending);
    }

    private void addTypesRow(ViewGroup view) {
        ViewStub viewStub = (ViewStub) view.findViewById(R.id.activeorders_types);
        View layout = viewStub.inflate();
        TextView labelTextView = (TextView) layout.findViewById(R.id.textview_label);
        labelTextView.setText(R.string.type);
        typeText = (TextView) layout.findViewById(R.id.textview_value);
        // Disabled when types are locked or in waiter mode.
        setRowEnabled(layout, typesLocked || AppSettings.isWaiterMode(), this::onTypesClick);
        updateTypesText();
    }

    private void onTypesClick(View view) {
        showTypeChoices();
    }

    /**
     * A true flag dims the row to 60% alpha and attaches no listener. A false flag attaches the
     * listener at full alpha.
     */
    private void setRowEnabled(View layout, boolean disabled, View.OnClickListener listener) {
        if (disabled) {
            layout.setAlpha(0.6f);
        } else {
            layout.setOnClickListener(listener);
        }
    }

    private void updateTypesText() {
        // For example, 2 of the 4 types selected shows "Quick, Delivery"-style names with icons. 0
        // or 4 selected shows "All".
        if (selectedTypes.size() == 0 || selectedTypes.size() == orderTypes.length) {
            typeText.setText(R.string.all);
        } else {
            Resources resources = context.getResources();
            // Same name-and-separator sizing as the employee row: n entries plus n-1 commas.
            CharSequence[] arr = new CharSequence[selectedTypes.size() + (selectedTypes.size() >= 2 ? selectedTypes.size() - 1 : 0)];
            Iterator<OrderType> typeIterator = selectedTypes.iterator();

            for (int i = 0; i < arr.length; i++) {
                if (i % 2 == 1 && selectedTypes.size() >= 2) {
                    arr[i] = ", ";
                } else {
                    OrderType type = typeIterator.next();
                    arr[i] = type.getNameWithIcon(resources);
                }
            }

            typeText.setText(TextUtils.concat(arr));
        }
    }

    private void showTypeChoices() {
        List<TitledOption<OrderType>> choices = new ArrayList<>();
        Resources resources = context.getResources();

        for (int i = 0; i < orderTypes.length; i++) {
            final OrderType type = orderTypes[i];
            // Each option starts checked if its type is already selected. applyTypeChoices later
            // reads the options' selected flags.
            choices.add(new TitledOption<>(type.getNameWithIcon(resources), type, selectedTypes.contains(type)));
        }

        new DialogHelper.DialogBuilder(host.getContext())
                .setTitleResId(R.string.order_types)
                .setCustomView(new MultiSelectView(host.getContext(), choices, -1, false))
                .setWidth(-1)
                .setViewPadding(0)
                .setPositiveButton(R.string.ok_button_text, (dialog, which) -> applyTypeChoices(choices, dialog, which))
                .setNegativeButton(R.string.cancel_button_text, OrderFilterDialog::doNothingCancel)
                .show();
    }

    /**
     * Rebuilds the set from the checked options, keeping orderTypes order. Cancel never reaches
     * here, so selectedTypes stays as it was.
     */
    private void applyTypeChoices(List<TitledOption<OrderType>> choices, DialogInterface dialog, int which) {
        changed = true;
        selectedTypes = new ArraySet<>();

        for (int i = 0; i < choices.size(); i++) {
            TitledOption<OrderType> option = choices.get(i);

            if (option.selected) {
                selectedTypes.add(option.value);
            }
        }
        updateTypesText();
    }


    /**
     * Supplies two contexts: getHostContext for inflating the main dialog, and getContext for
     * pickers and resources. Also supplies the fragment for the searchable list and applyChanges
     * for the result.
     */
    public interface FilterHost extends ResourceStrings, Subscribable {

        void applyChanges(OrdersFilter.ChangeSet changeSet);

        Context getHostContext();

        BaseFragment getFragment();

        Context getContext();

        boolean isTypesLocked();
    }

    private void addStatusesRow(ViewGroup view) {
        ViewStub viewStub = (ViewStub) view.findViewById(R.id.activeorders_statuses);
        View layout = viewStub.inflate();
        TextView labelTextView = (TextView) layout.findViewById(R.id.textview_label);
        labelTextView.setText(R.string.status);
        statusText = (TextView) layout.findViewById(R.id.textview_value);
        // Disabled in waiter mode.
        setRowEnabled(layout, AppSettings.isWaiterMode(), this::onStatusesClick);
        updateStatusesText();
    }

    private void onStatusesClick(View view) {
        showStatusChoices();
    }

    private void updateStatusesText() {
        // "All" is shown for none or all five statuses. Otherwise the names are joined with commas
        // as in the type row.
        if (selectedStatuses.size() == 0 || selectedStatuses.size() == orderStatuses.length) {
            statusText.setText(R.string.all);
        } else {
            Resources resources = context.getResources();
            CharSequence[] arr = new CharSequence[selectedStatuses.size() + (selectedStatuses.size() >= 2 ? selectedStatuses.size() - 1 : 0)];
            Iterator<OrderStatus> typeIterator = selectedStatuses.iterator();

            for (int i = 0; i < arr.length; i++) {
                if (i % 2 == 1 && selectedStatuses.size() >= 2) {
                    arr[i] = ", ";
                } else {
                    arr[i] = typeIterator.next().getNameWithIcon(resources);
                }
            }

            statusText.setText(TextUtils.concat(arr));
        }
    }

    private void showStatusChoices() {
        List<TitledOption<OrderStatus>> choices = new ArrayList<>();
        Resources resources = context.getResources();

        for (int i = 0; i < orderStatuses.length; i++) {
            OrderStatus status = orderStatuses[i];
            choices.add(new TitledOption<>(status.getNameWithIcon(resources), status, selectedStatuses.contains(status)));
        }

        new DialogHelper.DialogBuilder(host.getContext())
                .setTitleResId(R.string.order_statuses)
                .setCustomView(new MultiSelectView(host.getContext(), choices, -1, false))
                .setWidth(-1)
                .setViewPadding(0)
                .setPositiveButton(R.string.ok_button_text, (dialog, which) -> applyStatusChoices(choices, dialog, which))
                .setNegativeButton(R.string.cancel_button_text, OrderFilterDialog::doNothing)
                .show();
    }

    /**
     * Like applyTypeChoices, this replaces the set with the checked options in orderStatuses
     * order.
     */
    private void applyStatusChoices(List<TitledOption<OrderStatus>> choices, DialogInterface dialog, int which) {
        changed = true;
        selectedStatuses = new ArraySet<>();

        for (int i = 0; i < choices.size(); i++) {
            TitledOption<OrderStatus> option = choices.get(i);

            if (option.selected) {
                selectedStatuses.add(option.value);
            }
        }
        updateStatusesText();
    }

    private void showEmployeeChoices() {
        // Without the loaded list there is nothing to pick from, so only a loading toast is shown.
        if (employees == null) {
            Toaster.showMessage(host.getContext(), R.string.loading);
            return;
        }

        List<TitledOption<Employee>> choices = new ArrayList<>();

        for (int i = 0; i < employees.size(); i++) {
            Employee employee = employees.get(i);
            // Pre-checked by matching userId against the selected IDs.
            choices.add(new TitledOption<>(employee.getFullNameSafe(), employee, selectedEmployeeIds.contains(employee.userId)));
        }

        // Item clicks do nothing here. The two trailing lambdas either apply the checked options
        // or clear the selection.
        AlertDialogHelper.showSearchableListDialog(choices,
                host.getFragment(),
                host.getString(R.string.select_employees),
                null,
                OrderFilterDialog::doNothingEmployee,
                true,
                () -> applyEmployeeChoices(choices),
                this::clearEmployees

        );
    }

    private static void doNothingEmployee(Employee employee) {

    }

    private void applyEmployeeChoices(List<TitledOption<Employee>> choices) {
        // Clears in place, then re-adds the userId of every checked option.
        selectedEmployeeIds.clear();

        for (int i = 0; i < choices.size(); i++) {
            TitledOption<Employee> option = choices.get(i);

            if (option.selected) {
                selectedEmployeeIds.add(option.value.userId);
            }
        }

        updateEmployeesText();
        changed = true;
    }

    private void clearEmployees() {
        selectedEmployeeIds.clear();
        updateEmployeesText();
        changed = true;
    }

    private static void doNothing(DialogInterface dialog, int which) {

    }

    private static void doNothingCancel(DialogInterface dialog, int which) {
    }

    private static void doNothingReset(DialogInterface dialog, int which) {
    }

}
