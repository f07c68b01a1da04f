/*
 * Fills the five views of an OrderViewHolder from a root view and clears them again in unbind. The
 * order number label is looked up as required. The other four are optional, so they stay null when
 * the layout lacks them. A binding can be unbound only once.
 */
package com.ixtavex.ypos.terminal.order.fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixtavex.ypos.terminal.R;

public class ActiveOrdersMapFragment$OrderViewHolder_ViewBinding implements Unbinder {
    private ActiveOrdersMapFragment.OrderViewHolder target;

    /**
     * A required lookup throws if the id is missing or the view has another type. Optional lookups
     * return null instead, which is why bind and bindDriver check those four fields for null.
     */
    public ActiveOrdersMapFragment$OrderViewHolder_ViewBinding(ActiveOrdersMapFragment.OrderViewHolder target,
                                                               View source) {
        this.target = target;

        target.orderNumberLabel =
                Utils.findRequiredViewAsType(source, R.id.order_number_label, "field 'orderNumberLabel'", TextView.class);
        target.paymentStatusIcon =
                Utils.findOptionalViewAsType(source, R.id.payment_status_icon, "field 'paymentStatusIcon'", ImageView.class);
        target.orderStatusLabel =
                Utils.findOptionalViewAsType(source, R.id.status_label, "field 'orderStatusLabel'", TextView.class);
        target.driverLabel =
                Utils.findOptionalViewAsType(source, R.id.driver_label, "field 'driverLabel'", TextView.class);
        target.driverIcon =
                Utils.findOptionalViewAsType(source, R.id.driver_icon, "field 'driverIcon'", ImageView.class);
    }

    @Override
    public void unbind() {
        // Clearing target first makes a second unbind throw IllegalStateException rather than
        // nulling the fields again.
        ActiveOrdersMapFragment.OrderViewHolder target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.orderNumberLabel = null;
        target.paymentStatusIcon = null;
        target.orderStatusLabel = null;
        target.driverLabel = null;
        target.driverIcon = null;
    }
}
