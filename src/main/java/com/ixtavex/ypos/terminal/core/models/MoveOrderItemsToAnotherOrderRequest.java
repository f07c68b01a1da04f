/*
 * Plain data holder naming a target order, the order item ids to move into it, and a table id, all
 * set by its single constructor.
 */
package com.ixtavex.ypos.terminal.core.models;

import java.util.List;

public class MoveOrderItemsToAnotherOrderRequest {
    public String anotherOrderId;
    public List<String> orderItemIds;
    public String tableId;

    public MoveOrderItemsToAnotherOrderRequest(String anotherOrderId, List<String> orderItemIds, String tableId) {
        this.anotherOrderId = anotherOrderId;
        this.orderItemIds = orderItemIds;
        this.tableId = tableId;
    }
}
