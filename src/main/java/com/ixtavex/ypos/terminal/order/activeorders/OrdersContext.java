/*
 * Adapts an OrderView to OrderAdapterHost. The presenter, observers manager and context are read
 * from the view on every call rather than stored, and a display mode is reported as the order
 * source.
 */
package com.ixtavex.ypos.terminal.order.activeorders;

import android.content.Context;

import com.ixtavex.ypos.terminal.common.util.ObserversManager;
import com.ixtavex.ypos.terminal.order.adapters.OrderAdapterHost;
import com.ixtavex.ypos.terminal.order.checkout.OrderScreenController;
import com.ixtavex.ypos.terminal.order.host.OrderView;

public class OrdersContext implements OrderAdapterHost {

    private final OrderView screen;

    /**
     * Reported by getOrderSource. It starts as PHONE, and because it is protected, subclasses and
     * this package can change it.
     */
    protected DisplayMode displayMode = DisplayMode.PHONE;

    public OrdersContext(OrderView screen) {
        this.screen = screen;
    }

    @Override
    public OrderScreenController getOrderRepository() {
        return screen.getPresenter();
    }

    @Override
    public ObserversManager getObserversManager() {
        return screen.getObserversManager();
    }

    @Override
    public Context getContext2() {
        return screen.getContext();
    }

    @Override
    public DisplayMode getOrderSource() {
        return displayMode;
    }
}
