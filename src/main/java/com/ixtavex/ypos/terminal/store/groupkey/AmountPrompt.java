/*
 * Opens a numeric entry dialog for either a quantity (titled with the unit's name) or a price for
 * one item, and hands the entered BigDecimal to the caller's callback. A static timestamp, set
 * whenever an amount is entered, holds back prompts that arrive too soon after the last entry.
 * Cancelling the dialog does nothing.
 */
package com.ixtavex.ypos.terminal.store.groupkey;

import android.os.SystemClock;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.util.Formatter;
import com.ixtavex.ypos.terminal.common.util.ThreadUtils;
import com.ixtavex.ypos.terminal.core.models.menu.wcf.UOM;
import com.ixtavex.ypos.terminal.store.AmountInputDialog;
import com.ixtavex.ypos.terminal.ui.base.BaseActivity;

import java.math.BigDecimal;

import rx.functions.Action1;

public class AmountPrompt
{
    // Time of the last entered amount; prompts opened too soon after it are postponed
    private static long lastCallTime;
    
    public static void showAmountPrompt(final boolean amount, final UOM uom, final Action1<BigDecimal> callback, final BaseActivity activity) {
        // Example: an amount entered at 1000 ms and a request at 1200 ms gives 200 < 300, so the
        // prompt is retried at about 1500 ms, when 500 >= 300 lets it open. A retry goes through
        // this same check, so it can be postponed again.
        if (SystemClock.elapsedRealtime() - AmountPrompt.lastCallTime < 300L) {
            ThreadUtils.runDelayed(() -> retryShowAmountPrompt(amount, uom, callback, activity), 300);
            return;
        }
        final String string = amount ? activity.getString(R.string.specify_amount) + ", " + UOM.getNameSafe(uom)
                : activity.getString(R.string.specify_price_for_one_item);
        // The starting text is the formatted value 1 with "0" appended in quantity mode and
        // nothing appended in price mode.
        final StringBuilder append = new StringBuilder().append(Formatter.formatAmount(new BigDecimal(1)));
        String s;
        if (amount) {
            s = "0";
        }
        else {
            s = "";
        }
        new AmountInputDialog(activity, string, append.append(s).toString(), result -> onAmountEntered(callback, result), () -> noOP(), amount, uom).show();
    }
    
    private static void retryShowAmountPrompt(final boolean amount, final UOM uom, final Action1<BigDecimal> callback, final BaseActivity activity) {
        showAmountPrompt(amount, uom, callback, activity);
    }
    
    private static void onAmountEntered(final Action1<BigDecimal> callback, final BigDecimal result) {
        // Recorded before the callback runs, so any prompt the callback opens straight away falls
        // inside the 300 ms window and is postponed.
        AmountPrompt.lastCallTime = SystemClock.elapsedRealtime();
        callback.call(result);
    }
    
    private static void noOP() {
    }
    
}
