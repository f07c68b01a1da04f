/*
 * Request body that sets or clears tax exemption, per setTaxExempt, on every listed order item id
 * at once.
 */
package com.ixtavex.ypos.terminal.core.models;

import java.util.List;

public class UpdateManyTaxExemptRequest {
    public List<String> orderItemIds;
    public boolean setTaxExempt;

    public UpdateManyTaxExemptRequest(List<String> orderItemIds, boolean setTaxExempt) {
        this.orderItemIds = orderItemIds;
        this.setTaxExempt = setTaxExempt;
    }
}
