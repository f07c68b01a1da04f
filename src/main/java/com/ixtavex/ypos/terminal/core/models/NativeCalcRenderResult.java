/*
 * Decimal totals for a tender calculation. Every amount starts at zero and the surcharge tax list
 * starts empty, so a result built from no tenders is still complete.
 */
package com.ixtavex.ypos.terminal.core.models;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class NativeCalcRenderResult {
    public BigDecimal service_fee_amount = BigDecimal.ZERO;
    public BigDecimal surcharge_amount = BigDecimal.ZERO;
    public BigDecimal change_amount = BigDecimal.ZERO;
    public BigDecimal rounded_delta = BigDecimal.ZERO;
    public List<SurchargeTax> surcharge_taxes = new ArrayList<>();
}
