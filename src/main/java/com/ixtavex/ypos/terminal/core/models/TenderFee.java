/*
 * Holds the service fee, surcharge, rounding and optional tax computed for one tender. It is built
 * from native fee output or from zero(), which supplies a default with no fees. isEqualAmounts
 * lets callers compare two fee results on fee and surcharge alone.
 */
package com.ixtavex.ypos.terminal.core.models;

import com.ixtavex.ypos.terminal.common.ui.AmountConverter;
import com.ixtavex.ypos.terminal.core.models.menu.wcf.MenuCacheTree;

import java.math.BigDecimal;

public class TenderFee {
    public BigDecimal feeAmount;
    public BigDecimal surchargeAmount;

    public BigDecimal roundedTenderAmount;
    public BigDecimal roundedDelta;

    public String tenderId;
    public TenderType tenderType;

    public RestaurantOrderReceipt.ItemTax tax;

    public TenderFee() {
    }

    /**
     * All native amounts arrive in minor units and are converted to BigDecimal. A tax is attached
     * only when the native fee carries taxes, and it is resolved against the menu cache.
     */
    public TenderFee(NativeCalcTenderFeesOut.NativeFee nativeFee, MenuCacheTree menu) {
        feeAmount = AmountConverter.fromMinorUnits(nativeFee.service_fee_amount);
        surchargeAmount = AmountConverter.fromMinorUnits(nativeFee.surcharge_amount);

        roundedTenderAmount = AmountConverter.fromMinorUnits(nativeFee.rounded_tender_amount);
        roundedDelta = AmountConverter.fromMinorUnits(nativeFee.rounded_delta);

        tenderId = nativeFee.tender_id;
        tenderType = TenderType.from(nativeFee.tender_type);
        if (nativeFee.taxes != null) {
            tax = new RestaurantOrderReceipt.ItemTax(nativeFee.taxes, menu);
        }
    }

    /**
     * Leaves roundedTenderAmount, tenderId, tenderType and tax null, so only the fee, surcharge
     * and delta amounts can be read from the result.
     */
    public static TenderFee zero() {
        TenderFee result = new TenderFee();
        result.feeAmount = BigDecimal.ZERO;
        result.surchargeAmount = BigDecimal.ZERO;
        result.roundedDelta = BigDecimal.ZERO;
        return result;
    }

    /**
     * Uses compareTo, so values such as 2.0 and 2.00 count as equal. Rounding values, tender
     * fields and the tax are ignored. Both feeAmount and surchargeAmount must be non-null on both
     * objects.
     */
    public boolean isEqualAmounts(TenderFee newFee) {
        return this.feeAmount.compareTo(newFee.feeAmount) == 0
                && this.surchargeAmount.compareTo(newFee.surchargeAmount) == 0;
    }

    /**
     * Falls back to CA when no tender type was set, as it is after zero().
     */
    public TenderType getTenderTypeSafe() {
        return tenderType == null ? TenderType.CA : tenderType;
    }
}
