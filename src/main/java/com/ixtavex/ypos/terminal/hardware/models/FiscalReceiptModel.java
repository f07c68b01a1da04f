/*
 * Turns a restaurant order receipt into the amounts, cashier name and item lines a fiscal receipt
 * needs. The constructor splits the tenders into cash and card totals and copies tips, fees,
 * surcharge, rounding delta and total. For refunds it takes the change off the cash total. It
 * resolves the cashier name with fallbacks and converts each receipt item into a
 * FiscalOrderedItem, which sums that item's taxes. The whole model is built in this one
 * constructor from the receipt, the optional order and the pin pad data.
 */
package com.ixtavex.ypos.terminal.hardware.models;

import com.ixtavex.ypos.terminal.auth.PosAccount;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.core.errors.PosFail;
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable;
import com.ixtavex.ypos.terminal.core.errors.PosFailType;
import com.ixtavex.ypos.terminal.core.models.Employee;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.core.models.PinPadData;
import com.ixtavex.ypos.terminal.core.models.RestaurantOrderReceipt;
import com.ixtavex.ypos.terminal.core.models.TenderType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class FiscalReceiptModel {
    public final int orderNumber;
    public final boolean isRefund;
    public BigDecimal cashAmount = BigDecimal.ZERO;
    public BigDecimal cardAmount = BigDecimal.ZERO;
    public BigDecimal tipsAmount = BigDecimal.ZERO;
    public BigDecimal surchargeAmount = BigDecimal.ZERO;
    public BigDecimal serviceFeeAmount = BigDecimal.ZERO;
    public BigDecimal totalAmount = BigDecimal.ZERO;
    public BigDecimal roundedDelta = BigDecimal.ZERO;

    public String cashierName;
    public List<FiscalOrderedItem> orderedItems;
    public String customerPhone;

    public List<PinPadData> pinPadData;

    /**
     * The receipt's tenders and orderedItems lists are iterated without a null check, so both must
     * be non-null; a null order number becomes 0.
     */
    public FiscalReceiptModel(RestaurantOrderReceipt restaurantOrderReceipt, Order order, boolean isRefund, List<PinPadData> pinPadData) {
        this.orderNumber = restaurantOrderReceipt.orderNumber == null ? 0 : restaurantOrderReceipt.orderNumber;
        this.isRefund = isRefund;

        this.cashAmount = BigDecimal.ZERO;
        this.cardAmount = BigDecimal.ZERO;

        List<RestaurantOrderReceipt.ReceiptTender> tenderHistory = restaurantOrderReceipt.tenders;
        for (int i = 0; i < tenderHistory.size(); i++) {
            RestaurantOrderReceipt.ReceiptTender tender = tenderHistory.get(i);

            // Only CA and EG tenders count as cash, and every other type goes to card; for example
            // CA 10, card 15 and EG 5 give cash 15 and card 15.
            if (tender.type == TenderType.CA || tender.type == TenderType.EG) {
                this.cashAmount = this.cashAmount.add(tender.tenderAmount);
            } else {
                this.cardAmount = this.cardAmount.add(tender.tenderAmount);
            }
        }

        this.tipsAmount = restaurantOrderReceipt.tips;

        // A null service fee or surcharge keeps the ZERO default instead of replacing it.
        if (restaurantOrderReceipt.serviceFee != null) {
            serviceFeeAmount = restaurantOrderReceipt.serviceFee;
        }
        if (restaurantOrderReceipt.surcharge != null) {
            surchargeAmount = restaurantOrderReceipt.surcharge;
        }

        roundedDelta = restaurantOrderReceipt.getRoundedDeltaFromTenders();

        this.totalAmount = restaurantOrderReceipt.totalAmount;

        // Change is subtracted only on refunds, and a result below zero is clamped to zero and
        // logged; for example cash 20 with change 25 gives -5, stored as 0.
        if (isRefund) {
            this.cashAmount = this.cashAmount.subtract(restaurantOrderReceipt.change);

            if (this.cashAmount.compareTo(BigDecimal.ZERO) < 0) {
                this.cashAmount = BigDecimal.ZERO;
                AppLogger.logException(new PosFailThrowable("cash amount is smaller then receipt.change!"));
            }
        }

        // The cashier name comes from the receipt if it has text, otherwise from the current
        // employee of the session's kitchen module, and otherwise it is "-" and a failure is
        // logged.
        if (Utilities.isEmptyText(restaurantOrderReceipt.cashierName)) {
            Employee currentEmployee = PosAccount.getSession().getKitchenModule().currentEmployee();
            if (currentEmployee != null) {
                cashierName = currentEmployee.getFullNameSafe();
            } else {
                cashierName = "-";
                AppLogger.logException(new PosFailThrowable(PosFail.fromType(PosFailType.UNABLE_TO_GET_CURRENT_EMPLOYEE_FOR_PRINT)));
            }
        } else {
            cashierName = restaurantOrderReceipt.cashierName;
        }

        orderedItems = new ArrayList<>();

        for (RestaurantOrderReceipt.ReceiptOrderedItem item : restaurantOrderReceipt.orderedItems) {
            orderedItems.add(new FiscalOrderedItem(item));
        }
        // The customer phone stays null when there is no order or the order has no customer.
        if (order != null && order.customer != null) {
            customerPhone = order.customer.phoneNumber;
        }

        this.pinPadData = pinPadData;
    }

    /**
     * One fiscal receipt line with unit and total prices including tax, the original unit price
     * and that line's summed taxes.
     */
    public static class FiscalOrderedItem {
        public String title;
        public int qty;
        public BigDecimal taxRate = BigDecimal.ZERO;

        public BigDecimal priceOneFinal = BigDecimal.ZERO;
        public BigDecimal priceTotalFinal = BigDecimal.ZERO;

        public BigDecimal priceOneOriginal = BigDecimal.ZERO;

        public BigDecimal discountAll = BigDecimal.ZERO;

        public BigDecimal taxAll = BigDecimal.ZERO;
        public BigDecimal taxOne = BigDecimal.ZERO;

        public FiscalOrderedItem(RestaurantOrderReceipt.ReceiptOrderedItem item) {
            priceOneFinal = item.priceWithTax;
            priceTotalFinal = item.priceTotalWithTax;

            priceOneOriginal = item.priceOriginal;
            qty = item.quantity;

            // taxOne and taxAll add up all of the item's taxes, but taxRate keeps only the rate of
            // the last tax in the list; for example taxes with one-amounts 1.00 and 2.00 give
            // taxOne 3.00. With no taxes, all three keep their ZERO defaults.
            if (item.taxes != null) {
                for (RestaurantOrderReceipt.ItemTax t : item.taxes) {
                    this.taxOne = this.taxOne.add(t.oneAmount);
                    this.taxAll = this.taxAll.add(t.totalAmount);

                    this.taxRate = t.taxRate;
                }
            }

            this.title = item.title;
        }
    }
}
