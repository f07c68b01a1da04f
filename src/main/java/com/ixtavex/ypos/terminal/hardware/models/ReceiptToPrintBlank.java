/*
 * Builds a flat, print-ready snapshot of a restaurant order receipt from a RestaurantOrderReceipt,
 * its Store and its Terminal. The static fromReceipt is the single entry point. It copies header
 * fields, formats money through Formatter, and converts each receipt collection (discounts,
 * markups, taxes, ordered and deleted items, tenders, settings) into the nested holder types here.
 * Many amounts are kept twice, as a raw BigDecimal for arithmetic and as a formatted string for
 * printing. The withTax flag chooses between tax-inclusive and discounted prices for items and the
 * surcharge.
 */
package com.ixtavex.ypos.terminal.hardware.models;

import com.ixtavex.ypos.terminal.common.util.Formatter;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.core.ServerEndpoints;
import com.ixtavex.ypos.terminal.core.helpers.BuildFlags;
import com.ixtavex.ypos.terminal.core.helpers.CheckItemUtilsKt;
import com.ixtavex.ypos.terminal.core.models.DiscountInfo;
import com.ixtavex.ypos.terminal.core.models.DiscountType;
import com.ixtavex.ypos.terminal.core.models.DiscountValueType;
import com.ixtavex.ypos.terminal.core.models.Localization;
import com.ixtavex.ypos.terminal.core.models.PaidByStatus;
import com.ixtavex.ypos.terminal.core.models.ReceiptSettings;
import com.ixtavex.ypos.terminal.core.models.ReceiptTax;
import com.ixtavex.ypos.terminal.core.models.RestaurantOrderReceipt;
import com.ixtavex.ypos.terminal.core.models.Store;
import com.ixtavex.ypos.terminal.core.models.Terminal;
import com.ixtavex.ypos.terminal.core.models.menu.wcf.UOM;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Printable form of a restaurant order receipt.
 */
public class ReceiptToPrintBlank {

    public Settings receiptSettings;
    public List<OrderItem> orderedItems;
    public List<OrderItem> deletedOrderedItems;
    public List<TaxItem> taxes;
    public List<PaymentType> paymentTypes;
    public List<Discount> discounts;
    public List<Discount> markups;

    public String totalAmount;
    public String totalPaid;
    public String tips;
    /**
     * Raw tips value kept next to the formatted tips string so callers can compare or sum it
     * without parsing.
     */
    public BigDecimal tipsAmount;
    public String pointsEarned;
    public String pointsSpent;
    public String change;
    public String storePhone;
    public String storeLogo;
    public String terminalName;
    public String customerName;
    public String cashierName;
    public String waiterName;
    public String orderNumber;
    public String receiptDate;
    public String receiptTime;
    public String realStoreName;
    public String legalEntityName;
    public String legalEntityTaxNumber;
    public String transactionNumber;
    /**
     * surcharge, roundedDelta, serviceFee and fakeServiceFeeDiscount stay null unless
     * BuildFlags.isEnabled() holds and the matching amount qualifies, so a printer can treat null
     * as "omit this line".
     */
    public String surcharge;
    public String roundedDelta;
    /**
     * Neither label is assigned by fromReceipt, so both remain false unless a caller sets them
     * afterwards.
     */
    public boolean paidLabel;
    public boolean refundLabel;
    public String serviceFee;
    public String fakeServiceFeeDiscount;

    /**
     * Formatted subtotal; for the Switzerland environment it has receipt-level taxes removed (see
     * fromReceipt).
     */
    public String subTotal;
    public int orderNumberInt;

