/*
 * Order model whose predicates gate what the terminal lets a user do with an order, judged from
 * status, paymentStatus and type. Several predicates treat a null paymentStatus as unpaid.
 * Equality and hashing use only orderId, so orderId must be set before an Order is compared or put
 * in a hash collection. copy makes an independent instance through a JSON round trip, and the Gson
 * annotations let several JSON key spellings fill the same field.
 */
package com.ixtavex.ypos.terminal.core.models;

import com.google.gson.annotations.SerializedName;
import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.JsonUtils;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.core.helpers.BuildFlags;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.List;

import org.joda.time.DateTime;

public class Order {
    public String orderId;
    public Integer number;

    public int partySize;
    public PaidByStatus paidBy;
    /**
     * Deserialization accepts either key for this count, so payloads that use the quantity
     * spelling still fill it.
     */
    @SerializedName(value = "SentToKitchenOrderItems", alternate = "SentToKitchenOrderItemsQuantity")
    public int sentToKitchenOrderItems;
    public int doneOrderItems;
    public int totalOrderItems;
    public int pointsEarned;
    public OrderPoints pointsInfo;
    public Employee employee;
    public OrderStatusChange lastStatusChangeDto;
    public ClientType createdFrom;
    public String notes;
    public String hiddenNote;

    public OrderStatus status;
    public OrderType type;
    public PaymentStatus paymentStatus;
    public PaymentType wantPayBy;

    public FloorTable table;
    public List<OrderFromSameTable> ordersFromSameTable;

    public List<Transaction> transactions;
    public Customer customer;
    public DeliveryDetails deliveryDetails;
    public List<OrderItem> orderItems;

    public DateTime created;
    public DateTime closed;

    public BigDecimal amount;
    public BigDecimal tipAmount;
    public boolean isOffline;
    /**
     * Read from and written to JSON under the short key "ibs" rather than the field name.
     */
    @SerializedName("ibs")
    public boolean isBasicSale;
    public BigDecimal changeFrom;
    public List<FreeItems> availableFreeItems;
    /**
     * Any of the three keys fills this field when reading; writing uses "OrderDateFrom".
     */
    @SerializedName(value = "OrderDateFrom", alternate = {"Expected", "expected"})
    public DateTime expected;

    public DateTime expectedTime;
    public Integer expectedIntervalInMinutes;
    /**
     * Starts at 0, but a deserialized value can still be null, which is why
     * incrementPrintPreorderCount checks for null.
     */
    public Integer printPreorderCount = 0;

    public String storeId;
    public String storeName;

    public String terminalId;


    /**
     * Sorts newest first: with o1 created at 1000 ms and o2 at 2000 ms, Long.compare(2000, 1000)
     * returns 1, so o2 comes first. A missing created date counts as epoch 0, so such orders sort
     * last.
     */
    public static final Comparator<? super Order> COMPARATOR_BY_CREATED = (o1, o2) -> {
        DateTime createdLeft = o1.created == null ? new DateTime(0L) : o1.created;
        DateTime createdRight = o2.created == null ? new DateTime(0L) : o2.created;
        return Long.compare(createdRight.getMillis(), createdLeft.getMillis());
    };

    public boolean canVoid() {
        // A missing payment status counts as unpaid here, so such an order can be voided.
        return this.paymentStatus == null || this.paymentStatus == PaymentStatus.NOT_PAID_NOT_REFUNDED;
    }


    // order status
    public boolean canStartOrder() {
        return this.status == OrderStatus.NEW || this.status == OrderStatus.CONFIRMED;
    }

    public boolean canDoneOrder() {
        return this.status == OrderStatus.IN_PROGRESS || this.status == OrderStatus.ASSEMBLING || this.status == OrderStatus.PREPARING;
    }

    public boolean canSetDiscount() {
        return !isPaidOrRefunded() && this.status != OrderStatus.CLOSED && this.status != OrderStatus.VOID;
    }

