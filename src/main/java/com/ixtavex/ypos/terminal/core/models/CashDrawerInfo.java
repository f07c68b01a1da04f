/*
 * Snapshot of cash drawer figures: stored and calculated balances, stored and calculated opening
 * amounts, and totals for sales, cashier moves, refunds, tips, surcharge, cash in and out and bank
 * withdrawals, with the last check date.
 */
package com.ixtavex.ypos.terminal.core.models;

import java.math.BigDecimal;

import org.joda.time.DateTime;

public class CashDrawerInfo {

    // @formatter:off

    public DateTime lastCheckDate;

    public BigDecimal balance;

    public BigDecimal calculatedBalance;

    public BigDecimal initialDayAmount;

    public BigDecimal calculatedInitialDayAmount;

    public BigDecimal sales;

    public BigDecimal cashierIn;

    public BigDecimal cashierOut;

    public BigDecimal refundTotal;

    public BigDecimal tipsTotal;

    public BigDecimal surcharge;

    public BigDecimal cashInTotal;

    public BigDecimal cashOutTotal;

    public BigDecimal bankWithdrawTotal;

    // @formatter:on
}
