/*
 * Turns a receipt blank and its order into a flat, print-ready receipt model in which most text
 * fields are non-null strings. The constructor copies store, customer, totals and label data, then
 * fills the discount, tax and item lists, using the order for status flags, table data and times.
 * The nested classes each convert one part of the source: delivery details, discount or markup
 * rows, tax rows and field titles. Delivery info is built first and gets the receipt under
 * construction, so it can write the change string back onto it.
 */
package com.ixtavex.ypos.terminal.hardware.models;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.application.Application;
import com.ixtavex.ypos.terminal.common.util.Clock;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.Formatter;
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable;
import com.ixtavex.ypos.terminal.core.models.CustomerAddress;
import com.ixtavex.ypos.terminal.core.models.DiscountType;
import com.ixtavex.ypos.terminal.core.models.DiscountValueType;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.core.models.OrderType;
import com.ixtavex.ypos.terminal.core.models.PaymentStatus;
import com.ixtavex.ypos.terminal.core.models.PaymentType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Printer receipt
 */
public class ReceiptToPrint extends OrderToPrint {

    public PrinterReceiptDeliveryInfo deliveryInfo;

    public String register;
    public String storeName;
    public String realStoreName;
    public String legalEntityName;
    public String legalEntityTaxNumber;
    public String storeAddress;
    public String storePhone;
    public String cashierName;
    public String change;
    public List<ReceiptToPrintBlank.PaymentType> paymentTypes;

    public BigDecimal tips;

    public String totalAmount;
    public String surcharge;
    public String serviceFee;
    public String roundedDelta;
    public String fakeServiceFeeDiscount;

    public String endingPhrase;
    public String transactionNumber;

    public List<PrinterReceiptTax> taxes;
    public List<PrinterReceiptDiscount> discounts;

    public String subTotal;
    public boolean paid;

    public PrinterReceiptSettings fieldsNames;

