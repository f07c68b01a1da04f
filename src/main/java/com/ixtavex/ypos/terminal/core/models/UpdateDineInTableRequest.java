/*
 * Request body linking an order to a dine-in table by their ids.
 */
package com.ixtavex.ypos.terminal.core.models;

public class UpdateDineInTableRequest {
    public String orderId;
    public String tableId;

    public UpdateDineInTableRequest(String orderId, String tableId) {
        this.orderId = orderId;
        this.tableId = tableId;
    }
}