    /**
     * receipt, store, terminal, receipt.change, receipt.subTotal and receipt.receiptSettings are
     * dereferenced unconditionally, and withTax must be non-null because it is unboxed in the
     * surcharge branch and in each OrderItem. Every list field on the result is non-null, possibly
     * empty. Deleted items are included only when showDeletedItems is true.
     */
    public static ReceiptToPrintBlank fromReceipt(RestaurantOrderReceipt receipt, Store store, Terminal terminal,
                                                  boolean showDeletedItems, Boolean withTax) {

        ReceiptToPrintBlank blank = new ReceiptToPrintBlank();

        blank.storeLogo = store.logo;
        blank.legalEntityName = receipt.legalEntityName;
        blank.legalEntityTaxNumber = receipt.legalEntityTaxNumber;
        blank.realStoreName = receipt.storeName;
        blank.storePhone = store.phone;
        blank.terminalName = terminal.name;
        blank.orderNumber = receipt.getOrderNumberAsString();
        blank.orderNumberInt = receipt.getOrderNumberAsInt();
        // A negative transactionNumber falls back to the order number string, e.g. -1 prints the
        // order number, while 0 or more prints its digits.
        blank.transactionNumber = receipt.transactionNumber < 0 ? receipt.getOrderNumberAsString() : Integer.toString(receipt.transactionNumber);
        blank.waiterName = receipt.waiterName;
        blank.cashierName = receipt.cashierName;
        blank.customerName = receipt.customerName;
        // receiptDate and receiptTime both come from the same dateUtc, through two different
        // Formatter calls.
        blank.receiptDate = Formatter.formatDateTime(receipt.dateUtc, false, false, false);
        blank.receiptTime = Formatter.formatDate(receipt.dateUtc);
        blank.totalAmount = Formatter.formatAmount(receipt.totalAmount);
        blank.totalPaid = Formatter.formatAmount(receipt.totalPaid);
        blank.tips = Formatter.formatAmount(receipt.tips);
        blank.tipsAmount = receipt.tips;
        blank.pointsEarned = Integer.toString(receipt.customerPointsEarned);
        blank.pointsSpent = Integer.toString(receipt.customerPointsSpent);
        // Negative change prints as an empty string, while zero is formatted normally; for example
        // -1.50 gives "" and 0 gives the formatted zero.
        blank.change = receipt.change.compareTo(BigDecimal.ZERO) < 0 ? "" : Formatter.formatAmount(receipt.change);
        if (BuildFlags.isEnabled()) {
            BigDecimal surchargeTotal = receipt.surcharge;
            if (CheckItemUtilsKt.isNonZeroAmount(surchargeTotal)) {
                // When withTax is false, the accumulated surcharge tax is removed so the surcharge
                // is shown net; e.g. a surcharge of 5.00 with 0.50 tax prints 4.50. Without a tax
                // object the gross value is kept.
                ReceiptTax taxToSku = receipt.constructAccumulateSurchargeTax();
                if (!withTax && taxToSku != null)
                    surchargeTotal = surchargeTotal.subtract(taxToSku.totalAmount);
                blank.surcharge = Formatter.formatAmount(surchargeTotal);
            }

            if (CheckItemUtilsKt.isNonZeroAmount(receipt.getServiceFee()))
                blank.serviceFee = Formatter.formatAmount(receipt.getServiceFee());

            // Only a non-zero rounding difference from the tenders produces a line.
            BigDecimal roundedDelta = receipt.getRoundedDeltaFromTenders();
            if (CheckItemUtilsKt.isNonZeroAmount(roundedDelta))
                blank.roundedDelta = Formatter.formatAmount(roundedDelta);

            // Needs both the outer BuildFlags.isEnabled() and isSpecialDevice(); only a null check
            // is applied here, so a zero amount is still formatted.
            if (BuildFlags.isSpecialDevice() && receipt.fakeServiceFeeDiscount != null) {
                blank.fakeServiceFeeDiscount = Formatter.formatAmount(receipt.fakeServiceFeeDiscount);
            }
        }

        // Discounts and markups share one conversion, so a markup is represented as a Discount
        // object.
        blank.discounts = new ArrayList<>();
        if (!Utilities.isEmptyCollection(receipt.discounts)) {
            convertDiscounts(receipt.discounts, blank.discounts);
        }

        blank.markups = new ArrayList<>();
        if (!Utilities.isEmptyCollection(receipt.markups)) {
            convertDiscounts(receipt.markups, blank.markups);
        }

        // totalTax sums only receipt-level taxes and is used solely for the Switzerland subtotal
        // adjustment below.
        BigDecimal totalTax = BigDecimal.ZERO;
        blank.taxes = new ArrayList<>();
        if (receipt.taxes != null) {
            for (int i = 0; i < receipt.taxes.size(); i++) {
                ReceiptTax tax = receipt.taxes.get(i);
                blank.taxes.add(new TaxItem(tax));
                totalTax = totalTax.add(tax.totalAmount);
            }
        }
        // Each ordered item takes its prices from the withTax choice made in the OrderItem
        // constructor.
        blank.orderedItems = new ArrayList<>();
        if (receipt.orderedItems != null) {
            for (RestaurantOrderReceipt.ReceiptOrderedItem item : receipt.orderedItems) {
                OrderItem orderItem = new OrderItem(item, withTax);
                blank.orderedItems.add(orderItem);
            }
        }

        // Stays an empty list when showDeletedItems is false or the receipt has no deleted items.
        blank.deletedOrderedItems = new ArrayList<>(0);
        if (showDeletedItems) {
            if (receipt.deletedOrderedItems != null) {
                for (RestaurantOrderReceipt.DeletedReceiptOrderedItem item : receipt.deletedOrderedItems) {
                    OrderItem deletedOrderItem = new OrderItem(item);
                    deletedOrderItem.isDeleted = true;
                    blank.deletedOrderedItems.add(deletedOrderItem);
                }
            }
        }

        blank.paymentTypes = new ArrayList<>();
        if (receipt.tenders != null) {
            for (RestaurantOrderReceipt.ReceiptTender tender : receipt.tenders) {
                blank.paymentTypes.add(new PaymentType(tender));
            }
        }

        BigDecimal subTotal = receipt.subTotal;
        // Here subTotal drops the summed receipt taxes, e.g. 110.00 with taxes 7.70 and 2.30
        // prints 100.00; elsewhere it is printed as received.
        if (ServerEndpoints.isSwitzerlandEnv()) {
            subTotal = subTotal.subtract(totalTax);
        }
        blank.subTotal = Formatter.formatAmount(subTotal);

        blank.receiptSettings = new Settings(receipt.receiptSettings);
        return blank;
    }

