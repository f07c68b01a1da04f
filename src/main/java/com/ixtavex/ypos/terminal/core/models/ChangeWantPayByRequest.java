package com.ixtavex.ypos.terminal.core.models;

import java.math.BigDecimal;

/**
 * How the customer wants to pay an order, and the cash amount to give change from.
 */
public class ChangeWantPayByRequest {
    public PaymentType wantPayBy;
    public BigDecimal changeFrom;
}
