/*
 * Connects the views of one active-order list row to the row holder's fields, and later
 * disconnects them. The constructor looks up each view by id in the row's root view and stores it
 * in the matching holder field. unbind clears the same fields and drops the holder reference, so
 * it can succeed only once per binding.
 */
package com.ixtavex.ypos.terminal.order.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixtavex.ypos.terminal.R;

public class ActiveOrdersAdapter$ActiveOrderViewHolder_ViewBinding implements Unbinder {
    private ActiveOrdersAdapter.ActiveOrderViewHolder target;

    /**
     * Runs when the holder is created, through ButterKnife.bind in the base holder. All three
     * order-row layouts share this holder, so a view that a given layout does not contain leaves
     * its field null.
     */
    public ActiveOrdersAdapter$ActiveOrderViewHolder_ViewBinding(ActiveOrdersAdapter.ActiveOrderViewHolder target, View source) {
        this.target = target;

        // The order number is the only required view here. findRequiredViewAsType throws if the
        // inflated layout lacks the id, so every order-row layout must contain it.
        target.orderNumberLabel = Utils.findRequiredViewAsType(source, R.id.order_number_label, "field 'orderNumberLabel'", TextView.class);
        // An optional lookup returns null when the layout lacks the id, and the holder's bind
        // checks most of these fields for null before using them.
        target.paymentStatusIcon = Utils.findOptionalViewAsType(source, R.id.payment_status_icon, "field 'paymentStatusIcon'", ImageView.class);
        target.storeNameLabel = Utils.findOptionalViewAsType(source, R.id.store_name, "field 'storeNameLabel'", TextView.class);
        target.typeLabel = Utils.findOptionalViewAsType(source, R.id.type_label, "field 'typeLabel'", TextView.class);
        target.clientType = Utils.findOptionalViewAsType(source, R.id.client_type, "field 'clientType'", TextView.class);
        target.itemsDoneLabel = Utils.findOptionalViewAsType(source, R.id.items_done, "field 'itemsDoneLabel'", TextView.class);
        target.employeeNameLabel = Utils.findOptionalViewAsType(source, R.id.employee_name, "field 'employeeNameLabel'", TextView.class);
        target.deliveryAddressLabel = Utils.findOptionalViewAsType(source, R.id.delivery_address, "field 'deliveryAddressLabel'", TextView.class);
        target.customerAndDetails = Utils.findOptionalViewAsType(source, R.id.customer_and_details, "field 'customerAndDetails'", TextView.class);
        target.dateLabel = Utils.findOptionalViewAsType(source, R.id.date_label, "field 'dateLabel'", TextView.class);
        target.subDateLabel = Utils.findOptionalViewAsType(source, R.id.sub_date_label, "field 'subDateLabel'", TextView.class);
        target.employeeLabel = Utils.findOptionalViewAsType(source, R.id.employee_label, "field 'employeeLabel'", TextView.class);
        target.amountLabel = Utils.findOptionalViewAsType(source, R.id.amount_label, "field 'amountLabel'", TextView.class);
        target.orderStatusLabel = Utils.findOptionalViewAsType(source, R.id.status_label, "field 'orderStatusLabel'", TextView.class);
        target.customerLabel = Utils.findOptionalViewAsType(source, R.id.customer_label, "field 'customerLabel'", TextView.class);
        target.customerIcon = Utils.findOptionalViewAsType(source, R.id.customer_icon, "field 'customerIcon'", ImageView.class);
        target.driverLabel = Utils.findOptionalViewAsType(source, R.id.driver_label, "field 'driverLabel'", TextView.class);
        target.driverIcon = Utils.findOptionalViewAsType(source, R.id.driver_icon, "field 'driverIcon'", ImageView.class);
        target.commonLiDivider = Utils.findOptionalViewAsType(source, R.id.common_li_divider, "field 'commonLiDivider'", View.class);
        target.chevronButton = Utils.findOptionalViewAsType(source, R.id.chevron_button, "field 'chevronButton'", ImageView.class);
    }

    @Override
    public void unbind() {
        ActiveOrdersAdapter.ActiveOrderViewHolder target = this.target;
        // A second call fails here because the first call already dropped the holder reference.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        // The reference is dropped before the fields are cleared, so any later unbind hits the
        // check above.
        this.target = null;

        // Nulling each field releases the views, so the holder no longer keeps the row's view tree
        // reachable.
        target.orderNumberLabel = null;
        target.paymentStatusIcon = null;
        target.storeNameLabel = null;
        target.typeLabel = null;
        target.clientType = null;
        target.itemsDoneLabel = null;
        target.employeeNameLabel = null;
        target.deliveryAddressLabel = null;
        target.customerAndDetails = null;
        target.dateLabel = null;
        target.subDateLabel = null;
        target.employeeLabel = null;
        target.amountLabel = null;
        target.orderStatusLabel = null;
        target.customerLabel = null;
        target.customerIcon = null;
        target.driverLabel = null;
        target.driverIcon = null;
        target.commonLiDivider = null;
        target.chevronButton = null;
    }
}