    /**
     * Appends to target in source order. Both per-one and for-all amounts receive the discount's
     * totalAmount, since a receipt-level discount has no per-unit split.
     */
    private static void convertDiscounts(List<RestaurantOrderReceipt.ReceiptDiscount> source, List<Discount> target) {
        for (int i = 0; i < source.size(); i++) {
            RestaurantOrderReceipt.ReceiptDiscount discount = source.get(i);
            Discount receiptDiscount = new Discount();
            receiptDiscount.discountAmountForAll = discount.totalAmount;
            receiptDiscount.discountAmountForOne = discount.totalAmount;
            receiptDiscount.discountId = discount.discountId;
            receiptDiscount.type = discount.discountType;
            receiptDiscount.valueType = discount.discountValueType;
            receiptDiscount.name = discount.name;
            receiptDiscount.discountAmountStr = Formatter.formatAmount(discount.totalAmount);
            target.add(receiptDiscount);
        }
    }

    /**
     * Printable line for an ordered or deleted item. The BigDecimal price fields start at ZERO, so
     * a deleted item, which never sets them, prints zero amounts.
     */
    public static class OrderItem {
        public boolean isDeleted;
        public int qty;
        public final int seat;
        public BigDecimal amount = BigDecimal.ZERO;
        public String title;
        public List<TaxItem> taxes;
        public BigDecimal pricePerOne = BigDecimal.ZERO;
        public BigDecimal priceForAll = BigDecimal.ZERO;
        public BigDecimal weight;
        public UOM uom;
        public int course;
        public List<KitchenPrinterPosition> kitchenPrinterPositions;
        public int kitchenPrinterPositionsBit;
        public boolean sentToKitchenPrinter;

        public Discount discount;
        public MenuItem menuItem;
        public List<MenuItem> relatedModifiers;
        public List<MenuItem> commonModifiers;

        public String orderItemId;

