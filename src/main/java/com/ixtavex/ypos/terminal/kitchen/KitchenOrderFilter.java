/*
 * Shows the kitchen order filter dialog, where the user narrows orders by menu category, printer
 * position and delivery date, and writes the choices into the shared filter state. Each row's
 * options are built from that state the first time they are needed and then cached, so sub-dialogs
 * and labels read and change the same lists. Changes stay in these working copies until OK or
 * Reset on the main dialog copies them into the state and calls the fragment's onFilterApplied.
 * Cancel and dismissal leave the state as it was.
 */
package com.ixtavex.ypos.terminal.kitchen;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.DatePicker;
import android.widget.TextView;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.misc.DialogOptions;
import com.ixtavex.ypos.terminal.common.misc.TitledOption;
import com.ixtavex.ypos.terminal.common.util.AlertDialogHelper;
import com.ixtavex.ypos.terminal.common.util.DialogHelper;
import com.ixtavex.ypos.terminal.common.util.Formatter;
import com.ixtavex.ypos.terminal.common.util.Ref;
import com.ixtavex.ypos.terminal.common.views.MultiSelectView;
import com.ixtavex.ypos.terminal.core.models.KitchenMenuCategory;
import com.ixtavex.ypos.terminal.hardware.models.KitchenPrinterPosition;
import com.ixtavex.ypos.terminal.kitchen.fragments.KitchenOrderListFragment;
import com.ixtavex.ypos.terminal.kitchen.filter.KitchenFilter;
import com.ixtavex.ypos.terminal.common.dialogs.TitledDatePickerDialog;
import com.ixtavex.ypos.terminal.ui.base.BaseActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeFieldType;
import org.joda.time.DateTimeZone;

public class KitchenOrderFilter {

    private TextView printersValue;
    private TextView categoriesValue;
    private TextView deliveryValue;

    /**
     * Working copy of the category choices, built once from the state's categories; selected flags
     * changed here reach the state only on save. It is never rebuilt, so unsaved edits are still
     * there when this instance shows the filter again.
     */
    private List<TitledOption<KitchenMenuCategory>> categoryItems;
    /**
     * Same pattern for printers, one option per printer position, seeded from the state's printer
     * mask.
     */
    private List<TitledOption<KitchenPrinterPosition>> printerItems;

    /**
     * Holder for the chosen delivery date, seeded from the state's lastUpdated on first use; a
     * null value means any time.
     */
    private Ref<DateTime> deliveryTime;

    private final KitchenOrderListFragment fragment;
    private final KitchenFilter state;

    /**
     * Set when a save finds at least one category whose selection differs from the state's.
     */
    private boolean categoriesChanged;

    public KitchenOrderFilter(KitchenOrderListFragment fragment, KitchenFilter state) {
        this.fragment = fragment;
        this.state = state;
    }

    public void show() {

        ViewGroup filterView = (ViewGroup) LayoutInflater.from(fragment.getBaseActivity()).inflate(R.layout.kitchen_v_filter, null);

        setupCategoryRow(filterView);
        setupPrinterRow(filterView);
        setupDeliveryRow(filterView);

        // OK saves all three selections and notifies the fragment, Reset restores and saves the
        // defaults at once, and Cancel or dismissal saves nothing.
        new DialogHelper
                .DialogBuilder(fragment.getBaseActivity())
                .setTitleResId(R.string.orders_filter)
                .setCustomView(filterView)
                .setWidth(-1)
                .setPositiveButton(R.string.ok_button_text, (params, which) -> onOkClick(params, which))
                .setNegativeButton(R.string.cancel_button_text, (params, which) -> ignoreNegativeClick(params, which))
                .setNeutralButton(R.string.reset, (params, which) -> onResetClick(params, which))
                .setOnCancelListener((DialogInterface.OnCancelListener) params -> onDismissed(params))
                .show();
    }

    private void onOkClick(DialogInterface params, int which) {
        saveDeliveryTime_and_more();
    }

    private void onResetClick(DialogInterface params, int which) {
        resetFilters();
    }

    private void onDismissed(DialogInterface params) {
        onFilterDismissed();
    }

    private void setupDeliveryRow(ViewGroup filterView) {

        // The row is inflated from a stub in the freshly inflated layout, so each call to show
        // builds new rows and value views while the cached options are reused.
        ViewStub stub = filterView.findViewById(R.id.expected_date);
        View row = stub.inflate();

        TextView labelView = row.findViewById(R.id.textview_label);
        labelView.setText(R.string.delivery_time);

        deliveryValue = row.findViewById(R.id.textview_value);
        row.setOnClickListener(v -> onDeliveryClick(v));

        updateDeliveryLabel();
    }

