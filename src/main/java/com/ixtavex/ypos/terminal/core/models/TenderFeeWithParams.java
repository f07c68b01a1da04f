/*
 * Pairs a tender fee with the request tender parameters it applies to; both are fixed at
 * construction.
 */
package com.ixtavex.ypos.terminal.core.models;

public class TenderFeeWithParams {
    public final TenderFee tenderFee;
    public final RequestTransaction.TenderParams params;

    public TenderFeeWithParams(TenderFee tenderFee, RequestTransaction.TenderParams params) {
        this.tenderFee = tenderFee;
        this.params = params;
    }
}
