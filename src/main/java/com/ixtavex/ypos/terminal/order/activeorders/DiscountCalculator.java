/*
 * Turns a whole-number percent into a discount amount of a given total, rounded to two decimals.
 */
package com.ixtavex.ypos.terminal.order.activeorders;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class DiscountCalculator {

    public int percent;
    public BigDecimal amount;

    public DiscountCalculator(int percent) {
        this.percent = percent;
    }

    public void applyTo(BigDecimal total) {
        // Example: 5 percent of 0.10 is 0.0050, which HALF_DOWN stores as 0.00.
        amount = BigDecimal.valueOf(percent).movePointLeft(2).multiply(total).setScale(2, RoundingMode.HALF_DOWN);
    }
}