    public boolean canEditOrder() {
        // With the forbid setting on, any status other than NEW blocks editing before the status
        // list below is checked.
        if (this.status != OrderStatus.NEW && AppSettings.isForbidToEditNonNewOrders()) return false;
        return (this.status == OrderStatus.NEW || this.status == OrderStatus.IN_PROGRESS ||
                this.status == OrderStatus.PREPARED || this.status == OrderStatus.CONFIRMED ||
                this.status == OrderStatus.CHANGED || this.status == OrderStatus.ASSIGN_TO_DRIVER
                || this.status == OrderStatus.PREPARING || this.status == OrderStatus.ASSEMBLING) && !isPaidOrRefunded();
    }

    public boolean canClose() {
        // A null status, an unpaid order or a partly paid order cannot be closed, and delivery
        // orders never close here. They go through canCloseDelivery, which rejects only
        // NOT_PAID_NOT_REFUNDED and so accepts null.
        if (this.paymentStatus == null || this.paymentStatus == PaymentStatus.NOT_PAID_NOT_REFUNDED
                || this.paymentStatus == PaymentStatus.PART_PAID_NOT_REFUNDED)
            return false;
        return type != OrderType.DELIVERY;
    }

    public boolean canCloseDelivery() {
        return paymentStatus != PaymentStatus.NOT_PAID_NOT_REFUNDED;
    }


    // paymentStatus
    public boolean isPaidOrRefunded() {
        // Counts as paid or refunded only when payment is complete and not merely part refunded.
        // Null, unpaid, part paid and FULL_PAID_PART_REFUNDED all give false, so editing,
        // discounts and promo codes stay open for a fully paid order that is part refunded.
        return this.paymentStatus != null && this.paymentStatus != PaymentStatus.NOT_PAID_NOT_REFUNDED
                && this.paymentStatus != PaymentStatus.PART_PAID_NOT_REFUNDED && this.paymentStatus != PaymentStatus.FULL_PAID_PART_REFUNDED;
    }

    public boolean isFullPaidPartRefunded() {
        return this.paymentStatus == PaymentStatus.FULL_PAID_PART_REFUNDED;
    }

    /**
     * Возвращает {@code true}, если заказ оплачен несколькими платежами
     */
    public boolean isPartialPaymentOrder() {
        // An order counts as paid in several payments when it has more than one transaction or its
        // status is FULL_PAID_PART_REFUNDED.
        return isFullPaidPartRefunded() || (!Utilities.isEmptyCollection(transactions) && transactions.size() > 1);
    }

    public boolean isPartPaidNotRefunded() {
        return this.paymentStatus != null && this.paymentStatus == PaymentStatus.PART_PAID_NOT_REFUNDED;
    }

    public boolean canShowInActiveOrders() {
        return this.status != OrderStatus.VOID && this.status != OrderStatus.CLOSED;
    }

    public boolean canCheckout() {
        return this.type != OrderType.DELIVERY;
    }

    public boolean canShowDeliveryConfirmation() {
        return this.type == OrderType.DELIVERY && this.status != OrderStatus.CLOSED;
    }

    public int getTotalCount() {
        return orderItems == null ? 0 : orderItems.size();
    }


    public int getPaymentStatusIconResId() {
        // A null payment status shows the unpaid icon, which matches how canVoid treats null as
        // unpaid.
        if (paymentStatus == null) return R.drawable.ic_status_unpaid;
        return paymentStatus.iconResId;
    }

    public int getPaymentStatusSmallIconResId() {
        if (paymentStatus == null) return R.drawable.ic_status_unpaid_small;
        return paymentStatus.iconSmallResId;
    }

    public int getPaymentStatusLabelResId() {
        if (paymentStatus == null) return R.string.unknown;
        return paymentStatus.nameRes;
    }

    public boolean isRefunded() {
        // True only for the four statuses that record a refund, whether full or part, on a full or
        // part payment.
        return
                this.paymentStatus == PaymentStatus.FULL_PAID_FULL_REFUNDED ||
                        this.paymentStatus == PaymentStatus.FULL_PAID_PART_REFUNDED ||
                        this.paymentStatus == PaymentStatus.PART_PAID_FULL_REFUNDED ||
                        this.paymentStatus == PaymentStatus.PART_PAID_PART_REFUNDED;

    }

