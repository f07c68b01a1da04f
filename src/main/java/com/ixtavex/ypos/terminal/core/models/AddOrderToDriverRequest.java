/*
 * Pairs an order id with a driver id so the order can be assigned to that driver.
 */
package com.ixtavex.ypos.terminal.core.models;

public class AddOrderToDriverRequest {

    public String orderId;

    public String driverId;

    public AddOrderToDriverRequest(String anOrderId, String aDriverId) {
        orderId = anOrderId;
        driverId = aDriverId;
    }
}
