/*
 * Holds the printable fields of an order for kitchen or receipt printing: dates, order number,
 * names, table, item lines and label flags. The KitchenOrder constructor fills it from a kitchen
 * order and builds one CheckOrderedItem per kitchen item. The no-argument constructor leaves every
 * field empty for setting by hand. CheckOrderedItem can also be built from a receipt blank item
 * plus an order, which adds that item's note and menu item id. Both nested classes pick a
 * localized title by language code and fall back to their plain title.
 */
package com.ixtavex.ypos.terminal.hardware.models;

import com.ixtavex.ypos.terminal.common.util.Clock;
import com.ixtavex.ypos.terminal.common.util.Formatter;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.core.models.KitchenModifier;
import com.ixtavex.ypos.terminal.core.models.KitchenOrder;
import com.ixtavex.ypos.terminal.core.models.KitchenOrderItem;
import com.ixtavex.ypos.terminal.core.models.Localization;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.core.models.OrderType;
import com.ixtavex.ypos.terminal.core.models.menu.wcf.UOM;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;

public class OrderToPrint {
    public String floorPlanName;
    public DateTime timeToReady;

    public String receiptDate;
    public String receiptTime;
    public String createdDate;
    public String createdTime;
    public String expectedDate;
    public String expectedTime;
    public String expectedTimeInterval;
    public String orderNumber;
    public int orderNumberInt;
    public String waiterName;
    public String customerName;
    public String tableName;
    public String customerAddress;
    public String customerPhone;
    public List<CheckOrderedItem> orderedItems;
    public OrderType orderType;
    public List<String> additionalLines;

    public String note;
    public int partySize;

    public boolean paidLabel;
    public boolean refundLabel;
    public boolean partialRefundLabel;

    public boolean printKitchenSeats;

    public KitchenPrinterPosition kitchenPrintersPos;

    /**
     * Each date field is filled in two ways: the *Date field comes from formatDateTime with three
     * false flags, and the *Time field from formatDate. A null created or expected time leaves its
     * pair null.
     */
    public OrderToPrint(KitchenOrder order) {
        DateTime now = Clock.now();

        receiptDate = Formatter.formatDateTime(now, false, false, false);
        receiptTime = Formatter.formatDate(now);

        if (order.created != null) {
            createdDate = Formatter.formatDateTime(order.created, false, false, false);
            createdTime = Formatter.formatDate(order.created);
        }

        if (order.expected != null) {
            expectedDate = Formatter.formatDateTime(order.expected, false, false, false);
            expectedTime = Formatter.formatDate(order.expected);
        }

        orderNumber = Integer.toString(order.number);
        orderNumberInt = order.number;

        // Missing waiter and customer names become empty strings, so printing does not see null
        // there.
        waiterName = Utilities.firstNonNull(order.waiterName, "");
        customerName = Utilities.firstNonNull(order.customerName, "");

        orderedItems = new ArrayList<>();

        // Sorts the kitchen order's own list in place, so the caller's order changes too. The sort
        // is stable: seats [2, 1, 2] become [1, 2, 2], and the two seat-2 items keep their order.
        // A null type skips the sort, because the TAKE_OUT default is applied later.
        if (order.type == OrderType.DINE_IN) {
            Collections.sort(order.orderItems, (k1, k2) -> Integer.compare(k1.seat, k2.seat));
        }

        for (int oi = 0; oi < order.orderItems.size(); oi++) {
            orderedItems.add(new CheckOrderedItem(order.orderItems.get(oi)));
        }

        orderType = order.type == null ? OrderType.TAKE_OUT : order.type;

        timeToReady = order.expected;
        tableName = order.tableNumber != null ? order.tableNumber : "";

        floorPlanName = order.floorPlanName;

        note = order.note;
        partySize = order.partySize;
    }

    /**
     * Leaves every field at its Java default: null, zero or false.
     */
    public OrderToPrint() {
    }

