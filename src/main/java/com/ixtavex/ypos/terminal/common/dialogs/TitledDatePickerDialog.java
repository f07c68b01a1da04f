/*
 * Date picker dialog that shows a caller-set title in place of the selected date, putting it back
 * after each date change, with 8 dp of padding above the picker.
 */
package com.ixtavex.ypos.terminal.common.dialogs;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

import com.ixtavex.ypos.terminal.common.util.DeviceUtils;

public class TitledDatePickerDialog extends DatePickerDialog {

    /**
     * Null until updateTitle runs, so a date change before that sets a null title.
     */
    private CharSequence title;

    public TitledDatePickerDialog(Context context, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
        super(context, callBack, year, monthOfYear, dayOfMonth);
        getDatePicker().setPadding(0, DeviceUtils.dpToPx(8.0F), 0, 0);
    }

    public void updateTitle(CharSequence title) {
        this.title = title;
        setTitle(title);
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int month, int day) {
        super.onDateChanged(view, year, month, day);
        // Keep the custom title instead of the date the dialog would show
        this.setTitle(title);
    }
}
