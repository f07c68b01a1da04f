package com.ixtavex.ypos.terminal.kitchen.callbacks;

import com.ixtavex.ypos.terminal.core.models.KitchenOrder;

/**
 * Callback for starting the operation that marks a whole order done.
 */
public interface OrderDoneListener {
    /**
     * Called with the whole order once marking it done should begin.
     */
    void onStartOrderDoneOperation(KitchenOrder order);
}
