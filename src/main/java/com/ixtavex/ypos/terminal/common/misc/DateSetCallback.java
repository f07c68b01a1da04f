/*
 * Callback for a picked date, with a flag for whether a long click set it.
 */
package com.ixtavex.ypos.terminal.common.misc;

import android.widget.DatePicker;

public interface DateSetCallback {

    void call(DatePicker view, int year, int monthOfYear, int dayOfMonth, boolean fromLongClick);
}
