/*
 * One cash drawer entry with its employee, activity, reason id, amount and time, plus a helper
 * that renders the activity's localized name followed by the formatted amount. CashDrawerAct ties
 * each activity to the numeric string that Gson reads and writes and to a string resource used for
 * display.
 */
package com.ixtavex.ypos.terminal.core.models;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.util.Formatter;

import java.math.BigDecimal;

import org.joda.time.DateTime;

public class CashDrawerItem {

    // @formatter:off
    public Employee      employee;
    public CashDrawerAct activity;
    public String        id;
    public String        reasonId;
    public BigDecimal    amount;
    public DateTime      date;

    // @formatter:on

    public CashDrawerItem() {

    }

    public String getActionPlusAmount(final Context iCtx) {
        // @formatter:off
        String amount = Formatter.formatAmount(this.amount);
        // With no activity only the formatted amount is returned; with an activity such as CashIn
        // the result is its localized label, one space, then the formatted amount.
        return activity != null
                ? iCtx.getString(activity.nameResId) + " " + amount
                : amount;
        // @formatter:on
    }

    // @formatter:off
    public enum CashDrawerAct {
        /**
         * Gson matches these numeric strings, so changing a SerializedName value, or moving it to
         * another constant, changes how received and stored entries are read and written.
         */
        @SerializedName("0")  CashierIn            (R.string.cashier_in),
        @SerializedName("1")  Transaction          (R.string.transaction),
        @SerializedName("2")  BankWithdraw         (R.string.bank_withdraw),
        @SerializedName("3")  CashIn               (R.string.cash_in_act),
        @SerializedName("4")  CashOut              (R.string.cash_out_act),
        @SerializedName("5")  Tips                 (R.string.tips),
        @SerializedName("6")  Refund               (R.string.refund),
        @SerializedName("7")  Check                (R.string.cash_drawer_check),
        @SerializedName("8")  CashierOut           (R.string.cashier_out),
        @SerializedName("9")  ShiftStart           (R.string.shift_start),
        @SerializedName("10") ShiftEnd             (R.string.shift_end),
        @SerializedName("11") XReport              (R.string.xreport),
        @SerializedName("12") ZReport              (R.string.zreport),
        @SerializedName("13") SalesByMenuItemsReport  (R.string.sales_report);
        // @formatter:on

        public int nameResId;

        // @formatter:off
        CashDrawerAct(int aNameResId) {
            nameResId = aNameResId;
        }
        // @formatter:on
    }
}
