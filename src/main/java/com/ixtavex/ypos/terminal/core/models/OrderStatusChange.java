/*
 * Record of one status change of an order, built from a status change request. The constructor
 * does not set orderId, so it stays null until a caller assigns it.
 */
package com.ixtavex.ypos.terminal.core.models;

import org.joda.time.DateTime;

@SuppressWarnings("InterfaceNeverImplemented")
public class OrderStatusChange {
    public OrderStatusChange(OrderStatusChangeRequest request) {
        this.orderStatus = request.orderStatus;
        // A missing payment status defaults to NOT_PAID_NOT_REFUNDED.
        this.payStatus = ( request.paymentStatus == null) ? PaymentStatus.NOT_PAID_NOT_REFUNDED : request.paymentStatus;
        this.reason = request.reason;
        this.createdUtc = request.created;
    }

    //region Dto
    public String orderId;
    public OrderStatus orderStatus;
    public PaymentStatus payStatus;
    public DateTime createdUtc;
    public String reason;
    //endregion
}