    private void onDeliveryClick(View v) {
        showDeliveryOptions();
    }

    private void updateDeliveryLabel() {
        Ref<DateTime> deliveryTime = getDeliveryTime();
        if (deliveryTime.value == null) {
            deliveryValue.setText(R.string.any);
        } else {
            DateTime localDateTime = deliveryTime.value;
            String dateTime = Formatter.formatDateTime(localDateTime, false, false, false);
            deliveryValue.setText(dateTime);
        }
    }

    /**
     * Seeds lazily from state.lastUpdated, so a reopened dialog starts from the last saved date;
     * later picks change only this holder until a save.
     */
    private Ref<DateTime> getDeliveryTime() {
        if (deliveryTime == null) {
            deliveryTime = new Ref<>(state.lastUpdated);
        }
        return deliveryTime;
    }

    /**
     * Offers two choices: Any clears the date, and the other opens the date picker.
     */
    private void showDeliveryOptions() {
        BaseActivity activity = fragment.getBaseActivity();
        ArrayList<DialogOptions> items = new ArrayList<>();
        items.add(new DialogOptions(activity.getString(R.string.any), null, 0, params -> clearDeliveryTime(params)));
        items.add(new DialogOptions(activity.getString(R.string.pick_date_of_delivery), null, 0, params -> onPickDateSelected(params)));
        AlertDialogHelper.showListDialog(items, activity, null, true, null, false, false);
    }

    /**
     * Only the working holder is cleared; the state keeps its date until OK or Reset.
     */
    private void clearDeliveryTime(DialogInterface params) {
        getDeliveryTime().value = null;
        updateDeliveryLabel();
    }

    private void onPickDateSelected(DialogInterface params) {
        showDatePicker();
    }

    private void setupPrinterRow(ViewGroup filterView) {

        ViewStub stub = filterView.findViewById(R.id.kitchen_printers);
        View row = stub.inflate();

        TextView labelView = row.findViewById(R.id.textview_label);
        labelView.setText(R.string.printers);

        printersValue = row.findViewById(R.id.textview_value);
        // Long selections wrap to at most four lines before being cut off with marquee
        // ellipsizing.
        printersValue.setMaxLines(4);
        printersValue.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        row.setOnClickListener(v -> onPrintersClick(v));

        updatePrintersLabel();
    }

    private void onPrintersClick(View v) {
        showPrinterDialog();
    }

    /**
     * Shows "all" when every option is selected, which includes an empty list. Otherwise it joins
     * the selected labels with commas in list order, so A and C selected out of A, B, C gives "A,
     * C". When nothing is selected it shows a dash instead of an empty string.
     */
    private void updatePrintersLabel() {
        List<TitledOption<KitchenPrinterPosition>> printers = getPrinterItems();
        boolean all = true;

        for (TitledOption<KitchenPrinterPosition> printer : printers) {
            if (!printer.selected) {
                all = false;
                break;
            }
        }

        if (all) {
            printersValue.setText(R.string.all);
        } else {
            StringBuilder sb = new StringBuilder();

            for (TitledOption<KitchenPrinterPosition> printer : printers) {
                if (printer.selected) {
                    if (sb.length() != 0) {
                        sb.append(", ");
                    }

                    CharSequence title = printer.label;
                    sb.append(title);
                }
            }

            String value = sb.toString();

            if (value.isEmpty()) {
                value = fragment.getString(R.string.dash);
            }

            printersValue.setText(value);
        }
    }

    /**
     * Builds one option per printer position, in enum order. Each label is the printer string plus
     * a space plus the ordinal plus one, so the first position ends in " 1". An option starts
     * selected when its position is contained in the state's printer mask.
     */
    private List<TitledOption<KitchenPrinterPosition>> getPrinterItems() {
        if (printerItems == null) {
            Resources resources = fragment.getResources();
            printerItems = new ArrayList<>();

            KitchenPrinterPosition[] positions = KitchenPrinterPosition.values();

            for (int i = 0; i < positions.length; i++) {
                KitchenPrinterPosition position = positions[i];
                int index = position.ordinal();

                String label = resources.getString(R.string.printer) + " " + (index + 1);

                TitledOption<KitchenPrinterPosition> option = new TitledOption<>(label, position, position.containsIn(state.printerPositions));

                printerItems.add(option);
            }
        }
        return printerItems;
    }

