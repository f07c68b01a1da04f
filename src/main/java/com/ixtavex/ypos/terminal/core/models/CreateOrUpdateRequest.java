/*
 * Converts a cached order into the flat request sent to create or update that order. The static
 * from method copies header fields, turns each current and deleted order item into a
 * CreateOrderUpdateOrderItem with its taxes and its discounts and markups split apart, and adds
 * payment totals only when a pay transaction was saved. Order-level discounts, employee points and
 * promo codes come from the cached order state. The nested tax and promo code types are the
 * per-item and per-order pieces of that request.
 */
package com.ixtavex.ypos.terminal.core.models;

import com.google.gson.annotations.SerializedName;
import com.ixtavex.ypos.terminal.auth.PosAccount;
import com.ixtavex.ypos.terminal.common.ui.AmountConverter;
import com.ixtavex.ypos.terminal.common.util.Clock;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable;
import com.ixtavex.ypos.terminal.core.fixers.DiscountPresenter;
import com.ixtavex.ypos.terminal.core.models.cache.CachedOrder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class CreateOrUpdateRequest {

    public Integer number;
    public String orderId;
    public OrderType type;
    public String note;
    public String hiddenNote;
    @SerializedName("OrderDateFrom")
    public DateTime expected;
    public String storeId;
    public String customerId;
    public String tableId;
    public int partySize;
    public String deliveryAddressId;
    public PaymentType wantPayBy;
    public BigDecimal changeFrom;
    public RequestTransaction paymentTransaction;
    public RequestTransaction refundTransaction;
    public List<CreateOrderUpdateOrderItem> orderItems;
    public List<CreateOrderUpdateOrderItem> deletedOrderItems;
    public BigDecimal calculatedAmount;
    public BigDecimal calculatedSurcharge;
    public BigDecimal calculatedServiceFee;
    public BigDecimal calculatedRoundedDelta;
    public BigDecimal calculatedChange;
    public Boolean priceIncludesTax;
    public List<OrderStatusChangeRequest> statusChanges;
    /**
     * discounts, markups and promoCodes start as empty lists, so a request built by from never has
     * them null.
     */
    public List<CreateOrUpdateDiscount> discounts = new ArrayList<>(0);
    public List<CreateOrUpdateDiscount> markups = new ArrayList<>(0);
    public CreateOrUpdateEmployeePoints employeePoints;
    public List<PromoCode> promoCodes = new ArrayList<>(0);

    /**
     * Reads both order.order and order.state, so both must be present; customer, delivery address
     * and table ids become null when the linked object is absent.
     */
    public static CreateOrUpdateRequest from(CachedOrder order) {
        CreateOrUpdateRequest o = new CreateOrUpdateRequest();
        o.number = order.order.number;
        o.orderId = order.order.orderId;
        o.type = order.order.type;
        o.note = order.order.notes;
        o.hiddenNote = order.order.hiddenNote;
        o.expected = order.order.expected;
        o.storeId = order.order.storeId;
        o.customerId = order.order.customer != null ? order.order.customer.customerId : null;
        o.deliveryAddressId = order.order.deliveryDetails != null && order.order.deliveryDetails.customerAddress != null
                ? order.order.deliveryDetails.customerAddress.addressId : null;
        o.tableId = order.order.table != null ? order.order.table.tableId : null;
        o.partySize = order.order.partySize;
        o.wantPayBy = order.order.wantPayBy;
        o.changeFrom = order.order.changeFrom;
        o.orderItems = orderItemsFrom(order, order.order.orderItems);
        o.deletedOrderItems = orderItemsFrom(order, order.state.deletedOrderItems);
        o.statusChanges = statusChangesFrom(order);
        o.priceIncludesTax = order.priceIncludesTax;
        // Payment totals are filled only when a pay transaction was saved; otherwise every
        // calculated field stays null.
        if (order.state.savedPayTransaction != null) {
            o.paymentTransaction = order.state.savedPayTransaction;
            o.calculatedAmount = order.getCalculatedAmount();
            o.calculatedSurcharge = order.state.surcharge;
            o.calculatedServiceFee = order.state.serviceFee;
            o.calculatedRoundedDelta = order.state.roundedDelta;
            // Change is the total tendered minus the calculated amount, e.g. tenders of 20.00 and
            // 5.00 against 23.40 give 1.60.
            BigDecimal change = BigDecimal.ZERO;
            for (RequestTransaction.TenderParams tender : order.state.savedPayTransaction.transaction.tenders) {
                change = change.add(tender.amount);
            }
            o.calculatedChange = change.subtract(o.calculatedAmount);
        }
        if (order.state.savedRefundTransaction != null) {
            o.refundTransaction = order.state.savedRefundTransaction;
        }
        List<CreateOrUpdateDiscount> od = order.state.orderLevelDiscounts;
        if (od != null) {
            // filter order-level discounts by the order items
            DiscountPresenter.filterDiscountsByItems(od, o.orderItems);
            // After filtering, each order-level entry goes to markups or discounts by its isMarkup
            // flag, so one cached list feeds both request lists.
            for (CreateOrUpdateDiscount d : od) {
                if (d.isMarkup) {
                    o.markups.add(d);
                } else {
                    o.discounts.add(d);
                }
            }
        }
        // employee points:
        o.employeePoints = order.state.employeePoints;
        // employeePoints is the same object held in the order state, so filling a missing employee
        // id with the current user's id also changes the cached state; if that id is empty too,
        // the points are dropped from the request, and each step is logged.
        if (o.employeePoints != null) {
            if (Utilities.isEmptyText(o.employeePoints.employeeId)) {
                o.employeePoints.employeeId = PosAccount.getSession().getKitchenModule().currentUserId();
                AppLogger.logException(new PosFailThrowable("CreateOrUpdate o.employeePoints.employeeId is empty"));
            }
            if (Utilities.isEmptyText(o.employeePoints.employeeId)) {
                o.employeePoints = null;
                AppLogger.logException(new PosFailThrowable("CreateOrUpdate o.employeePoints.employeeId is empty after fix"));
            }
        }
        // With no promo codes the field keeps its empty default list; otherwise each code string
        // is wrapped in a PromoCode.
        if (!Utilities.isEmptyCollection(order.state.promoCodes)) {
            o.promoCodes = new ArrayList<>();
            for (String pc : order.state.promoCodes) {
                o.promoCodes.add(new PromoCode(pc));
            }
        }
        return o;
    }

    /**
     * The order is passed through so each item can look up its price override, its taxes and a
     * fallback creation time.
     */
    private static List<CreateOrderUpdateOrderItem> orderItemsFrom(CachedOrder order, List<OrderItem> orderItems) {
        ArrayList<CreateOrderUpdateOrderItem> list = new ArrayList<CreateOrderUpdateOrderItem>();
        for (OrderItem oi : orderItems) {
            list.add(new CreateOrderUpdateOrderItem(oi, order));
        }
        return list;
    }

    private static List<OrderStatusChangeRequest> statusChangesFrom(CachedOrder order) {
        // Copies the state's status changes into a new list, so adding to the request's list
        // leaves the cached list unchanged.
        return new ArrayList<OrderStatusChangeRequest>(order.state.statusChanges);
    }

    /**
     * Per-item part of the request; the item's DiscountInfo entries are split into discounts and
     * markups, and taxes come from the order state rather than the item.
     */
    public static class CreateOrderUpdateOrderItem {

        public String orderItemId;
        public String menuItemId;
        public String menuItemVersionId;
        public int quantity;
        public BigDecimal weight;
        public BigDecimal userSpecifiedPrice;
        public int seat;
        public String note;
        public BigDecimal priceOverride;
        public List<Modifier> modifiers;
        public List<Modifier> deletedModifiers;
        public List<CreateOrUpdateTax> taxes = new ArrayList<CreateOrUpdateTax>();
        public List<DiscountInfo> discounts = new ArrayList<DiscountInfo>();
        public List<DiscountInfo> markups = new ArrayList<DiscountInfo>();
        public BigDecimal calculatedPrice;
        public BigDecimal priceNormal;
        public DateTime created;
        public int course;
        public VersionIds menuItemVersionIds;

        public CreateOrderUpdateOrderItem(OrderItem oi, CachedOrder order) {
            orderItemId = oi.orderItemId;
            menuItemId = oi.menuItemId;
            menuItemVersionId = oi.menuItemVersionId;
            quantity = oi.quantity;
            weight = oi.measuredAmount;
            userSpecifiedPrice = oi.userSpecifiedPrice;
            seat = oi.seat;
            note = oi.note;
            // The price override is looked up on the order by item id, not read from the item.
            priceOverride = order.getPriceOverride(oi.orderItemId);
            modifiers = oi.modifiers;
            deletedModifiers = oi.deletedModifiers;
            calculatedPrice = (oi.calculatedPrice);
            // priceNormal falls back to the calculated price when the item has no base price.
            priceNormal = Utilities.firstNonNull(oi.basePrice, oi.calculatedPrice);
            created = oi.created;
            // A null course becomes 1, and the result is then clamped with bounds 1 and 10.
            course = Utilities.clamp(Utilities.firstNonNull(oi.course, 1), 1, 10);
            // if null, assign
            if (created == null) {
                created = order.order.created;
            }
            // if still null, fall back to shortly before now
            if (created == null) {
                created = Clock.now().minusSeconds(10); // 10 seconds in the past
            }
            // Taxes are looked up by order item id in the state map; an item with no map or no
            // entry keeps an empty tax list.
            if (order.state.taxesByOrderItem != null) {
                List<NativeOrderOut.NativeTax> taxesList = order.state.taxesByOrderItem.get(orderItemId);
                if (taxesList != null) {
                    for (NativeOrderOut.NativeTax tax : taxesList) {
                        taxes.add(new CreateOrUpdateTax(tax));
                    }
                }
            }
            if (oi.discounts != null) {
                for (DiscountInfo d : oi.discounts) {
                    if (d.isMarkup) {
                        markups.add(d);
                    } else {
                        discounts.add(d);
                    }
                }
            }
            menuItemVersionIds = oi.menuItemVersionIds;
        }
    }


    /**
     * Per-item tax converted from the native tax's minor-unit amounts; only the total tax-exempt
     * amount is taken from the native value, so the per-unit exempt, coupon and discount amounts
     * keep their zero defaults.
     */
    public static class CreateOrUpdateTax {
        public String taxId;
        public BigDecimal oneAmount;
        public BigDecimal totalAmount;
        public BigDecimal oneTaxExemptAmount = BigDecimal.ZERO;
        public BigDecimal totalTaxExemptAmount = BigDecimal.ZERO;
        public BigDecimal couponAmount = BigDecimal.ZERO;
        public BigDecimal discountAmount = BigDecimal.ZERO;

        public CreateOrUpdateTax(NativeOrderOut.NativeTax natural) {
            this.taxId = natural.tax_id;
            this.oneAmount = AmountConverter.fromMinorUnits(natural.one_amount);
            this.totalAmount = AmountConverter.fromMinorUnits(natural.total_amount);
            this.totalTaxExemptAmount = AmountConverter.fromMinorUnits(natural.tax_exempt_total_amount);
        }
    }


    /**
     * Wraps one promo code string for the request's promoCodes list; the no-argument constructor
     * leaves promoCode null.
     */
    public static class PromoCode {
        public String promoCode;

        public PromoCode() {
        }

        public PromoCode(String pc) {
            promoCode = pc;
        }
    }
}
