/*
 * Builds the input for a native tender-params calculation from a cached order context: the order
 * and store ids, the amount in minor units, the total of per-item taxes, and one NativeTenderIn
 * per TenderParams in the same order. A tender without an id takes one from the first service fee
 * in the menu cache whose tender type code matches. If none matches, construction fails with
 * PosFailThrowable.
 */
package com.ixtavex.ypos.terminal.core.models;

import com.ixtavex.ypos.terminal.common.ui.AmountConverter;
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable;
import com.ixtavex.ypos.terminal.core.models.cache.CachedOrderContext;
import com.ixtavex.ypos.terminal.core.models.menu.wcf.ExtraCharge;
import com.ixtavex.ypos.terminal.core.models.menu.wcf.TenderSettings;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class NativeCalcTenderParamsRequest {
    /**
     * Integer copy of one TenderParams, with each decimal amount converted by
     * AmountConverter.toMinorUnits.
     */
    public static class NativeTenderIn {
        public String tender_id;
        public int tender_type;
        public int tender_amount;
        public int tip_amount;
        public int surcharge_amount;
        public int service_fee_amount;
        public int rounded_delta;
    }
    public String order_id;
    public String store_id;
    public int amount;
    public List<NativeTenderIn> tenders = new ArrayList<NativeTenderIn>();
    public int order_items_tax_amount;
    public boolean ignore_surcharge;
    public boolean ignore_rounding;
    public boolean surcharge_tax_exempt;

    public NativeCalcTenderParamsRequest(CachedOrderContext orderContext,
                                         BigDecimal amount_, List<RequestTransaction.TenderParams> tenderParams,
                                         boolean ignore_rounding_, boolean ignore_surcharge_, boolean surcharge_tax_exempt_) {
        order_id = orderContext.order.order.orderId;
        store_id = orderContext.order.order.storeId;
        amount = AmountConverter.toMinorUnits(amount_);
        order_items_tax_amount = 0;
        // Per-item tax totals are already integers, so they are added directly without conversion.
        // A null map leaves the total at zero; two items with taxes of 50 and of 25 and 10 give
        // 85.
        if (orderContext.order.state.taxesByOrderItem != null) {
            for (List<NativeOrderOut.NativeTax> taxList : orderContext.order.state.taxesByOrderItem.values()) {
                for (NativeOrderOut.NativeTax tax : taxList) {
                    order_items_tax_amount += tax.total_amount;
                }
            }
        }
        ignore_rounding = ignore_rounding_;
        ignore_surcharge = ignore_surcharge_;
        surcharge_tax_exempt = surcharge_tax_exempt_;
        for (RequestTransaction.TenderParams tp : tenderParams) {
            NativeTenderIn tender = new NativeTenderIn();
            tender.tender_id = tp.tenderId;
            tender.tender_type = tp.tenderType;
            tender.tender_amount = AmountConverter.toMinorUnits(tp.amount);
            tender.tip_amount = AmountConverter.toMinorUnits(tp.tipAmount);
            tender.surcharge_amount = AmountConverter.toMinorUnits(tp.surchargeAmount);
            tender.service_fee_amount = AmountConverter.toMinorUnits(tp.serviceFeeAmount);
            tender.rounded_delta = AmountConverter.toMinorUnits(tp.roundedDelta);
            // Without a tender id, take it from a service fee configured for the same tender type
            if (tender.tender_id == null) {
                searchFees:
                for (TenderSettings ts : orderContext.menuCacheTree.menuCache.tenders) {
                    for (ExtraCharge sc : ts.serviceFees) {
                        // Tenders and their service fees are scanned in menu cache order, and the
                        // fee's tender type code is matched against this tender's integer type.
                        if (sc.tenderType.code == tender.tender_type) {
                            tender.tender_id = sc.tenderId;
                            // This break leaves both loops, so the first matching fee is kept.
                            break searchFees;
                        }
                    }
                }
            }
            // Reached when the tender had no id and no service fee matched its type; this aborts
            // the whole request rather than skipping that tender.
            if (tender.tender_id == null) {
                throw new PosFailThrowable("Cannot construct NativeCalcTenderParamsRequest due lack of tender id");
            }
            tenders.add(tender);
        }
    }
}