    /**
     * Wraps each state category with its safe name and current isSelected flag, in the state's
     * order; the option keeps the category so saving can write the flag back.
     */
    private List<TitledOption<KitchenMenuCategory>> getCategoryItems() {
        if (categoryItems == null) {
            categoryItems = new ArrayList<>();

            for (int i = 0; i < state.categories.size(); i++) {
                KitchenMenuCategory item = state.categories.get(i);
                TitledOption<KitchenMenuCategory> option = new TitledOption<>(item.getNameSafe(), item, item.isSelected);
                categoryItems.add(option);
            }
        }
        return categoryItems;
    }

    private void setupCategoryRow(ViewGroup filterView) {

        ViewStub stub = filterView.findViewById(R.id.kitchen_categories);
        View row = stub.inflate();

        TextView labelView = row.findViewById(R.id.textview_label);
        labelView.setText(R.string.categories);

        categoriesValue = row.findViewById(R.id.textview_value);
        categoriesValue.setMaxLines(4);
        categoriesValue.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        row.setOnClickListener(v -> onCategoriesClick(v));

        updateCategoriesLabel();
    }

    private void onCategoriesClick(View v) {
        showCategoryDialog();
    }

    /**
     * Same rule as the printer label: "all", a comma-joined list of selected names, or a dash.
     */
    private void updateCategoriesLabel() {
        List<TitledOption<KitchenMenuCategory>> categories = getCategoryItems();
        boolean all = true;

        for (TitledOption<KitchenMenuCategory> category : categories) {
            if (!category.selected) {
                all = false;
                break;
            }
        }

        if (all) {
            categoriesValue.setText(R.string.all);
        } else {
            StringBuilder sb = new StringBuilder();

            for (TitledOption<KitchenMenuCategory> category : categories) {
                if (category.selected) {
                    if (sb.length() != 0) {
                        sb.append(", ");
                    }

                    CharSequence title = category.label;
                    sb.append(title);
                }
            }

            String value = sb.toString();

            if (value.isEmpty()) {
                value = fragment.getString(R.string.dash);
            }

            categoriesValue.setText(value);
        }
    }

