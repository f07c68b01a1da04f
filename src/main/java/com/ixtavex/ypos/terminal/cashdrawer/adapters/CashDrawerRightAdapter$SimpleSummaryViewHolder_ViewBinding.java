/*
 * Connects SimpleSummaryViewHolder's two @BindView TextView fields to their views in the row
 * layout, and clears them again on unbind.
 */
package com.ixtavex.ypos.terminal.cashdrawer.adapters;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixtavex.ypos.terminal.R;

public class CashDrawerRightAdapter$SimpleSummaryViewHolder_ViewBinding implements Unbinder {

    private CashDrawerRightAdapter.SimpleSummaryViewHolder target;

    public CashDrawerRightAdapter$SimpleSummaryViewHolder_ViewBinding(CashDrawerRightAdapter.SimpleSummaryViewHolder target, View view) {
        this.target = target;

        // findRequiredViewAsType throws if the id is missing or the view is not a TextView, and
        // the quoted text names the field in that error.
        target.leftValue = Utils.findRequiredViewAsType(view, R.id.left_value, "field 'leftValue'", TextView.class);
        target.rightValue = Utils.findRequiredViewAsType(view, R.id.right_value, "field 'rightValue'", TextView.class);
    }

    @Override
    public void unbind() {
        CashDrawerRightAdapter.SimpleSummaryViewHolder target = this.target;
        // Unbinding works only once, because the target is nulled below.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        } else {
            this.target = null;
            target.leftValue = null;
            target.rightValue = null;
        }
    }
}