    /**
     * Calculated order sum.
     */
    public BigDecimal getCalculatedSum() {
        // Once paid or refunded, the stored amount is returned as is and may be null. Otherwise
        // calculatedPrice is summed over the items, skipping nulls: items priced 10.00, null and
        // 2.50 give 12.50, and a null or empty list gives 0.
        if (isPaidOrRefunded()) {
            return this.amount;
        }

        BigDecimal result = new BigDecimal(0);
        if (orderItems != null) {
            for (int i = 0; i < orderItems.size(); i++) {
                BigDecimal calcPrice = orderItems.get(i).calculatedPrice;
                if (calcPrice != null) result = result.add(calcPrice);
            }
        }
        return result;
    }

    public boolean canRefund() {
        // FULL_PAID_PART_REFUNDED fails both isPaidOrRefunded and the first clause, so it is
        // allowed explicitly to let a partly refunded full payment be refunded again.
        return (isPaidOrRefunded() && !isRefunded()) || isFullPaidPartRefunded();
    }

    public boolean isPaidNotRefunded() {
        return isPaidOrRefunded() && !isRefunded();
    }

    public boolean isClosed() {
        return this.status == OrderStatus.CLOSED;
    }

    public boolean isDelivery() {
        return this.type == OrderType.DELIVERY;
    }

    public static class OrderFromSameTable {
        public String orderId;
        public int orderNumber;
        public PaymentStatus paymentStatus;
        public boolean isOffline;

        public OrderFromSameTable(String orderId, int orderNumber, PaymentStatus paymentStatus) {
            this.orderId = orderId;
            this.orderNumber = orderNumber;
            this.paymentStatus = paymentStatus;
        }
    }

    public void setDeliveryAddress(CustomerAddress deliveryAddress) {
        if (deliveryDetails == null) {
            deliveryDetails = new DeliveryDetails();
        }
        deliveryDetails.customerAddress = deliveryAddress;
    }

    public CustomerAddress getDeliveryCustomerAddress() {
        if (deliveryDetails == null)
            return null;
        return deliveryDetails.customerAddress;
    }

    /**
     * Linear search that returns the first item whose orderItemId equals id, or null. It calls
     * equals on each item's id, so every item it reaches needs a non-null orderItemId.
     */
    public OrderItem getOrderItem(String id) {
        if (orderItems == null)
            return null;

        for (int i = 0; i < orderItems.size(); i++) {
            OrderItem orderItem = orderItems.get(i);
            if (orderItem.orderItemId.equals(id)) {
                return orderItem;
            }
        }
        return null;
    }

    public boolean canChangeStore() {
        return this.status != OrderStatus.VOID && this.status != OrderStatus.CLOSED;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares exact runtime classes, so an Order never equals an instance of a subclass.
        if (o == null || getClass() != o.getClass()) return false;

        Order order = (Order) o;

        // Throws NullPointerException when this order's orderId is null; hashCode below has the
        // same requirement.
        return orderId.equals(order.orderId);
    }

    @Override
    public int hashCode() {
        return orderId.hashCode();
    }






    public boolean canAssignDriver() {
        return this.status == OrderStatus.PREPARED || this.status == OrderStatus.ASSIGN_TO_DRIVER || this.status == OrderStatus.ON_DELIVERY;
    }

    public boolean canStartDelivery() {
        return this.status == OrderStatus.ASSIGN_TO_DRIVER;
    }

    public boolean canDoneDelivery() {
        return this.status == OrderStatus.ON_DELIVERY;
    }

    public boolean canDropMoney() {
        // Only a delivered order that is not fully paid qualifies, in any refund state; a null
        // payment status also passes.
        return this.status == OrderStatus.DELIVERED &&
                this.paymentStatus != PaymentStatus.FULL_PAID_NOT_REFUNDED &&
                this.paymentStatus != PaymentStatus.FULL_PAID_FULL_REFUNDED &&
                this.paymentStatus != PaymentStatus.FULL_PAID_PART_REFUNDED;
    }


    public String getDeliveryZoneId() {
        if (deliveryDetails == null || deliveryDetails.deliveryZone == null) {
            return null;
        }
        return deliveryDetails.deliveryZone.deliveryZoneId;
    }

