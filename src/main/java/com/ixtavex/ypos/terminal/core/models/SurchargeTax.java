/*
 * Holds a surcharge tax's id, name, rate, amount and version id.
 */
package com.ixtavex.ypos.terminal.core.models;

import java.math.BigDecimal;

public class SurchargeTax {

    public String taxId;
    public String taxName;
    public BigDecimal taxRate;
    public BigDecimal taxAmount;
    public String taxVersionId;

    /**
     * Maps ItemTax.totalAmount to taxAmount and copies the other matching fields.
     */
    public SurchargeTax(RestaurantOrderReceipt.ItemTax itemTax) {
        taxAmount = itemTax.totalAmount;
        taxId = itemTax.taxId;
        taxVersionId = itemTax.taxVersionId;
        taxName = itemTax.taxName;
        taxRate = itemTax.taxRate;
    }

    /**
     * Shares the field references with the source; the BigDecimal and String values are immutable,
     * so the copies stay independent.
     */
    public SurchargeTax(SurchargeTax surchargeTax) {
        taxAmount = surchargeTax.taxAmount;
        taxId = surchargeTax.taxId;
        taxVersionId = surchargeTax.taxVersionId;
        taxName = surchargeTax.taxName;
        taxRate = surchargeTax.taxRate;
    }
}
