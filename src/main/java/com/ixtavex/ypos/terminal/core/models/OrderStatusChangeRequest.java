/*
 * Asks for a change of an order's status, carrying a reason, a creation time and an optional
 * payment status.
 */
package com.ixtavex.ypos.terminal.core.models;

import com.ixtavex.ypos.terminal.common.util.Clock;

import org.joda.time.DateTime;

@SuppressWarnings("InterfaceNeverImplemented")
public class OrderStatusChangeRequest {
    public String reason;
    public OrderStatus orderStatus;
    public DateTime created;
    public PaymentStatus paymentStatus;

    /**
     * Stamps the request with Clock.now() at build time. paymentStatus may be null, which the
     * OrderStatusChange constructor replaces with NOT_PAID_NOT_REFUNDED.
     */
    public static OrderStatusChangeRequest from(String reason, OrderStatus orderStatus, PaymentStatus paymentStatus) {
        OrderStatusChangeRequest statusChangeRequest = new OrderStatusChangeRequest();
        statusChangeRequest.reason = reason;
        statusChangeRequest.orderStatus = orderStatus;
        statusChangeRequest.created = Clock.now();
        statusChangeRequest.paymentStatus = paymentStatus;
        return statusChangeRequest;
    }

}
