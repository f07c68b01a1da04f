/*
 * Shows a titled date picker for choosing a start or end date, seeded from the given date or a
 * default and limited to five years back and one year ahead. The chosen year, month and day reach
 * onDateSet only through the OK button, together with isStart.
 */
package com.ixtavex.ypos.terminal.common.misc

import android.content.Context
import android.content.DialogInterface
import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.common.dialogs.TitledDatePickerDialog
import org.joda.time.DateTime
import org.joda.time.DateTimeFieldType
import org.joda.time.DateTimeZone
import java.util.Calendar

object DatePickerDialogs {

    @JvmOverloads
    fun showDatePicker(isStart: Boolean, context: Context?, date: DateTime?, titleRes: Int, onDateSet: DateSetCallback) {
        val dateInCurrentTimezone = (date?.withZone(DateTimeZone.getDefault()))

        val maxDate = Calendar.getInstance()
        maxDate.add(Calendar.YEAR, +1)

        val minDate = Calendar.getInstance()
        minDate.add(Calendar.YEAR, -5)

        var date = dateInCurrentTimezone
        if (date == null) {
            // With no date, a start defaults to midnight on the first of the current month, and an
            // end defaults to the current moment.
            date = if (isStart) DateTime.now().dayOfMonth().withMinimumValue().withTimeAtStartOfDay() else DateTime.now()
        }

        val year = date.get(DateTimeFieldType.year())
        // Joda months run from 1 to 12 while the picker expects 0 to 11, so March (3) becomes 2.
        val month = date.get(DateTimeFieldType.monthOfYear()) - 1
        val day = date.get(DateTimeFieldType.dayOfMonth())

        // The constructor's listener is empty; the result is read back from the picker in the OK
        // handler below.
        val dialog = TitledDatePickerDialog(context, { _, _, _, _ -> }, year, month, day)

        // A titleRes of 0 selects the default start or end title, depending on isStart.
        dialog.updateTitle(context!!.getString(if (titleRes == 0) if (isStart) R.string.date_start else R.string.date_end else titleRes))

        val datePicker = dialog.datePicker
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.ok)) { _, _ ->
            onDateSet.call(datePicker, datePicker.year, datePicker.month, datePicker.dayOfMonth, isStart)
            dialog.dismiss()
        }

        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.cancel)) { _, _ -> dialog.dismiss() }
        datePicker.minDate = minDate.timeInMillis
        datePicker.maxDate = maxDate.timeInMillis
        dialog.show()
    }
}
