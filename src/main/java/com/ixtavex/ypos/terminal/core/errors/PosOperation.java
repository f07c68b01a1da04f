/*
 * Turns a failed operation into the text shown for it. Each constant holds a default string
 * resource, and getLocResId returns that string; SYNC_ORDER also appends the order number it finds
 * under the EXTRA_ORDER key of the failure's data.
 */
package com.ixtavex.ypos.terminal.core.errors;

import android.content.Context;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.core.models.Order;

public enum PosOperation {
    SYNC_ORDER(R.string.sync_order) {
        @Override
        public String getLocResId(Context ctx, PosFail iFail) {
            Order order = iFail.getUserInfo("EXTRA_ORDER", Order.class);
            String loc = super.getLocResId(ctx, iFail);
            if (order != null && order.number != null) {
                // The number is added only when an order with a non-null number was found;
                // otherwise the default text alone is returned.
                loc = loc + " " + ctx.getString(R.string.number_template, Long.toString(order.number.intValue()));
            }
            return loc;
        }
    };

    private final int defaultLocResId;

    PosOperation(int aDefaultLocResId) {
        defaultLocResId = aDefaultLocResId;
    }

    public String getLocResId(Context ctx, PosFail iFail) {
        return ctx.getString(defaultLocResId);
    }
}