    public ReceiptToPrint(ReceiptToPrintBlank sourceReceipt, Order sourceOrder, boolean shouldUsePrintDeleted, Boolean isMasterPrint) {
        // Passes this half-built receipt in, so the delivery info can set the receipt's change
        // field during its own construction.
        this.deliveryInfo = new PrinterReceiptDeliveryInfo(this, sourceReceipt, sourceOrder);
        // Text fields fall back to an empty string when the blank leaves them null, so the printer
        // does not get null for these fields.
        this.storeName = Utilities.firstNonNull(sourceReceipt.receiptSettings.storeName, "");
        this.legalEntityName = Utilities.firstNonNull(sourceReceipt.legalEntityName, "");
        this.legalEntityTaxNumber = Utilities.firstNonNull(sourceReceipt.legalEntityTaxNumber, "");
        this.customerName = Utilities.firstNonNull(sourceReceipt.customerName, "");
        if (sourceOrder.customer != null)
            this.customerPhone = sourceOrder.customer.phoneNumber;
        final CustomerAddress deliveryCustomerAddress = sourceOrder.getDeliveryCustomerAddress();
        if (deliveryCustomerAddress != null)
            this.customerAddress = deliveryCustomerAddress.getFullOrFancy();
        this.realStoreName = Utilities.firstNonNull(sourceReceipt.realStoreName, "");
        this.register = Utilities.firstNonNull(sourceReceipt.terminalName, "");
        this.storeAddress = Utilities.firstNonNull(sourceReceipt.receiptSettings.address, "");
        // The clock is read once, so a fallback date and time, used when the blank gives none,
        // come from the same instant.
        final DateTime now = Clock.now();
        this.receiptDate = Utilities.firstNonNull(sourceReceipt.receiptDate, Formatter.formatDateTime(now, false, false, false));
        this.receiptTime = Utilities.firstNonNull(sourceReceipt.receiptTime, Formatter.formatDate(now));
        if (sourceOrder.created != null) {
            this.createdDate = Formatter.formatDateTime(sourceOrder.created, false, false, false);
            this.createdTime = Formatter.formatDate(sourceOrder.created);
        }
        if (sourceOrder.expected != null) {
            this.expectedDate = Formatter.formatDateTime(sourceOrder.expected, false, false, false);
            this.expectedTime = Formatter.formatDate(sourceOrder.expected);
        }
        this.partialRefundLabel = sourceOrder.isPartialPaymentOrder();
        // A partial-payment order suppresses both the refund and paid labels. Otherwise either the
        // order state or the blank's own flag turns a label on. For example, a refunded order that
        // is not partial shows the refund label even if the blank's flag is false.
        this.refundLabel = (sourceOrder.isRefunded() || sourceReceipt.refundLabel) && !this.partialRefundLabel;
        this.paidLabel = (sourceOrder.isPaidNotRefunded() || sourceReceipt.paidLabel) && !this.partialRefundLabel;
        this.change = Utilities.firstNonNull(sourceReceipt.change, "");
        this.endingPhrase = Utilities.firstNonNull(sourceReceipt.receiptSettings.endingPhrase, "");

        this.orderNumberInt = sourceReceipt.orderNumberInt;
        this.orderNumber = Utilities.firstNonNull(sourceReceipt.orderNumber, "");
        // Offline orders are marked by a trailing asterisk, so order number "105" prints as
        // "105*".
        if (sourceOrder.isOffline)
            this.orderNumber += "*";

        this.subTotal = Utilities.firstNonNull(sourceReceipt.subTotal, "");
        // Tips stay an unformatted BigDecimal and are copied without a null fallback.
        this.tips = sourceReceipt.tipsAmount;
        this.totalAmount = Utilities.firstNonNull(sourceReceipt.totalAmount, "");
        this.surcharge = Utilities.firstNonNull(sourceReceipt.surcharge, "");
        this.serviceFee = Utilities.firstNonNull(sourceReceipt.serviceFee, "");
        this.roundedDelta = Utilities.firstNonNull(sourceReceipt.roundedDelta, "");
        this.fakeServiceFeeDiscount = Utilities.firstNonNull(sourceReceipt.fakeServiceFeeDiscount, "");

        // The same list object as the blank's is stored, so later changes to either list show in
        // both.
        this.paymentTypes = sourceReceipt.paymentTypes;
        this.transactionNumber = Utilities.firstNonNull(sourceReceipt.transactionNumber, "");
        this.waiterName = Utilities.firstNonNull(sourceReceipt.waiterName, "");
        this.cashierName = Utilities.firstNonNull(sourceReceipt.cashierName, "");

        // Discounts and markups share one list: discounts come first, then markups, and each row
        // keeps an isMarkup flag. A null or empty source collection adds nothing.
        this.discounts = new ArrayList<>();
        if (!Utilities.isEmptyCollection(sourceReceipt.discounts)) {
            for (int i = 0; i < sourceReceipt.discounts.size(); i++) {
                this.discounts.add(new PrinterReceiptDiscount(sourceReceipt.discounts.get(i), false));
            }
        }

        if (!Utilities.isEmptyCollection(sourceReceipt.markups)) {
            for (int i = 0; i < sourceReceipt.markups.size(); i++) {
                this.discounts.add(new PrinterReceiptDiscount(sourceReceipt.markups.get(i), true));
            }
        }

        // The taxes list is read without a null check, so the blank must supply one.
        this.taxes = new ArrayList<>(sourceReceipt.taxes.size());
        for (int i = 0; i < sourceReceipt.taxes.size(); i++) {
            final ReceiptToPrintBlank.TaxItem taxItem = sourceReceipt.taxes.get(i);
            // Only taxes with a strictly positive amount are printed; zero or negative tax lines
            // are dropped.
            if (taxItem.amount.compareTo(BigDecimal.ZERO) > 0) {
                this.taxes.add(new PrinterReceiptTax(taxItem));
            }
        }

        this.orderedItems = new ArrayList<>(sourceReceipt.orderedItems.size());
        // For dine-in orders the blank's own item list is sorted in place by seat number, so the
        // blank is changed too. Collections.sort is stable, so items on the same seat keep their
        // original order.
        if (sourceOrder.type == OrderType.DINE_IN) {
            Collections.sort(sourceReceipt.orderedItems, (orderedItem1, orderedItem2) -> {
                return Integer.compare(orderedItem1.seat, orderedItem2.seat);
            });
        }
        for (int i = 0; i < sourceReceipt.orderedItems.size(); i++) {
            this.orderedItems.add(new OrderToPrint.CheckOrderedItem(sourceReceipt.orderedItems.get(i), sourceOrder));
        }
        // Deleted items are appended after all live items and are not part of the seat sort. They
        // are added only when the caller asks for them and the blank has a list.
        if (shouldUsePrintDeleted && sourceReceipt.deletedOrderedItems != null) {
            for (int i = 0; i < sourceReceipt.deletedOrderedItems.size(); i++) {
                this.orderedItems.add(new OrderToPrint.CheckOrderedItem(sourceReceipt.deletedOrderedItems.get(i), sourceOrder));
            }
        }

        fieldsNames = new PrinterReceiptSettings(sourceReceipt);
        this.orderType = sourceOrder.type;
        // Any payment status other than not-paid-not-refunded counts as paid, including refunded
        // states.
        this.paid = sourceOrder.paymentStatus != PaymentStatus.NOT_PAID_NOT_REFUNDED;
        this.timeToReady = sourceOrder.expected;

        // Without a table, both the table and floor plan names become empty strings. A floor plan
        // with a missing or empty name also gives an empty string.
        if (sourceOrder.table != null) {
            this.tableName = sourceOrder.table.number;

            if (sourceOrder.table.floorplan != null && !Utilities.isEmptyText(sourceOrder.table.floorplan.name)) {
                this.floorPlanName = sourceOrder.table.floorplan.name;
            } else {
                this.floorPlanName = "";
            }
        } else {
            this.tableName = "";
            this.floorPlanName = "";
        }

        this.note = sourceOrder.notes;
        this.partySize = sourceOrder.partySize;
        // The printed ready-time range comes from the order's creation time, expected time and
        // interval in minutes.
        this.expectedTimeInterval = Formatter.formatTimeRange(sourceOrder.created, sourceOrder.expectedTime,
                sourceOrder.expectedIntervalInMinutes);
    }

