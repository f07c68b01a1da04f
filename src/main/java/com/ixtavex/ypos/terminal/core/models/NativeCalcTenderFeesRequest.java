/*
 * Builds the input for a native tender-fee calculation, converting decimal amounts to integer
 * minor units and totalling what earlier tenders and the receipt already apply. The
 * calculate_extra_charges flag decides whether surcharges, service fees and tips come from the
 * receipt or from the surcharge-only tenders, and receipt values fill in any total that is still
 * zero. A missing tender id falls back to one taken from the menu cache, and receipt taxes are
 * summed into the item tax amount.
 */
package com.ixtavex.ypos.terminal.core.models;

import com.ixtavex.ypos.terminal.common.ui.AmountConverter;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.core.models.menu.wcf.MenuCacheTree;
import com.ixtavex.ypos.terminal.core.models.menu.wcf.MenuCacheTreeHelper;

import java.math.BigDecimal;
import java.util.List;

public class NativeCalcTenderFeesRequest {
    private static final String LOG_TAG = "NCTFR";
    public String order_id;
    public String store_id;
    public int amount;
    public int applied_tenders_amount;
    public int applied_surcharges_amount;
    public int applied_service_fees_amount;
    public int applied_tips;
    public int order_items_tax_amount;
    public boolean ignore_surcharge;
    public boolean ignore_rounding;
    public boolean calculate_extra_charges;
    public int order_tips_amount;
    public int current_tender_tips_amount;
    public int tender_tips_amount;
    public String tender_id;
    public boolean surcharge_tax_exempt;
    public int tender_amount;

    /**
     * receipt, surchargeOnlyTenders and tender_amount_ must be non-null, since each is
     * dereferenced unconditionally.
     */
    public NativeCalcTenderFeesRequest(BigDecimal amount_, String order_id_, String store_id_,
                                       boolean ignore_rounding_, boolean ignore_surcharge_,
                                       RestaurantOrderReceipt receipt, List<RequestTransaction.TenderParams> surchargeOnlyTenders,
                                       MenuCacheTree menuCacheTree, boolean calculate_extra_charges_, String tenderId_,
                                       boolean surcharge_tax_exempt_, BigDecimal tender_amount_,
                                       BigDecimal changedTips) {
        amount = AmountConverter.toMinorUnits(amount_);
        // A tender amount equal to zero falls back to the order amount. The check uses compareTo
        // so that both 0 and 0.00 count as zero; for example, tender_amount_ 0.00 with amount_
        // 12.50 sends 12.50 in minor units for both fields.
        tender_amount = AmountConverter.toMinorUnits(tender_amount_.compareTo(BigDecimal.ZERO) == 0 ? amount_ : tender_amount_);
        ignore_rounding = ignore_rounding_;
        ignore_surcharge = ignore_surcharge_;
        applied_tenders_amount = 0;
        applied_surcharges_amount = 0;
        applied_service_fees_amount = 0;
        applied_tips = 0;
        // Tender amounts are always summed from the surcharge-only tenders. In this mode, though,
        // surcharge, service fee and tips come from the receipt instead of the tenders.
        if (calculate_extra_charges_) {
            for (RequestTransaction.TenderParams tp : surchargeOnlyTenders) {
                applied_tenders_amount += AmountConverter.toMinorUnits(tp.amount);
            }
            applied_surcharges_amount = AmountConverter.toMinorUnits(receipt.surcharge);
            applied_service_fees_amount = AmountConverter.toMinorUnits(receipt.serviceFee);
            applied_tips = AmountConverter.toMinorUnits(receipt.tips);
        } else {
            for (RequestTransaction.TenderParams tp : surchargeOnlyTenders) {
                applied_tenders_amount += AmountConverter.toMinorUnits(tp.amount);
                applied_surcharges_amount += AmountConverter.toMinorUnits(tp.surchargeAmount);
                applied_service_fees_amount += AmountConverter.toMinorUnits(tp.serviceFeeAmount);
                applied_tips += AmountConverter.toMinorUnits(tp.tipAmount);
            }
        }
        // Totals still at zero fall back to the receipt. In the per-tender branch this means
        // tenders carrying no surcharge report the receipt's surcharge; in the extra-charges
        // branch these checks reassign the same receipt value.
        if (applied_surcharges_amount == 0) {
            applied_surcharges_amount = AmountConverter.toMinorUnits(receipt.surcharge);
        }
        if (applied_service_fees_amount == 0) {
            applied_service_fees_amount = AmountConverter.toMinorUnits(receipt.serviceFee);
        }
        if (applied_tips == 0) {
            applied_tips = AmountConverter.toMinorUnits(receipt.tips);
        }
        // Order tips add the changed tips to the tips already applied: changed tips converting to
        // 200 plus applied_tips of 300 give 500. The current and tender tip fields carry only the
        // changed tips.
        order_tips_amount = AmountConverter.toMinorUnits(changedTips) + applied_tips;
        current_tender_tips_amount = AmountConverter.toMinorUnits(changedTips);
        tender_tips_amount = AmountConverter.toMinorUnits(changedTips);
        calculate_extra_charges = calculate_extra_charges_;
        surcharge_tax_exempt = surcharge_tax_exempt_;
        tender_id = tenderId_;
        if (tender_id == null) {
            tender_id = MenuCacheTreeHelper.getCashTenderIdOrAny(menuCacheTree);
        }
        order_items_tax_amount = 0;
        // A null or empty tax list leaves the item tax amount at zero.
        if (!Utilities.isEmptyCollection(receipt.taxes)) {
            for (ReceiptTax tax : receipt.taxes) {
                order_items_tax_amount += AmountConverter.toMinorUnits(tax.totalAmount);
            }
        }
        order_id = order_id_;
        store_id = store_id_;

        AppLogger.logDebug(LOG_TAG, "c_call " +
                (calculate_extra_charges_ ?
                        "calculate_extra_charges_included_to_amount_and_recalculate_amount" :
                        "calculate_tenders_params")
                + " amount=" + amount_
                + " applied_tenders_amount="+applied_tenders_amount
                + " applied_surcharges_amount="+applied_surcharges_amount);
    }

}
