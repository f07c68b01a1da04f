package com.ixtavex.ypos.terminal.order.activeorders;

import com.ixtavex.ypos.terminal.core.models.Order;

/**
 * Notified per changed order or for a full refresh; getTitle supplies the title to show.
 */
public interface OrderCallback {

    void onOrderChanged(Order order);

    void onRefresh();

    String getTitle();
}
