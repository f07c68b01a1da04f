/*
 * Host contract for order adapters: a Context, an OrderScreenController, the current DisplayMode,
 * and an observers manager through ObserversManagerHolder.
 */
package com.ixtavex.ypos.terminal.order.adapters;

import android.content.Context;

import com.ixtavex.ypos.terminal.common.util.ObserversManagerHolder;
import com.ixtavex.ypos.terminal.order.activeorders.DisplayMode;
import com.ixtavex.ypos.terminal.order.checkout.OrderScreenController;

public interface OrderAdapterHost extends ObserversManagerHolder {
	Context getContext2();
	OrderScreenController getOrderRepository();
	DisplayMode getOrderSource();
}
