/*
 * Attaches the title and details text views of one order-status row to OrderStatusViewHolder, with
 * both lookups required and typed. unbind clears them and can run only once per binding.
 */
package com.ixtavex.ypos.terminal.order;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;

import com.ixtavex.ypos.terminal.R;

public class OrderStatusHistoryDialogShower$OrderStatusViewHolder_ViewBinding implements Unbinder {

    private OrderStatusHistoryDialogShower.OrderStatusViewHolder target;

    public OrderStatusHistoryDialogShower$OrderStatusViewHolder_ViewBinding(
            OrderStatusHistoryDialogShower.OrderStatusViewHolder target, View source) {
        this.target = target;

        target.titleLabel =
                butterknife.internal.Utils.findRequiredViewAsType(source, R.id.title, "field 'titleLabel'",
                        TextView.class);
        target.detailsLabel = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.details,
                "field 'detailsLabel'", TextView.class);
    }

    @Override
    public void unbind() {
        // target is null only after an earlier unbind, which makes a second call throw.
        OrderStatusHistoryDialogShower.OrderStatusViewHolder target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.titleLabel = null;
        target.detailsLabel = null;
    }
}
