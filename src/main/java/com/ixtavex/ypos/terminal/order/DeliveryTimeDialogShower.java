/*
 * Lets the user pick a delivery date and time and hands the result to the order screen controller.
 * show() builds the dialog, fills the two labels and wires the date and time layouts to pickers.
 * Each picker writes into the single deliveryTime field and refreshes the labels. OK passes the
 * current value to setDeliveryTime and closes the dialog, while Cancel closes it without passing
 * anything.
 */
package com.ixtavex.ypos.terminal.order;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.dialogs.TitledDatePickerDialog;
import com.ixtavex.ypos.terminal.common.util.AlertDialogHelper;
import com.ixtavex.ypos.terminal.common.util.Clock;
import com.ixtavex.ypos.terminal.common.util.DialogHelper;
import com.ixtavex.ypos.terminal.common.util.Formatter;
import com.ixtavex.ypos.terminal.order.checkout.OrderScreenController;
import com.ixtavex.ypos.terminal.order.fragments.OrderCheckoutFragment;
import com.ixtavex.ypos.terminal.ui.base.BaseActivity;

import org.joda.time.DateTime;
import org.joda.time.DateTimeFieldType;

public class DeliveryTimeDialogShower {

    private final OrderScreenController listener;
    private DateTime deliveryTime;
    private final BaseActivity activity;
    private AlertDialog dialog;
    private ViewHolder holder;

    public DeliveryTimeDialogShower(OrderCheckoutFragment host,
                                    OrderScreenController orderScreenController,
                                    DateTime deliveryTime) {
        this.activity = host.getBaseActivity();
        this.listener = orderScreenController;
        this.deliveryTime = deliveryTime;
        // When no time is given, the starting value is 15 minutes after Clock.now().
        if (this.deliveryTime == null) {
            this.deliveryTime = Clock.now().plusMinutes(15);
        }
    }

    public void show() {
        ViewGroup root = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.order_d_delivery_time, null);
        holder = new ViewHolder(root);
        dialog = new DialogHelper.DialogBuilder(activity)
            .setTitleResId(R.string.select_delivery_time)
            .setCustomView(root)
            .setPositiveButton(R.string.ok_button_text, (dlg, which) -> {
            })
            .setNegativeButton(R.string.cancel_button_text, (dlg, which) -> {
            })
            .create();

        activity.processDialog(dialog);
        dialog.show();
        // The positive button is handled here instead of through the builder's listener
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> onOkClick());
        updateLabels();
        holder.dateLayout.setOnClickListener(v -> onDateClick());
        holder.timeLayout.setOnClickListener(v -> onTimeClick());
    }

    private void onOkClick() {
        submit();
    }

    private void onDateClick() {
        showDatePicker();
    }

    private void onTimeClick() {
        showTimePicker();
    }

    private void showDatePicker() {
        int year = deliveryTime.get(DateTimeFieldType.year());
        // Joda months run from 1 to 12 and DatePicker months from 0 to 11, so March is 3 here and
        // 2 in the picker; onDateChanged adds the 1 back.
        int month = deliveryTime.get(DateTimeFieldType.monthOfYear()) - 1;
        int day = deliveryTime.get(DateTimeFieldType.dayOfMonth());

        TitledDatePickerDialog d = new TitledDatePickerDialog(activity, (view, year1, monthOfYear, dayOfMonth) -> {
        }, year, month, day);
        d.updateTitle(activity.getString(R.string.pick_date_of_delivery));
        final DatePicker datePicker = d.getDatePicker();
        // The picker's own date-set callback is empty; its positive button is replaced so the
        // chosen date is read from the DatePicker and applied through onDateChanged.
        d.setButton(DialogInterface.BUTTON_POSITIVE,
                activity.getString(android.R.string.ok),
                (dialog, which) -> {
                    onDateChanged(datePicker, datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                    d.dismiss();
                });
        d.setButton(DialogInterface.BUTTON_NEGATIVE,
                activity.getString(android.R.string.cancel),
                (dialog, which) -> {
                    d.dismiss();
                });
        DateTime now = Clock.now();
        // Selectable dates run from today to two years ahead, counted from the moment the picker
        // opens.
        datePicker.setMinDate(now.getMillis());
        datePicker.setMaxDate(now.plusYears(2).getMillis());
        d.show();
    }

    private void showTimePicker() {
        int hour = deliveryTime.getHourOfDay();
        int minutes = deliveryTime.getMinuteOfHour();
        TimePickerDialog d = new TimePickerDialog(activity, (view, hourOfDay, minute) -> {
            DateTime now = Clock.now();
            // A time that has already passed today cannot be chosen
            if (now.toLocalDate().equals(deliveryTime.toLocalDate()) &&
                (now.getHourOfDay() > hourOfDay ||
                 (now.getHourOfDay() == hourOfDay && now.getMinuteOfHour() >= minute))) {
                // On rejection deliveryTime is left unchanged. If it is 14:30 now and the chosen
                // date is today, 14:30 or earlier is refused and 14:31 is taken; on any other date
                // every time passes.
                AlertDialogHelper.showErrorDialog(activity, activity.getString(R.string.cannot_select_time_from_past));
                return;
            }
            // Seconds and milliseconds are zeroed and the date part is kept.
            deliveryTime = deliveryTime.withTime(hourOfDay, minute, 0, 0);
            updateLabels();
        }, hour, minutes, true);
        d.setTitle(R.string.select_delivery_time);
        d.show();
    }

    private void onDateChanged(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
        // A new date keeps the hour and minute already chosen.
        deliveryTime = deliveryTime.withDate(year, monthOfYear + 1, dayOfMonth);
        updateLabels();
    }

    private void updateLabels() {
        holder.date.setText(Formatter.formatDateTime(deliveryTime, false, true, false));
        holder.time.setText(Formatter.formatDate(deliveryTime));
    }

    private void submit() {
        listener.setDeliveryTime(deliveryTime);
        // The isShowing guard means dismiss is only called while the dialog is still on screen.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Holds the four bound views; show() attaches click handling to the layouts and updateLabels()
     * writes the two text fields.
     */
    public static class ViewHolder {
        @BindView(R.id.date)
        EditText date;
        @BindView(R.id.date_layout)
        View dateLayout;
        @BindView(R.id.time)
        EditText time;
        @BindView(R.id.time_layout)
        View timeLayout;

        public ViewHolder(ViewGroup root) {
            ButterKnife.bind(this, root);
        }
    }
}
