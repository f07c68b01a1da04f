/*
 * Gives order screens the current order and whether it may be edited.
 */
package com.ixtavex.ypos.terminal.order;

import com.ixtavex.ypos.terminal.core.models.Order;

interface OrderContext {

    Order getOrder();

    boolean isEditable();
}
