package com.ixtavex.ypos.terminal.kitchen.callbacks;

import com.ixtavex.ypos.terminal.core.models.KitchenOrder;
import com.ixtavex.ypos.terminal.core.models.KitchenOrderItem;
import com.ixtavex.ypos.terminal.core.models.ReadyStatus;

/**
 * Callback for changes of the ready status of an order item.
 */
public interface OrderItemStatusListener {
    /**
     * Called once an item's ready status has been changed to status.
     */
    void onStatusChanged(KitchenOrder order, KitchenOrderItem item, ReadyStatus status);

    /**
     * Called when a requested status change for an item does not happen.
     */
    void onStatusCancelled(KitchenOrder order, KitchenOrderItem item, ReadyStatus status);
}