    /**
     * Uses the list's contains check, which relies on the equality defined by CheckOrderedItem, so
     * an item that is equal to one already present is skipped.
     */
    public void addUnique(OrderToPrint.CheckOrderedItem item) {
        if (this.orderedItems.contains(item))
            return;
        this.orderedItems.add(item);
    }

    /**
     * Holds delivery details, built from the order's delivery address, customer, notes and
     * preferred payment type.
     */
    public static class PrinterReceiptDeliveryInfo {

        public String address;
        public String phone;
        public String client;
        public String note;
        public int partySize;
        public PaymentType wantPayBy;
        public String deliveryChange;

        /**
         * The address is composed from the full address followed by optional parts, each joined
         * with ", ". For example, full address "1 Main St" with entrance "2" and apt "5" gives "1
         * Main St, <entrance label> 2, <apt label> 5". Labels are read from string resources.
         */
        public PrinterReceiptDeliveryInfo(final ReceiptToPrint receiptToPrint, ReceiptToPrintBlank sourceReceipt, Order sourceOrder) {
            this.client = sourceReceipt.customerName;
            if (sourceOrder.deliveryDetails != null && sourceOrder.deliveryDetails.customerAddress != null) {
                final CustomerAddress customerAddress = sourceOrder.deliveryDetails.customerAddress;
                address = customerAddress.fullAddress;
                // A missing full address is logged as an exception and replaced by an empty
                // string, so the optional parts are still appended.
                if (address == null) {
                    address = "";
                    AppLogger.logException(new PosFailThrowable("Empty Full Address at printing"));
                }
                if (!Utilities.isEmptyText(customerAddress.entrance)) {
                    address = address + ", " + DeviceUtils.getString(R.string.entrance) + " " + customerAddress.entrance;
                }
                if (!Utilities.isEmptyText(customerAddress.intercom)) {
                    address = address + ", " + DeviceUtils.getString(R.string.intercom) + ": " + customerAddress.intercom;
                }
                if (!Utilities.isEmptyText(customerAddress.floor)) {
                    address = address + ", " + DeviceUtils.getString(R.string.floor) + " " + customerAddress.floor;
                }
                if (!Utilities.isEmptyText(customerAddress.apt)) {
                    address = address + ", " + DeviceUtils.getString(R.string.apt) + " " + customerAddress.apt;
                }
                if (!Utilities.isEmptyText(customerAddress.getComment())) {
                    address = address + ", " + customerAddress.getComment();
                }
            } else {
                // Without delivery details or an address, the address stays null rather than
                // empty.
                this.address = null;
            }

            this.phone = sourceOrder.customer != null ? sourceOrder.customer.phoneNumber : null;
            this.note = sourceOrder.notes;
            this.wantPayBy = sourceOrder.wantPayBy;
            // Change text is computed only for cash payment with a change-from amount. In any
            // other case deliveryChange stays null.
            if (sourceOrder.changeFrom != null && sourceOrder.wantPayBy == PaymentType.CASH) {
                final BigDecimal changeValue = sourceOrder.changeFrom.subtract(sourceOrder.amount);
                // A change line is printed only when the change is positive, that is when changeFrom
                // exceeds the order amount. For example, amount 30 and changeFrom 50 give 20. Zero
                // or negative change prints the no-change text instead.
                if (changeValue.compareTo(BigDecimal.ZERO) > 0 && sourceOrder.changeFrom.compareTo(sourceOrder.amount) != 0) {
                    final String changeStr = Formatter.formatAmount(changeValue);
                    this.deliveryChange = DeviceUtils.formatString(R.string.change_receipt_template, new Object[]{changeStr, Formatter.formatAmount(sourceOrder.changeFrom)});
                    // Writes the formatted change onto the enclosing receipt only for unpaid
                    // delivery orders, so the receipt shows how much change to bring.
                    if (!sourceOrder.isPaidOrRefunded() && sourceOrder.isDelivery()) {
                        receiptToPrint.change = changeStr;
                    }
                } else {
                    this.deliveryChange = DeviceUtils.getString(R.string.no_change);
                }
            }
            this.partySize = sourceOrder.partySize;
        }
    }

