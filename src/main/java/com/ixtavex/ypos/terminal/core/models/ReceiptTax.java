/*
 * Represents one tax line on a receipt, built from a native order tax, a surcharge tax or a
 * restaurant receipt item tax. The first two look up the name and rate in a tax cache and fall
 * back to "Nameless" and zero. Later amounts of the same tax are added with add or
 * addAmountReplaceOther. The transient surcharge flag is skipped by Gson and only marks the line
 * for display.
 */
package com.ixtavex.ypos.terminal.core.models;

import com.ixtavex.ypos.terminal.common.ui.AmountConverter;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.core.models.menu.wcf.TaxCache;

import java.math.BigDecimal;

/**
 * Model for WCF ReceiptTax with an additional UI-only surcharge flag.
 */
public class ReceiptTax {
    //region Public Fields
    public String taxId;
    public BigDecimal taxRate;
    public String taxName;
    public BigDecimal totalAmount;
    public transient boolean isSurchargeTaxForUi;
    //endregion

    //region Constructors
    public ReceiptTax() {
        // Starting at zero lets add be called on a fresh instance without a null check.
        totalAmount = BigDecimal.ZERO;
    }

    public ReceiptTax(NativeOrderOut.NativeTax nativeTax, TaxCache taxCache) {
        taxId = nativeTax.tax_id;
        if (taxCache != null) {
            taxName = taxCache.name;
            taxRate = taxCache.taxRate;
        }
        // This fallback applies both when no cache entry was passed and when the cached entry has
        // no name.
        if (taxName == null) {
            taxName = "Nameless";
        }
        if (taxRate == null) {
            taxRate = BigDecimal.ZERO;
        }
        // Native amounts arrive in minor units and are converted here. The surcharge constructor
        // below takes its amount as is.
        totalAmount = AmountConverter.fromMinorUnits(nativeTax.total_amount);
    }

    public ReceiptTax(SurchargeTax surchargeTax, TaxCache taxCache) {
        taxId = surchargeTax.taxId;
        if (taxCache != null) {
            taxName = taxCache.name;
            taxRate = taxCache.taxRate;
        }
        if (taxName == null) {
            taxName = "Nameless";
        }
        if (taxRate == null) {
            taxRate = BigDecimal.ZERO;
        }
        // A surcharge with no amount contributes zero instead of leaving the total null.
        totalAmount = Utilities.firstNonNull(surchargeTax.taxAmount, BigDecimal.ZERO);
    }

    public ReceiptTax(RestaurantOrderReceipt.ItemTax itemTax) {
        taxId = itemTax.taxId;
        taxRate = itemTax.taxRate;
        taxName = itemTax.taxName;
        totalAmount = itemTax.totalAmount;
    }
    //endregion

    //region Public Methods (Domain)
    public void add(NativeOrderOut.NativeTax otherTax) {
        // Requires a non-null totalAmount. The item-tax constructor copies whatever total it
        // receives, including null.
        this.totalAmount = totalAmount.add(AmountConverter.fromMinorUnits(otherTax.total_amount));
    }

    /**
     * Takes over the surcharge's id, rate and name, replacing the current ones, and accumulates
     * its amount. A null running total is treated as zero first. Unlike the surcharge constructor,
     * a null surcharge amount is not defaulted here.
     */
    public void addAmountReplaceOther(SurchargeTax surchargeTax) {
        this.taxId = surchargeTax.taxId;
        this.taxRate = surchargeTax.taxRate;
        this.taxName = surchargeTax.taxName;
        if(this.totalAmount == null) {
            this.totalAmount = BigDecimal.ZERO;
        }
        this.totalAmount = this.totalAmount.add(surchargeTax.taxAmount);
    }
    //endregion

    //region Public Methods
    public ReceiptTax(String taxId, BigDecimal taxRate, String taxName, BigDecimal totalAmount, boolean isSurchargeTaxForUi) {
        this.taxId = taxId;
        this.taxRate = taxRate;
        this.taxName = taxName;
        this.totalAmount = totalAmount;
        this.isSurchargeTaxForUi = isSurchargeTaxForUi;
    }

    /**
     * The copy shares the same String and BigDecimal instances. Both types are immutable and add
     * reassigns rather than mutates, so later totals on either object do not affect the other.
     */
    public ReceiptTax copy() {
        return new ReceiptTax(taxId, taxRate, taxName, totalAmount, isSurchargeTaxForUi);
    }
    //endregion
}
