/*
 * Holds the identifiers of one fiscal receipt; only the receipt number is needed to construct it,
 * and every string field starts as an empty string rather than null.
 */
package com.ixtavex.ypos.terminal.hardware.models;

public class FiscalReceiptData {
    public int receiptNumber;
    public int session;
    public String kkmManufactureNumber = "";
    public String fnManufactureNumber = "";
    public String kkmRegisterNumber = "";
    public String fiscalSign = "";
    public String receiptUrl = "";

    public FiscalReceiptData(int receiptNumber) {
        this.receiptNumber = receiptNumber;
    }
}