    /**
     * One printable discount or markup row. The title depends on the discount type and value type,
     * and the amount sign depends on whether the row is a markup.
     */
    public static class PrinterReceiptDiscount {
        public String title;
        public String amount;
        public final boolean isMarkup;

        public PrinterReceiptDiscount(ReceiptToPrintBlank.Discount sourceDiscount, boolean markup) {
            this.isMarkup = markup;
            // Points discounts always use the fixed points label, whatever their value type.
            if (sourceDiscount.type == DiscountType.Points) {
                this.title = Application.getInstance().getString(R.string.points_spent);
            } else if (sourceDiscount.type == DiscountType.OpenDiscount) {
                // Percentage discounts get ", %" appended to the title, while money-off discounts
                // keep the plain title. Open discounts use a resource label instead of the
                // discount's own name.
                this.title = sourceDiscount.valueType == DiscountValueType.MONEY_OFF ?
                        Application.getInstance().getString(R.string.open_discount) :
                        Application.getInstance().getString(R.string.open_discount) + ", %";
            } else {
                this.title = sourceDiscount.valueType == DiscountValueType.MONEY_OFF ? sourceDiscount.name : sourceDiscount.name + ", %";
            }
            // Discounts get a leading minus and markups do not. For example, "5.00" prints as
            // "-5.00" for a discount and as "5.00" for a markup.
            this.amount = (markup ? "" : "-") + sourceDiscount.discountAmountStr;
        }

    }

    /**
     * One printable tax row. Rate and amount are both formatted with the amount formatter, and the
     * title is copied as is.
     */
    public static class PrinterReceiptTax {
        public String title;
        public String rate;
        public String amount;

        public PrinterReceiptTax(ReceiptToPrintBlank.TaxItem sourceTax) {
            this.title = sourceTax.title;
            this.rate = Formatter.formatAmount(sourceTax.rate);
            this.amount = Formatter.formatAmount(sourceTax.amount);
        }
    }

    /**
     * Field titles for the receipt layout.
     */
    public static class PrinterReceiptSettings {
        public String orderNumberTitle;
        public String storeTitle;
        public String registerTitle;
        public String employeeTitle;
        public String cashierTitle;
        public String tipsTitle;
        public String subTotalTitle;
        public String totalTitle;
        public String changeTitle;
        public String transactionNumberTitle;

        /**
         * Titles are copied straight from the receipt settings, without an empty-string fallback,
         * so a null title stays null.
         */
        public PrinterReceiptSettings(ReceiptToPrintBlank sourceReceipt) {
            this.changeTitle = sourceReceipt.receiptSettings.changeTitle;
            this.employeeTitle = sourceReceipt.receiptSettings.employeeTitle;
            this.cashierTitle = sourceReceipt.receiptSettings.cashierTitle;
            this.orderNumberTitle = sourceReceipt.receiptSettings.orderNumberTitle;
            this.registerTitle = sourceReceipt.receiptSettings.registerTitle;
            this.storeTitle = sourceReceipt.receiptSettings.storeTitle;
            this.subTotalTitle = sourceReceipt.receiptSettings.subTotalTitle;
            this.tipsTitle = sourceReceipt.receiptSettings.tipsTitle;
            this.totalTitle = sourceReceipt.receiptSettings.totalTitle;
            this.transactionNumberTitle = sourceReceipt.receiptSettings.transactionNumberTitle;
        }
    }

}
