/*
 * Holds the integer fee results of a native tender-fee calculation, one NativeFee per tender plus
 * an error code, and turns them into TenderFee objects resolved against the menu cache tree.
 */
package com.ixtavex.ypos.terminal.core.models;

import com.ixtavex.ypos.terminal.core.models.menu.wcf.MenuCacheTree;

import java.util.ArrayList;
import java.util.List;

public class NativeCalcTenderFeesOut {
    public static class NativeFee {
        public String tender_id;
        public int tender_type;
        public int surcharge_amount;
        public int service_fee_amount;
        public int rounded_tender_amount;
        public int rounded_delta;
        public NativeOrderOut.NativeTax taxes;
    }
    public int error_code;
    public List<NativeFee> fees;

    public List<TenderFee> constructFees(MenuCacheTree menuCacheTree, NativeCalcTenderFeesRequest req) {
        List<TenderFee> fees = new ArrayList<>();
        if (this.fees != null) {
            for (NativeCalcTenderFeesOut.NativeFee nativeFee : this.fees) {
                fees.add(new TenderFee(nativeFee, menuCacheTree));
            }
        }
        // In extra-charges mode each resulting fee is stamped with the request's tender id,
        // replacing whatever the TenderFee constructor set. A null fees list gives an empty
        // result.
        if (req.calculate_extra_charges) {
            for (TenderFee tenderFee : fees) {
                tenderFee.tenderId = req.tender_id;
            }
        }
        return fees;
    }
}
