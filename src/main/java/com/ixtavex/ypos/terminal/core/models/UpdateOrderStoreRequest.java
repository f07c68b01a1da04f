/*
 * Request body moving an order, identified by id, to the store with storeId.
 */
package com.ixtavex.ypos.terminal.core.models;

public class UpdateOrderStoreRequest {

    public String orderId;
    public String storeId;

    public UpdateOrderStoreRequest(String orderId, String storeId) {
        this.orderId = orderId;
        this.storeId = storeId;
    }
}
