/*
 * Names, by order id, the order whose payment is to be cancelled.
 */
package com.ixtavex.ypos.terminal.core.models;

public class CancelPayment {

    public String orderId;

    public CancelPayment(String anOrderId) {
        orderId = anOrderId;
    }
}
