/*
 * Plain holder for an X report ready to print, with nearly every value kept as a preformatted
 * string and the source XReport kept alongside.
 */
package com.ixtavex.ypos.terminal.hardware.models;

import com.ixtavex.ypos.terminal.core.models.XReport;

public class ReportToPrint {
    /**
     * Source report kept so printing code can read values beyond the formatted strings below.
     */
    public XReport origin;
    public String storeName;
    public String terminalName;

    public String date;

    public String userName;

    public String shiftStarted;

    public String initialAmount;

    public String totalOrders;
    public String totalTaxes;
    public String manualDiscount;
    public String totalMarkup;

    public String cashIncome;
    public String cardIncome;

    public String refunded;

    public String dayIncomeWithoutTips;
    public String tipsTotal;

    public String dayIncome;

    public String totalCashIn;
    public String totalCashOut;
    public String expectedAmount;
    public String withdrawed;

    public String totalTransactions;
    public String totalCustomers;
    public String autoDiscount;
    public String giftCardIncome;
}
