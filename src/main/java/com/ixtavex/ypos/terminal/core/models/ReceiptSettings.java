/*
 * Holds the store name, address and image for a receipt header, the caption printed beside each
 * receipt line and a closing phrase. Callers fill and read the public fields directly.
 */
package com.ixtavex.ypos.terminal.core.models;

public class ReceiptSettings {
    //region Public Fields
    public String name;
    public String address;
    public String image;
    public String localDateTitle;
    public String transactionNumberTitle;
    public String orderNumberTitle;
    public String storeTitle;
    public String registerTitle;
    public String utcDateTitle;
    public String cashierTitle;
    public String employeeTitle;
    public String subTotalTitle;
    public String discountTitle;
    public String tipsTitle;
    public String totalTitle;
    public String changeTitle;
    public String pointsEarnedTitle;
    public String pointsSpentTitle;
    public String endingPhrase;
    //endregion
}
