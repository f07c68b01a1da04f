/*
 * Binding class for the summary fragment. Its constructor first lets the base binding run, then
 * looks up each required TextView in the source view by id and assigns it to the fragment's
 * matching field. unbind reverses this: it nulls every field, then hands off to the base unbind. A
 * second unbind throws.
 */
package com.ixtavex.ypos.terminal.cashdrawer.fragments;

import android.view.View;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.ixtavex.ypos.terminal.R;

public class CashDrawerSummaryFragment_ViewBinding extends CashDrawerBaseFragment_ViewBinding {
    /**
     * Holds the fragment until unbind. A null value means the bindings have already been cleared.
     */
    private CashDrawerSummaryFragment target;

    public CashDrawerSummaryFragment_ViewBinding(CashDrawerSummaryFragment target, View source) {
        // The base binding runs first, so the inherited fields are set before this class's own
        // lookups.
        super(target, source);

        this.target = target;

        // findRequiredViewAsType fails if the id is missing or the view is not a TextView. The
        // quoted field name is used in that error message.
        target.currentDate = Utils.findRequiredViewAsType(source, R.id.current_date, "field 'currentDate'", TextView.class);
        target.calculatedBalance = Utils.findRequiredViewAsType(source, R.id.calculated_balance, "field 'calculatedBalance'", TextView.class);
        target.balance = Utils.findRequiredViewAsType(source, R.id.balance, "field 'balance'", TextView.class);
        target.cashSales = Utils.findRequiredViewAsType(source, R.id.cash_sales, "field 'cashSales'", TextView.class);
        target.refund = Utils.findRequiredViewAsType(source, R.id.refund, "field 'refund'", TextView.class);
        target.cashIn = Utils.findRequiredViewAsType(source, R.id.cash_in, "field 'cashIn'", TextView.class);
        target.cashOut = Utils.findRequiredViewAsType(source, R.id.cash_out, "field 'cashOut'", TextView.class);
        target.bankWithdraw = Utils.findRequiredViewAsType(source, R.id.bank_withdraw, "field 'bankWithdraw'", TextView.class);
        target.tips = Utils.findRequiredViewAsType(source, R.id.tips, "field 'tips'", TextView.class);
        target.surchargeLabel = Utils.findRequiredViewAsType(source, R.id.surcharge_label, "field 'surchargeLabel'", TextView.class);
        target.surcharge = Utils.findRequiredViewAsType(source, R.id.surcharge, "field 'surcharge'", TextView.class);
        target.lastCashierIn = Utils.findRequiredViewAsType(source, R.id.last_cashier_in, "field 'lastCashierIn'", TextView.class);
        target.lastCashierOut = Utils.findRequiredViewAsType(source, R.id.last_cashier_out, "field 'lastCashierOut'", TextView.class);
        target.lastCheckedDate = Utils.findRequiredViewAsType(source, R.id.last_checked_date, "field 'lastCheckedDate'", TextView.class);
    }

    @Override
    public void unbind() {
        CashDrawerSummaryFragment target = this.target;
        // Calling unbind twice throws IllegalStateException, because target was nulled on the
        // first call.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // The reference is cleared before the fields, so a second call fails at the check above.
        this.target = null;

        target.currentDate = null;
        target.calculatedBalance = null;
        target.balance = null;
        target.cashSales = null;
        target.refund = null;
        target.cashIn = null;
        target.cashOut = null;
        target.bankWithdraw = null;
        target.tips = null;
        target.surchargeLabel = null;
        target.surcharge = null;
        target.lastCashierIn = null;
        target.lastCashierOut = null;
        target.lastCheckedDate = null;

        // The base unbind runs last, after this class's fields are cleared, which is the reverse
        // of the order used in the constructor.
        super.unbind();
    }
}