    public String getDeliveryCustomerAddressId() {
        CustomerAddress address = getDeliveryCustomerAddress();
        return address != null ? address.addressId : null;
    }

    public String getStoreNameSafe() {
        // A null or empty store name is replaced by a fixed English placeholder instead of a
        // string resource.
        return Utilities.isEmptyText(storeName) ? "Unknown store" : storeName;
    }

    public String shortInfo() {
        // A null number is printed as the text "null".
        return number + " " + orderId;
    }

    public boolean isVoid() {
        return status == OrderStatus.VOID;
    }

    public Order copy() {
        // Round-trips through JSON rather than copying fields, so the copy holds whatever
        // JsonUtils writes and reads back. getClass keeps the runtime class of this instance.
        return JsonUtils.fromJson(JsonUtils.toJson(this), getClass());
    }

    public boolean canSplitBySeat() {
        // Only an unpaid dine-in order that is not void can be split by seat.
        if (type != OrderType.DINE_IN || isVoid() || isPaidOrRefunded()) {
            return false;
        }

        if (Utilities.sizeOf(orderItems) < 2) {
            return false;
        }

        // Compares every item with the first: seats 1, 1, 2 return true at the third item, while
        // seats 3, 3 return false.
        int firstSeat = orderItems.get(0).seat;
        for (int i = 1; i < orderItems.size(); i++) {
            if (orderItems.get(i).seat != firstSeat) {
                // found two different seats for order items
                return true;
            }
        }
        return false;
    }

    public String getCreatedFromSafe() {
        // An unset creation source gives an empty string instead of a resource lookup.
        return createdFrom != null ? DeviceUtils.getString(createdFrom.getNameResId()) : "";
    }

    public OrderItem getOrderItem(String itemId, int orderItemIndex) {
        if (orderItems == null) {
            return null;
        }

        // orderItemIndex is a fast-path hint: when it is past the end or points at a different id,
        // the lookup falls back to the linear search.
        if (Utilities.sizeOf(orderItems) > orderItemIndex) {
            OrderItem item = orderItems.get(orderItemIndex);
            if (item.orderItemId.equals(itemId)) {
                return item;
            }
        }
        return getOrderItem(itemId);
    }

    public boolean seatsAreSet() {
        if (Utilities.isEmptyCollection(orderItems)) {
            return false;
        }

        for (int i = 0; i < orderItems.size(); i++) {
            // Seat 1 counts as the default, so seats are set as soon as any item has a seat other
            // than 1; all items on seat 1 return false.
            if (orderItems.get(i).seat != 1) {
                return true;
            }
        }
        return false;
    }

    public boolean canChangePartySize() {
        return !isClosed();
    }

    /**
     * Whether we should ask for payment type when ask for printing the order
     */
    public boolean shouldAskPaymentTypeForPrint() {
        // Depends on a build-wide flag as well as on the order not being paid, refunded or paid in
        // several payments.
        return BuildFlags.isEnabled() && !isPaidOrRefunded() && !isPartialPaymentOrder();
    }

    public boolean canEnterPromoCode() {
        return !isPaidOrRefunded() && status != OrderStatus.CLOSED && status != OrderStatus.VOID;
    }

    public String getCutNotes() {
        if (notes == null) {
            return "";
        }

        // Keeps at most the first 50 characters: an 80-character note becomes 50 characters, a
        // 20-character note is unchanged, and null gives "".
        return notes.substring(0, Math.min(notes.length(), 50));
    }

    public String getCutHiddenNotes() {
        if (hiddenNote == null) {
            return "";
        }

        return hiddenNote.substring(0, Math.min(hiddenNote.length(), 50));
    }

    public boolean hasExpectedTimeInterval() {
        // An interval counts only when both the start time and its length in minutes are present.
        return expectedIntervalInMinutes != null && expectedTime != null;
    }

    public void incrementPrintPreorderCount() {
        // A null count is treated as 0, so the first increment yields 1.
        if (printPreorderCount == null) {
            printPreorderCount = 1;
        } else {
            printPreorderCount++;
        }
    }

}