        /**
         * discount is assigned twice: the field-by-field version is replaced below by the
         * Discount(DiscountInfo) constructor, which substitutes zero for null amounts.
         */
        public OrderItem(RestaurantOrderReceipt.ReceiptOrderedItem item, Boolean withTax) {
            DiscountInfo discountInfo = item.getManualDiscount();
            if (discountInfo != null) {
                this.discount = new Discount();
                this.discount.discountAmountForAll = discountInfo.totalAmount;
                this.discount.discountAmountForOne = discountInfo.oneAmount;
                this.discount.name = discountInfo.name;
                this.discount.discountAmountStr = Formatter.formatAmount(discountInfo.totalAmount);
            }

            this.orderItemId = item.orderItemId;
            this.title = item.title;
            this.qty = item.quantity;
            this.seat = item.seat;
            this.course = item.course;
            this.menuItem = new MenuItem(item.menuItem);
            this.relatedModifiers = new ArrayList<>();
            if (item.relatedModifiers != null) {
                for (RestaurantOrderReceipt.ReceiptItem modifier : item.relatedModifiers) {
                    this.relatedModifiers.add(new MenuItem(modifier));
                }
            }
            this.commonModifiers = new ArrayList<>();
            if (item.commonModifiers != null) {
                for (RestaurantOrderReceipt.ReceiptItem modifier : item.commonModifiers) {
                    this.commonModifiers.add(new MenuItem(modifier));
                }
            }


            // withTax picks tax-inclusive prices; otherwise the prices after discount are used,
            // for both the unit price and the line total.
            this.pricePerOne = withTax ? item.priceWithTax : item.priceWithDiscount;
            this.amount = withTax ? item.priceTotalWithTax : item.priceTotalWithDiscount;
            this.discount = discountInfo != null ? new Discount(discountInfo) : null;
            this.taxes = new ArrayList<>();
            if (item.taxes != null) {
                for (RestaurantOrderReceipt.ItemTax tax : item.taxes) {
                    this.taxes.add(new TaxItem(tax));
                }
            }
            this.weight = item.weight;
            // item.menuItem must be non-null here, even though the MenuItem wrapper above
            // tolerates null.
            this.uom = item.menuItem.uom;
            this.kitchenPrinterPositions = item.menuItem.getKitchenPrinterPositions();
            this.kitchenPrinterPositionsBit = item.menuItem.kitchenPrinter;
            this.sentToKitchenPrinter = item.sentToKitchenPrinter;
        }

        /**
         * Deleted items carry no seat, prices, discount or taxes: seat is fixed at 1, taxes is
         * empty, and weight comes from the menu item's measuredAmount instead of the item.
         */
        public OrderItem(RestaurantOrderReceipt.DeletedReceiptOrderedItem item) {
            this.isDeleted = true;
            this.orderItemId = item.orderItemId;
            this.title = item.title;
            this.qty = item.quantity;
            this.seat = 1;
            this.menuItem = new MenuItem(item.menuItem);
            this.relatedModifiers = new ArrayList<>();
            if (item.relatedModifiers != null) {
                for (RestaurantOrderReceipt.ReceiptItem modifier : item.relatedModifiers) {
                    this.relatedModifiers.add(new MenuItem(modifier));
                }
            }
            this.commonModifiers = new ArrayList<>();
            if (item.commonModifiers != null) {
                for (RestaurantOrderReceipt.ReceiptItem modifier : item.commonModifiers) {
                    this.commonModifiers.add(new MenuItem(modifier));
                }
            }

            this.taxes = new ArrayList<>();
            this.weight = item.menuItem.measuredAmount;
            this.uom = item.menuItem.uom;
            this.kitchenPrinterPositions = item.menuItem.getKitchenPrinterPositions();
            this.kitchenPrinterPositionsBit = item.menuItem.kitchenPrinter;
            this.sentToKitchenPrinter = item.sentToKitchenPrinter;
        }

        /**
         * A non-static inner class, so each instance belongs to an enclosing OrderItem; it is only
         * created inside the OrderItem constructors.
         */
        public class MenuItem {
            public String name;
            public String quantity;
            public List<Localization> localizations;
            public String price;
            public boolean isPlural;

            public MenuItem(RestaurantOrderReceipt.ReceiptItem item) {
                // A missing item is replaced by a default ReceiptItem, so the fields take that
                // object's defaults instead of throwing.
                if (item == null) {
                    item = new RestaurantOrderReceipt.ReceiptItem();
                }
                this.name = item.name;
                this.quantity = Integer.toString(item.quantity);
                this.price = Formatter.formatAmount(item.price);
                this.isPlural = item.isPlural;
                this.localizations = item.localizations;
            }
        }
    }

    /**
     * A receipt-level tax fills every field. An item-level tax sets only title and rate, leaving
     * both strings and amount null.
     */
    public static class TaxItem {
        public String title;
        public String rateStr;
        public String amountStr;
        public BigDecimal amount;
        public BigDecimal rate;

