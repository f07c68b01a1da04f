/*
 * Carries the id of one order, set through the constructor.
 */
package com.ixtavex.ypos.terminal.core.models;

@SuppressWarnings("InterfaceNeverImplemented")
public class OrderPreparedRequest {
    public OrderPreparedRequest(String orderId) {
        this.orderId = orderId;
    }
    public String orderId;
}
