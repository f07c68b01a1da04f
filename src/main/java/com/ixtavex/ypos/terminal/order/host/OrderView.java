/*
 * Contract for an order screen host that supplies its controller, an Android context and, through
 * ObserversManagerHolder, its observers manager.
 */
package com.ixtavex.ypos.terminal.order.host;

import android.content.Context;

import com.ixtavex.ypos.terminal.common.util.ObserversManagerHolder;
import com.ixtavex.ypos.terminal.order.checkout.OrderScreenController;

public interface OrderView extends ObserversManagerHolder {
    OrderScreenController getPresenter();

    Context getContext();
}