    /**
     * The picker allows dates from five years before to one year after the current moment.
     */
    private void showDatePicker() {
        final Context context = fragment.getContext();
        final Calendar max = Calendar.getInstance();
        max.add(Calendar.YEAR, 1);
        final Calendar min = Calendar.getInstance();
        min.add(Calendar.YEAR, -5);
        DateTime dt = getDeliveryTime().value;

        // With no chosen date the picker opens on today; a stored date is first moved to the
        // device's default zone so the shown day matches local time.
        if (dt == null) {
            dt = DateTime.now().withTimeAtStartOfDay();
        } else {
            dt = dt.withZone(DateTimeZone.getDefault());
        }

        final int mYear = dt.get(DateTimeFieldType.year());
        // Joda months run 1 to 12 while DatePicker months run 0 to 11, so March (3) opens the
        // picker at month 2; onDateSet adds the one back.
        final int mMonth = dt.get(DateTimeFieldType.monthOfYear()) - 1;
        final int mDay = dt.get(DateTimeFieldType.dayOfMonth());

        // The date-set listener given here does nothing; the custom OK button below reads the
        // picker directly and then dismisses the dialog.
        final TitledDatePickerDialog dialog = new TitledDatePickerDialog(context, (view, year, month, day) -> ignoreDateChange(view, year, month, day), mYear, mMonth, mDay);
        dialog.updateTitle(context.getString(R.string.select_delivery_time));
        final DatePicker picker = dialog.getDatePicker();
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.ok), (dialogInterface, which) -> onDatePickerOk(picker, dialog, dialogInterface, which));
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (dialogInterface, which) -> dismissDatePicker(dialog, dialogInterface, which));
        picker.setMinDate(min.getTimeInMillis());
        picker.setMaxDate(max.getTimeInMillis());
        dialog.show();
    }

    private void onDatePickerOk(DatePicker picker, TitledDatePickerDialog dialog, DialogInterface dialogInterface, int which) {
        onDateSet(picker, picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
        dialog.dismiss();
    }

    private void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // Keeps only the picked calendar day at the start of that day in the default zone, so
        // picker month 11, day 31 gives December 31 at local midnight.
        getDeliveryTime().value = DateTime.now().withDate(year, monthOfYear + 1, dayOfMonth).withTimeAtStartOfDay();
        updateDeliveryLabel();
    }

    /**
     * Unlike the sub-dialog resets, this one writes the defaults straight into the state and
     * notifies the fragment: every category and printer selected and no delivery date.
     */
    private void resetFilters() {
        selectAll(getCategoryItems());
        updateCategoriesLabel();
        selectAll(getPrinterItems());
        updatePrintersLabel();
        getDeliveryTime().value = null;
        updateDeliveryLabel();
        saveCategorySelection();
        savePrinterMask();
        saveDeliveryTime();
        fragment.onFilterApplied();
    }

    private void saveDeliveryTime() {
        state.lastUpdated = getDeliveryTime().value;
    }

    private void savePrinterMask() {
        state.printerPositions = KitchenPrinterPosition.toMask(getPrinterItems());
    }

    /**
     * All three state fields are written before the fragment is told the filter was applied, so it
     * sees the complete new selection.
     */
    private void saveDeliveryTime_and_more() {
        saveCategorySelection();
        savePrinterMask();
        saveDeliveryTime();
        fragment.onFilterApplied();
    }

    /**
     * Copies each option's flag back into its category object; categories whose flag already
     * matches are left alone and do not set categoriesChanged.
     */
    private void saveCategorySelection() {
        List<TitledOption<KitchenMenuCategory>> categories = getCategoryItems();

        for (int i = 0; i < categories.size(); i++) {
            TitledOption<KitchenMenuCategory> option = categories.get(i);
            if (option.value.isSelected != option.selected) {
                categoriesChanged = true;
                option.value.isSelected = option.selected;
            }
        }
    }

    /**
     * The multi-select view gets the cached option list; OK only refreshes the row label and Reset
     * selects every option, so neither writes the state.
     */
    private void showCategoryDialog() {
        List<TitledOption<KitchenMenuCategory>> categories = getCategoryItems();
        MultiSelectView filterView = new MultiSelectView(fragment.getContext(), categories, -1, false);

        new DialogHelper
                .DialogBuilder(fragment.getContext())
                .setTitleResId(R.string.categories)
                .setCustomView(filterView)
                .setWidth(-1)
                .setPadding(0)
                .setPositiveButton(R.string.ok_button_text, (dialog, which) -> onCategoryOk(dialog, which))
                .setNeutralButton(R.string.reset, (dialog, which) -> onCategoryReset(dialog, which))
                .setNegativeButton(R.string.cancel_button_text, (dialog, which) -> ignoreCancelClick(dialog, which))
                .show();
    }

    private void onCategoryOk(DialogInterface dialog, int which) {
        updateCategoriesLabel();
    }

    private void onCategoryReset(DialogInterface dialog, int which) {
        selectAll(getCategoryItems());
        updateCategoriesLabel();
    }

    /**
     * Same flow as the category dialog, over the printer options.
     */
    private void showPrinterDialog() {
        List<TitledOption<KitchenPrinterPosition>> printers = getPrinterItems();

        MultiSelectView filterView = new MultiSelectView(fragment.getContext(), printers, -1, false);

        new DialogHelper
                .DialogBuilder(fragment.getContext())
                .setTitleResId(R.string.printers)
                .setCustomView(filterView)
                .setWidth(-1)
                .setPadding(0)
                .setPositiveButton(R.string.ok_button_text, (dialog, which) -> onPrinterOk(dialog, which))
                .setNeutralButton(R.string.reset, (dialog, which) -> onPrinterReset(dialog, which))
                .setNegativeButton(R.string.cancel_button_text, (dialog, which) -> ignoreDialogClick(dialog, which))
                .show();
    }

    private void onPrinterOk(DialogInterface dialog, int which) {
        updatePrintersLabel();
    }

    private void onPrinterReset(DialogInterface dialog, int which) {
        selectAll(getPrinterItems());
        updatePrintersLabel();
    }

    /**
     * Sets every option's selected flag to true; an empty list is left unchanged.
     */
    private <T> void selectAll(List<TitledOption<T>> options) {
        for (int i = 0; i < options.size(); i++) {
            TitledOption<T> item = options.get(i);
            item.selected = true;
        }
    }

    private static void ignoreDialogClick(DialogInterface params, int which) {

    }

    private static void ignoreDateChange(DatePicker view, int year, int month, int day) {

    }

    private static void dismissDatePicker(TitledDatePickerDialog dialog, DialogInterface dialogInterface, int which) {
        dialog.dismiss();
    }

    private static void ignoreCancelClick(DialogInterface params, int which) {

    }

    private static void ignoreNegativeClick(DialogInterface params, int which) {

    }

    /**
     * Reached when the main filter dialog is cancelled; nothing is saved, so the state keeps its
     * earlier values while the cached options keep any unsaved edits.
     */
    private void onFilterDismissed() {

    }
}
