/*
 * Shows a dialog for editing an inventory act filter: a search text, a preset time period, and
 * start and end dates. The current filter arrives as JSON in the arguments, is parsed into a
 * working copy when the dialog is built, and is changed in place by the period menu and the date
 * pickers, which redraw the labels after each change. OK and Reset both save the filter and send
 * it back as JSON to the target fragment's onActivityResult before dismissing; Cancel dismisses
 * without sending anything. The caller must set a target fragment, because the result is delivered
 * straight to it.
 */
package com.ixtavex.ypos.terminal.inventory.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.gridlayout.widget.GridLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.textfield.TextInputLayout;
import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.misc.DatePickerDialogs;
import com.ixtavex.ypos.terminal.common.misc.DateSetCallback;
import com.ixtavex.ypos.terminal.common.util.DialogHelper;
import com.ixtavex.ypos.terminal.common.util.Formatter;
import com.ixtavex.ypos.terminal.common.util.JsonUtils;
import com.ixtavex.ypos.terminal.core.models.InventoryActFilterWrapper;
import com.ixtavex.ypos.terminal.core.models.TimePeriod;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class InventoryActFilterFragment extends androidx.fragment.app.DialogFragment {

    @BindView(R.id.edit_order_search)
    EditText editSearch;
    @BindView(R.id.edit_order_search_layout)
    TextInputLayout editSearchLayout;
    @BindView(R.id.closedorders_period_date_start)
    ViewStub dateStartStub;
    @BindView(R.id.closedorders_period_date_end)
    ViewStub dateEndStub;
    @BindView(R.id.closedorders_period_stub)
    ViewStub periodStub;

    /**
     * Working copy of the filter; edits land here and reach the caller only through
     * saveAndReturnResult.
     */
    private InventoryActFilterWrapper filter;
    private TextView periodValue;
    private TextView dateStartValue;
    private TextView dateEndValue;

    public static InventoryActFilterFragment newInstance(InventoryActFilterWrapper currentFilter) {
        InventoryActFilterFragment fragment = new InventoryActFilterFragment();

        Bundle args = new Bundle();
        args.putString("extra_search_filter", JsonUtils.toJson(currentFilter));
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Parsed on every dialog build, so edits not yet applied are lost when the dialog is
        // recreated.
        filter = InventoryActFilterWrapper.fromJson(getArguments().getString("extra_search_filter"));

        View view = getActivity().getLayoutInflater().inflate(R.layout.closed_orders_filter_f, null);

        GridLayout gridLayout = (GridLayout) view.findViewById(R.id.gridLayout);

        // A single column stacks the grid's children vertically.
        gridLayout.setColumnCount(1);
        gridLayout.setUseDefaultMargins(false);

        // Binding must come before loadSearchText and initPeriodAndDateViews, which use the bound
        // fields.
        ButterKnife.bind(this, view);

        loadSearchText();

        initPeriodAndDateViews();

        // Overrides the layout's search hint with the act label.
        editSearchLayout.setHint(getString(R.string.act));

        return new DialogHelper.Builder(getActivity())
                .setPositiveButton(R.string.ok_button_text, this::onOkClick)
                .setNeutralButton(R.string.reset, this::onResetClick)
                .setNegativeButton(R.string.cancel_button_text, this::onCancelClick)
                .setView(view)
                .setWidth(320)
                .create();
    }

    private void onOkClick(DialogInterface dialogInterface, int i) {
        applyFilter();
    }

    private void onResetClick(DialogInterface dialogInterface, int i) {
        resetFilter();
    }

    private void onCancelClick(DialogInterface dialogInterface, int i) {
        closeDialog();
    }

    private void initPeriodAndDateViews() {
        // A view stub can be inflated only once, so this must run a single time per dialog view.
        View periodView = periodStub.inflate();
        ((TextView) periodView.findViewById(R.id.textview_label)).setText(R.string.period);
        periodValue = (TextView) periodView.findViewById(R.id.textview_value);
        periodView.setOnClickListener(this::showPeriodMenu);

        View dateStartView = dateStartStub.inflate();
        ((TextView) dateStartView.findViewById(R.id.textview_label)).setText(R.string.date_start);
        dateStartValue = (TextView) dateStartView.findViewById(R.id.textview_value);

        // One callback serves both pickers; the start flag it receives tells onDateSet which bound
        // to change.
        DateSetCallback listener = this::onDateSet;

        View dateEndView = dateEndStub.inflate();
        ((TextView) dateEndView.findViewById(R.id.textview_label)).setText(R.string.date_end);
        dateEndValue = (TextView) dateEndView.findViewById(R.id.textview_value);

        dateStartView.setOnClickListener((view -> showStartDatePicker(listener, view)));
        dateEndView.setOnClickListener((view -> showEndDatePicker(listener, view)));

        refreshPeriodLabels();
    }

    private void showPeriodMenu(View view) {
        hideKeyboard();
        PopupMenu popupMenu = new PopupMenu(getActivity(), periodValue, 5);

        List<androidx.core.util.Pair<TimePeriod, Integer>> pairList = new ArrayList<>();

        // The custom period is set only by picking dates.
        for (TimePeriod period : TimePeriod.values()) {
            if (period != TimePeriod.CUSTOM) {
                pairList.add(new androidx.core.util.Pair<>(period, period.locResId));
            }
        }

        for (androidx.core.util.Pair<TimePeriod, Integer> pair : pairList) {
            // Each menu item captures its own pair, so clicking it applies that period.
            popupMenu.getMenu().add(pair.second).setOnMenuItemClickListener(menuItem -> this.onPeriodSelected(pair, menuItem));
        }

        popupMenu.show();
    }

    private boolean onPeriodSelected(androidx.core.util.Pair<TimePeriod, Integer> pair, MenuItem lastMenuItem) {
        filter.applyTimePeriod(pair.first);
        refreshPeriodLabels();
        // Returning true marks the menu click as handled.
        return true;
    }

    private void onDateSet(DatePicker imposter, int year, int month, int dayOfMonth, boolean start) {
        // DatePicker months count from zero, so picking 5 March arrives as month 2 and becomes 3
        // for Joda; the time is then moved to the start of that day in the default zone.
        DateTime newDate = DateTime.now().withDate(year, month + 1, dayOfMonth).withTimeAtStartOfDay();
        // An end date covers the whole selected day.
        if (!start)
            newDate = newDate.withTime(23, 59, 59, 999);

        // Only a real change switches the period to custom; re-picking the shown date, such as the
        // same end day at 23:59:59.999, keeps the preset period.
        boolean dirty = false;

        if (start) {
            if (filter.dateStart.getMillis() != newDate.getMillis()) {
                filter.dateStart = newDate;
                dirty = true;
            }
        } else {
            if (filter.dateEnd.getMillis() != newDate.getMillis()) {
                filter.dateEnd = newDate;
                dirty = true;
            }
        }
        if (dirty) {
            filter.applyTimePeriod(TimePeriod.CUSTOM);
            refreshPeriodLabels();
        }
    }

    private void showStartDatePicker(DateSetCallback listener, View view) {
        // The picker opens on the filter's current start date and answers through the shared
        // callback.
        DatePickerDialogs.INSTANCE.showDatePicker(true, getContext(), getDate(true), 0, listener);
    }

    private void showEndDatePicker(DateSetCallback listener, View view) {
        DatePickerDialogs.INSTANCE.showDatePicker(false, getContext(), getDate(false), 0, listener);
    }

    /**
     * Supplies the date a picker opens on for the chosen bound.
     */
    private DateTime getDate(boolean start) {
        return start ? filter.dateStart : filter.dateEnd;
    }

    private void refreshPeriodLabels() {
        // The period label is always set; the date labels are blank for all time and formatted
        // from the filter otherwise.
        periodValue.setText(filter.timePeriod.locResId);
        if (filter.timePeriod != TimePeriod.ALL_TIME) {
            dateStartValue.setText(Formatter.formatDateTime(filter.dateStart, false, false, false));
            dateEndValue.setText(Formatter.formatDateTime(filter.dateEnd, false, false, false));
        } else {
            dateStartValue.setText("");
            dateEndValue.setText("");
        }
    }

    private void loadSearchText() {
        editSearch.setText(filter.searchText);
    }

    /**
     * Hides the keyboard before the period menu opens; does nothing once the fragment has no
     * activity.
     */
    private void hideKeyboard() {
        androidx.fragment.app.FragmentActivity activity = getActivity();

        if (activity != null) {
            InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

            editSearch.clearFocus();

            inputManager.hideSoftInputFromWindow(editSearch.getWindowToken(), 0);
        }
    }

    public String getLogTag() {
        return "InventoryActFilterFragment";
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }


    private void prepareApply() {
    }

    private void applyFilter() {
        prepareApply();
        saveAndReturnResult();
        dismiss();
    }

    private void closeDialog() {
        dismiss();
    }

    private void resetFilter() {
        // Reset swaps in a fresh filter and still returns it, so the caller receives the cleared
        // filter rather than no result.
        filter = InventoryActFilterWrapper.Companion.newInstance();
        editSearch.setText("");
        saveAndReturnResult();
        dismiss();
    }

    private void saveAndReturnResult() {
        Intent intent = new Intent();

        // The search text is read from the field only here, so typing alone changes nothing until
        // OK or Reset.
        filter.searchText = editSearch.getText().toString();

        // The filter is saved before the JSON copy for the caller is made.
        filter.saveFilter();

        intent.putExtra("extra_search_filter", JsonUtils.toJson(filter));

        // The result goes straight to the target fragment with RESULT_OK and the target request
        // code, without passing through an activity.
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
    }

}