        public TaxItem(ReceiptTax tax) {
            amountStr = Formatter.formatAmount(tax.totalAmount);
            title = tax.taxName;
            rateStr = Formatter.formatAmount(tax.taxRate);
            amount = tax.totalAmount;
            rate = tax.taxRate;
        }

        public TaxItem(RestaurantOrderReceipt.ItemTax tax) {
            title = tax.taxName;
            rate = tax.taxRate;
        }
    }

    /**
     * Immutable view of one tender; the payment kind comes from PaidByStatus.getFromTenderType.
     */
    public static class PaymentType {
        public final String name;
        public final BigDecimal amount;
        public final String amountStr;
        public final PaidByStatus paidByType;
        public final boolean isRefund;

        public PaymentType(RestaurantOrderReceipt.ReceiptTender tender) {
            amount = tender.tenderAmount;
            amountStr = Formatter.formatAmount(tender.tenderAmount);
            name = tender.tenderName;
            paidByType = PaidByStatus.getFromTenderType(tender.type);
            isRefund = tender.isRefund;
        }

        /**
         * Falls back to the literal "Nameless" whenever Utilities.isEmptyText reports the name
         * empty.
         */
        public String getNameSafe() {
            return Utilities.isEmptyText(name) ? "Nameless" : name;
        }
    }

    /**
     * Shared by receipt-level discounts, markups and per-item manual discounts; type, valueType
     * and discountId are set only by convertDiscounts.
     */
    public static class Discount {
        public String name;
        public String discountId;
        public String discountAmountStr;
        public DiscountType type;
        public DiscountValueType valueType;
        public BigDecimal discountAmountForAll;
        public BigDecimal discountAmountForOne;

        public Discount(DiscountInfo discount) {
            // Null amounts become ZERO in the BigDecimal fields, but the display string is still
            // formatted from the raw totalAmount.
            this.discountAmountForAll = Utilities.firstNonNull(discount.totalAmount, BigDecimal.ZERO);
            this.discountAmountForOne = Utilities.firstNonNull(discount.oneAmount, BigDecimal.ZERO);
            this.name = discount.name;
            this.discountAmountStr = Formatter.formatAmount(discount.totalAmount);
        }

        /**
         * Used by convertDiscounts, which fills the fields one by one.
         */
        public Discount() {

        }
    }

    /**
     * Copies the receipt labels and store texts as they are; only discountTitle is normalised,
     * with null becoming an empty string.
     */
    public static class Settings {
        public String address;
        public String discountTitle;
        public String totalTitle;
        public String tipsTitle;
        public String changeTitle;
        public String registerTitle;
        public String orderNumberTitle;
        public String utcDateTitle;
        public String localDateTitle;
        public String cashierTitle;
        public String employeeTitle;
        public String storeTitle;
        public String storeName;
        public String endingPhrase;
        public String transactionNumberTitle;
        public String subTotalTitle;
        public String pointsEarnedTitle;
        public String pointsSpentTitle;

        public Settings(ReceiptSettings receiptSettings) {
            this.address = receiptSettings.address;
            this.storeName = receiptSettings.name;
            this.endingPhrase = receiptSettings.endingPhrase;
            this.discountTitle = receiptSettings.discountTitle != null ? receiptSettings.discountTitle : "";
            this.storeTitle = receiptSettings.storeTitle;
            this.tipsTitle = receiptSettings.tipsTitle;
            this.employeeTitle = receiptSettings.employeeTitle;
            this.transactionNumberTitle = receiptSettings.transactionNumberTitle;
            this.registerTitle = receiptSettings.registerTitle;
            this.totalTitle = receiptSettings.totalTitle;
            this.utcDateTitle = receiptSettings.utcDateTitle;
            this.localDateTitle = receiptSettings.localDateTitle;
            this.orderNumberTitle = receiptSettings.orderNumberTitle;
            this.cashierTitle = receiptSettings.cashierTitle;
            this.changeTitle = receiptSettings.changeTitle;
            this.subTotalTitle = receiptSettings.subTotalTitle;
            this.pointsEarnedTitle = receiptSettings.pointsEarnedTitle;
            this.pointsSpentTitle = receiptSettings.pointsSpentTitle;
        }
    }
}