    /**
     * An inner, non-static class, so each instance needs an enclosing OrderToPrint.
     */
    public class CheckOrderedModifier {
        public String title;
        public UOM uom;
        public String qty;
        public String pricePerOne;
        public List<Localization> localizations;
        public BigDecimal weight;
        public boolean isPlural;

        /**
         * Copies the blank's quantity and price strings as they are; weight and uom stay null.
         */
        public CheckOrderedModifier(ReceiptToPrintBlank.OrderItem.MenuItem menuItem) {
            this.title = menuItem.name;
            this.qty = menuItem.quantity;
            this.pricePerOne = menuItem.price;
            this.isPlural = menuItem.isPlural;
            this.localizations = menuItem.localizations;
        }

        /**
         * Kitchen modifiers carry no price or localizations, so the price is fixed to "0" and
         * getTitle always returns the plain title.
         */
        public CheckOrderedModifier(KitchenModifier kitchenModifier) {
            this.title = kitchenModifier.name;
            this.qty = Integer.toString(kitchenModifier.quantity);

            this.pricePerOne = "0";
            this.isPlural = true;
        }

        /**
         * Returns the name of the first localization whose code matches exactly and whose name has
         * text; for example [("en", ""), ("en", "Soup")] with "en" gives "Soup". Otherwise it
         * returns title.
         */
        public String getTitle(String languageCode) {
            if (languageCode == null || Utilities.isEmptyCollection(this.localizations)) {
                return this.title;
            }

            int localizationsCount = this.localizations.size();
            for (int i = 0; i < localizationsCount; i++) {
                Localization localization = this.localizations.get(i);

                if (languageCode.equals(localization.languageCode) && !Utilities.isEmptyText(localization.name)) {
                    return localization.name;
                }
            }

            return this.title;
        }
    }

    /**
     * One printed item line, with a flat modifier text, a modifier array, printer routing and an
     * optional localized title.
     */
    public class CheckOrderedItem {
        public String note;
        public String title;
        public int qty;
        public BigDecimal pricePerOne = BigDecimal.ZERO;
        public BigDecimal priceForAll = BigDecimal.ZERO;

        public String discount;
        public BigDecimal amount = BigDecimal.ZERO;
        public String itemPrice;
        public BigDecimal discountRate = BigDecimal.ZERO;
        public BigDecimal taxRate = BigDecimal.ZERO;
        public BigDecimal weight = BigDecimal.ZERO;
        public int course;
        public int seat;
        public String modifiers;
        public CheckOrderedModifier[] modifierList;
        public UOM uom;

        public List<KitchenPrinterPosition> kitchenPrinterPosition;
        public int kitchenPrinterPositionBit;
        public List<Localization> localizations;
        public String orderItemId;
        public boolean isDeleted;
        public String menuItemId;
        public boolean sentToKitchenPrinter;

