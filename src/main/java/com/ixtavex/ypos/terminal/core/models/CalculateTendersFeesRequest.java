/*
 * Request for the fees of one tender amount, kept as BigDecimal for exact money values.
 */
package com.ixtavex.ypos.terminal.core.models;

import java.math.BigDecimal;

public class CalculateTendersFeesRequest {
    public BigDecimal tenderAmount;

    public CalculateTendersFeesRequest(BigDecimal tenderAmount) {
        this.tenderAmount = tenderAmount;
    }
}
