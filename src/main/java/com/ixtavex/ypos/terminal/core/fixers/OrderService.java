/*
 * Declares the order operations the terminal uses: creating, saving, searching and fetching
 * orders; editing items, seats, courses, customers, tables and discounts; payments and tender
 * fees; and status changes, splitting, linking, voiding and closing. Results come back as rx
 * Singles, while init, release and evictOrder are plain calls. prepareCashierOut is the only
 * member with a body, and the nested SaleMode enum is an argument of createOrder.
 */
package com.ixtavex.ypos.terminal.core.fixers;

import com.ixtavex.ypos.terminal.core.models.AddDiscountRequest;
import com.ixtavex.ypos.terminal.core.models.AddToTakeOutRequest;
import com.ixtavex.ypos.terminal.core.models.ChangeWantPayByRequest;
import com.ixtavex.ypos.terminal.core.models.Customer;
import com.ixtavex.ypos.terminal.core.models.FloorTable;
import com.ixtavex.ypos.terminal.core.models.GiftCardOrderItem;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.core.models.OrderInfo;
import com.ixtavex.ypos.terminal.core.models.OrderItem;
import com.ixtavex.ypos.terminal.core.models.OrderStatus;
import com.ixtavex.ypos.terminal.core.models.OrderStatusChange;
import com.ixtavex.ypos.terminal.core.models.OrderType;
import com.ixtavex.ypos.terminal.core.models.OrdersFilter;
import com.ixtavex.ypos.terminal.core.models.RequestTransaction;
import com.ixtavex.ypos.terminal.core.models.RestaurantOrderReceipt;
import com.ixtavex.ypos.terminal.core.models.Seat;
import com.ixtavex.ypos.terminal.core.models.Store;
import com.ixtavex.ypos.terminal.core.models.TenderFee;
import com.ixtavex.ypos.terminal.core.models.UpdateCourseInItemsRequest;
import com.ixtavex.ypos.terminal.core.models.sup.ClearLocalOrdersResult;
import com.ixtavex.ypos.terminal.core.responses.BaseResponse;

import java.math.BigDecimal;
import java.util.List;

import rx.Single;

/**
 * Callers receive each result or failure through the returned Single, which emits exactly one
 * value or one error.
 */
public interface OrderService {
    Single<Order> saveOrder(Order order);

    Single<OrderItem> addGiftCard(GiftCardOrderItem orderItem);

    Single<OrderItem> addGiftCardAmount(GiftCardOrderItem orderItem, BigDecimal amount);

    Single<Object> setCustomer(Order order, Customer customer);

    Single<Object> assignTable(Order order, FloorTable table);

    Single<?> addToTakeOut(AddToTakeOutRequest request);

    /**
     * tagOrder is the only operation returning a raw Single, so callers get no compile-time type
     * for its value.
     */
    Single tagOrder(Order order, String tag);

    Single<Object> setItemAmount(OrderItem orderItem, BigDecimal amount);

    Single<Object> updateItemFlag(OrderItem orderItem, boolean hasTouchIdApplied, Order order);

    Single<Object> assignItemToSeat(OrderItem orderItem, boolean flag, Seat seat);

    /**
     * submitPayment takes the TransactionPaymentInfo type that createTransaction returns inside
     * its BaseResponse, so a created transaction's info can be passed on for payment.
     */
    Single<BaseResponse<Object>> submitPayment(RequestTransaction.TransactionPaymentInfo transactionPaymentInfo, String value);

    Single<BaseResponse<RequestTransaction.TransactionPaymentInfo>> createTransaction(RequestTransaction requestTransaction, String value);

    Single<Object> addOrderItem(OrderItem orderItem, Order order, int number);

    Single<Object> closeOrder(Order order);

    Single<Object> updateCourse(UpdateCourseInItemsRequest updateCourseInItemsRequest, String value);

    Single<Object> cancelOrder(String value);

    Single<Object> removeOrderItem(OrderItem orderItem, Order order, int number);

    Single<Object> removeOrderItems(String value, List<String> values);

    Single<List<Order>> searchOrders(OrdersFilter ordersFilter);

    Single<Object> addDiscount(AddDiscountRequest addDiscountRequest);

    Single<List<OrderStatusChange>> getOrderStatusHistory(String value);

    Single<List<RestaurantOrderReceipt>> getReceipts(String first, String second);

    Single<Object> setOrderCourse(String value, int number);

    Single<Object> splitOrder(String first, List<String> values, String second, String third);

    /**
     * Takes the base amount, tax rate, order id, flags for partial and whole-order payment,
     * per-tender parameters, rounding and existing-transaction flags, and the amounts already paid
     * and discounted, and returns a list of TenderFee.
     */
    Single<List<TenderFee>> calculateTenderFees(BigDecimal baseAmount, String taxRateId, String orderId, boolean isParted, boolean isEntireOrderPaid, List<RequestTransaction.TenderParams> tenderParamsFLOWs, boolean doRound, String TAG, boolean useExistingTransactions, BigDecimal paidAmount, BigDecimal paidDiscount);

    /**
     * init, release and evictOrder return void, so callers get no result or error signal from them
     * through a Single.
     */
    void init();

    Single<Object> reset();

    Single<Object> changeWantPayBy(ChangeWantPayByRequest changeWantPayByRequest, String value);

    Single<Object> changeOrderStatus(String value, Order order, OrderStatus orderStatus);

    /**
     * The order type, store and sale mode all come from the caller, and the created Order is
     * delivered through the Single.
     */
    Single<Order> createOrder(String value, OrderType orderType, Store store, SaleMode saleMode);

    Single<Object> getOrderForStore(String value, Store store);

    Single<Object> linkOrder(String first, String second);

    Single<Object> setOrderFlag(String first, String second, boolean flag);

    Single<OrderItem> updateOrderItem(OrderItem orderItem, Order order, boolean flag);

    Single<Object> voidOrderItems(String value, List<String> values, boolean flag);

    Single<List<Order>> getOrders(OrdersFilter ordersFilter);

    Single<OrderInfo> getOrderInfo(Order order);

    Single<List<OrderItem>> getOrderItems(String value);

    void release();

    Single<ClearLocalOrdersResult> clearLocalOrders();

    Single<Object> voidOrder(Order order);

    Single<Object> unlockOrder(String value);

    void evictOrder(String value);

    Single<Object> finishOrder(String value);

    Single<Object> sendToKitchen(String value);

    /**
     * Answers with a Boolean rather than with the order itself.
     */
    Single<Boolean> isOrderPaid(String value);

    /**
     * Runs before the cashier-out item is sent; its result is not used. Nothing in the first
     * commit implements it, so by default it lets the cashier out go on at once.
     */
    default Single<Object> prepareCashierOut() {
        // The emitted token carries no data, so implementations that need no preparation can keep
        // this default.
        return Single.just(com.ixtavex.ypos.terminal.common.util.Utilities.ignoreToken);
    }

    /**
     * Three modes, used as the last argument of createOrder.
     */
    public enum SaleMode {
        NORMAL, ONLY_ONLINE, BASIC_SALE
    }
}
