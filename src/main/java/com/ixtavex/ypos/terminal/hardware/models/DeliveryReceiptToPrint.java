/*
 * Builds the print model for a delivery receipt: it calls the ReceiptToPrint constructor with the
 * third argument fixed to false, then keeps the caller's extra text lines.
 */
package com.ixtavex.ypos.terminal.hardware.models;

import com.ixtavex.ypos.terminal.core.models.Order;

import java.util.List;

public class DeliveryReceiptToPrint extends ReceiptToPrint {

    public DeliveryReceiptToPrint(ReceiptToPrintBlank receiptToPrintBlank, Order order, Boolean alternateVersion, List<String> additionalLines) {
        super(receiptToPrintBlank, order, false, alternateVersion);
        this.additionalLines = additionalLines;
    }
}
