/*
 * Holds the native tender-params result, an error code and the change in integer minor units. It
 * builds a NativeCalcRenderResult by summing service fees, surcharges and rounding deltas over the
 * given tenders and merging their surcharge taxes by tax version id.
 */
package com.ixtavex.ypos.terminal.core.models;

import com.ixtavex.ypos.terminal.common.ui.AmountConverter;

import java.util.List;

public class NativeCalcTenderParamsOut {
    public int error_code;
    public int change = 0;

    public NativeCalcRenderResult constructResult(List<RequestTransaction.TenderParams> tenderParams) {
        NativeCalcRenderResult result = new NativeCalcRenderResult();
        for (RequestTransaction.TenderParams tp : tenderParams) {
            result.service_fee_amount = result.service_fee_amount.add(tp.serviceFeeAmount);
            result.surcharge_amount = result.surcharge_amount.add(tp.surchargeAmount);
            result.rounded_delta = result.rounded_delta.add(tp.roundedDelta);
            // Taxes sharing a taxVersionId merge into one entry, so two tenders carrying version A
            // with 0.10 and 0.05 yield a single A entry of 0.15. The first occurrence is added
            // through new SurchargeTax(tax), and later ones add into it.
            for (SurchargeTax tax : tp.surchargeTaxes) {
                boolean found = false;
                for (SurchargeTax st : result.surcharge_taxes) {
                    if (st.taxVersionId.equals(tax.taxVersionId)) {
                        st.taxAmount = st.taxAmount.add(tax.taxAmount);
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    result.surcharge_taxes.add(new SurchargeTax(tax));
                }
            }
        }
        // Only change comes from the native output; error_code is not consulted here.
        result.change_amount = AmountConverter.fromMinorUnits(change);
        return result;
    }
}