        /**
         * Related modifiers go before common ones, in both the text and the array. Each adds "name
         * qty x price / " to the text, for example "Cheese 2 x 1.50 / ".
         */
        public CheckOrderedItem(ReceiptToPrintBlank.OrderItem orderItem, Order order) {
            this.seat = orderItem.seat;
            this.course = orderItem.course;

            List<CheckOrderedModifier> lstTemp = new ArrayList<>();
            this.modifiers = "";
            if (!Utilities.isEmptyCollection(orderItem.relatedModifiers)) {
                for (ReceiptToPrintBlank.OrderItem.MenuItem mod : orderItem.relatedModifiers) {
                    this.modifiers += mod.name + " " + mod.quantity + " x " + mod.price + " / ";
                    lstTemp.add(new CheckOrderedModifier(mod));
                }
            }
            if (!Utilities.isEmptyCollection(orderItem.commonModifiers)) {
                for (ReceiptToPrintBlank.OrderItem.MenuItem mod : orderItem.commonModifiers) {
                    this.modifiers += mod.name + " " + mod.quantity + " x " + mod.price + " / ";
                    lstTemp.add(new CheckOrderedModifier(mod));
                }
            }

            this.modifierList = lstTemp.toArray(new CheckOrderedModifier[lstTemp.size()]);

            this.pricePerOne = orderItem.pricePerOne;
            // orderItem.menuItem is dereferenced here and for localizations, so it must be
            // non-null.
            this.itemPrice = orderItem.menuItem.price;
            this.qty = orderItem.qty;

            this.title = orderItem.title;

            this.amount = orderItem.amount;
            // A present discount prints as " - " followed by the formatted total discount and the
            // discount name; no discount gives an empty string.
            this.discount = orderItem.discount != null ? " - " + Formatter.formatAmount(orderItem.discount.discountAmountForAll) + " " + orderItem.discount.name : "";

            this.weight = orderItem.weight;
            this.uom = orderItem.uom;
            this.kitchenPrinterPosition = orderItem.kitchenPrinterPositions;
            this.kitchenPrinterPositionBit = orderItem.kitchenPrinterPositionsBit;
            this.orderItemId = orderItem.orderItemId;
            this.isDeleted = orderItem.isDeleted;
            this.sentToKitchenPrinter = orderItem.sentToKitchenPrinter;

            localizations = orderItem.menuItem.localizations;

            // The note and menu item id come from the first order item with the same orderItemId;
            // if there is no match or no order, both stay null.
            if (order != null && !Utilities.isEmptyCollection(order.orderItems)) {
                List<com.ixtavex.ypos.terminal.core.models.OrderItem> orderItems = order.orderItems;

                for (int i = 0; i < orderItems.size(); i++) {
                    com.ixtavex.ypos.terminal.core.models.OrderItem item = orderItems.get(i);

                    if (Utilities.equalsSafe(item.orderItemId, orderItem.orderItemId)) {
                        this.note = item.note;
                        this.menuItemId = item.menuItemId;
                        break;
                    }
                }
            }
        }

        /**
         * Kitchen items carry no prices, so the amounts are zero and itemPrice is "-". The
         * modifier text omits the price, as in "Salt 1 x  / ". Localizations, note, isDeleted and
         * sentToKitchenPrinter keep their defaults.
         */
        public CheckOrderedItem(KitchenOrderItem orderItem) {
            this.seat = orderItem.seat;
            this.course = orderItem.course;

            List<CheckOrderedModifier> lstTemp = new ArrayList<>();
            this.modifiers = "";
            if (!Utilities.isEmptyCollection(orderItem.modifiers)) {
                for (KitchenModifier mod : orderItem.modifiers) {
                    this.modifiers += mod.name + " " + mod.quantity + " x " + " / ";
                    lstTemp.add(new CheckOrderedModifier(mod));
                }
            }
            this.modifierList = lstTemp.toArray(new CheckOrderedModifier[lstTemp.size()]);

            this.pricePerOne = BigDecimal.ZERO;
            this.itemPrice = "-";
            this.qty = orderItem.quantity;

            this.title = orderItem.getNameSafe();
            this.amount = BigDecimal.ZERO;
            this.discount = "";

            this.priceForAll = BigDecimal.ZERO;

            this.weight = orderItem.weight;
            this.uom = orderItem.uom;
            this.kitchenPrinterPosition = orderItem.getKitchenPrinters();
            this.kitchenPrinterPositionBit = orderItem.bitKitchenPrinters;
            this.orderItemId = orderItem.orderItemId;
            this.menuItemId = orderItem.menuItemId;
        }

        /**
         * Uses the same lookup as CheckOrderedModifier.getTitle; items built from a kitchen item
         * have no localizations and return title.
         */
        public String getTitle(String language) {
            if (language == null || Utilities.isEmptyCollection(this.localizations)) {
                return this.title;
            }

            int localizationsCount = this.localizations.size();
            for (int i = 0; i < localizationsCount; i++) {
                Localization localization = this.localizations.get(i);

                if (language.equals(localization.languageCode) && !Utilities.isEmptyText(localization.name)) {
                    return localization.name;
                }
            }

            return this.title;
        }
    }
}
