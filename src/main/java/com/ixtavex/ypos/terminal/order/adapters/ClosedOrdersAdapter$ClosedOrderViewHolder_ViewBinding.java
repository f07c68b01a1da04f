/*
 * Wires each view field of a closed-order row holder to its view in the inflated row and clears
 * those fields again on unbind. Order number, date and amount are required, so a layout lacking
 * any of them fails at bind time. The customer, transactions, points, order type, paid icon and
 * divider views are optional and stay null when the chosen layout omits them, which is why the
 * holder null-checks them. Unbind works once per instance.
 */
package com.ixtavex.ypos.terminal.order.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixtavex.ypos.terminal.R;

public class ClosedOrdersAdapter$ClosedOrderViewHolder_ViewBinding implements Unbinder {
    private ClosedOrdersAdapter.ClosedOrderViewHolder target;

    public ClosedOrdersAdapter$ClosedOrderViewHolder_ViewBinding(ClosedOrdersAdapter.ClosedOrderViewHolder target, View source) {
        this.target = target;

        target.orderNumberLabel = Utils.findRequiredViewAsType(source, R.id.order_number_label, "field 'orderNumberLabel'", TextView.class);
        target.dateLabel = Utils.findRequiredViewAsType(source, R.id.date_label, "field 'dateLabel'", TextView.class);
        // Optional lookups yield null instead of failing, which lets the plain and rich order row
        // layouts share one holder.
        target.customerLabel = Utils.findOptionalViewAsType(source, R.id.customer_label, "field 'customerLabel'", TextView.class);
        target.amountLabel = Utils.findRequiredViewAsType(source, R.id.amount_label, "field 'amountLabel'", TextView.class);
        target.transactionsLabel = Utils.findOptionalViewAsType(source, R.id.transactions_label, "field 'transactionsLabel'", TextView.class);
        target.pointsLabel = Utils.findOptionalViewAsType(source, R.id.points_label, "field 'pointsLabel'", TextView.class);
        target.orderTypeLabel = Utils.findOptionalViewAsType(source, R.id.order_type_label, "field 'orderTypeLabel'", TextView.class);
        target.paidIcon = Utils.findOptionalViewAsType(source, R.id.paid_icon, "field 'paidIcon'", ImageView.class);
        target.commonLiDivider = Utils.findOptionalViewAsType(source, R.id.common_li_divider, "field 'commonLiDivider'", View.class);
    }

    @Override
    public void unbind() {
        ClosedOrdersAdapter.ClosedOrderViewHolder target = this.target;
        // A second unbind throws because the target reference was already dropped.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.orderNumberLabel = null;
        target.dateLabel = null;
        target.customerLabel = null;
        target.amountLabel = null;
        target.transactionsLabel = null;
        target.pointsLabel = null;
        target.orderTypeLabel = null;
        target.paidIcon = null;
        target.commonLiDivider = null;
    }
}
