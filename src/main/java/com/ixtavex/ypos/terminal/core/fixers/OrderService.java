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

import rx.j;

/**
 * Order operations used by the terminal. Every method except init, release and evictOrder returns
 * a j.
 */
public interface OrderService {
    j<Order> saveOrder(Order order);

    j<OrderItem> addGiftCard(GiftCardOrderItem orderItem);

    j<OrderItem> addGiftCardAmount(GiftCardOrderItem orderItem, BigDecimal amount);

    j<Object> setCustomer(Order order, Customer customer);

    j<Object> assignTable(Order order, FloorTable table);

    j<?> addToTakeOut(AddToTakeOutRequest request);

    j tagOrder(Order order, String tag);

    j<Object> setItemAmount(OrderItem orderItem, BigDecimal amount);

    j<Object> updateItemFlag(OrderItem orderItem, boolean hasTouchIdApplied, Order order);

    j<Object> assignItemToSeat(OrderItem orderItem, boolean flag, Seat seat);

    j<BaseResponse<Object>> submitPayment(RequestTransaction.TransactionPaymentInfo transactionPaymentInfo, String value);

    j<BaseResponse<RequestTransaction.TransactionPaymentInfo>> createTransaction(RequestTransaction requestTransaction, String value);

    j<Object> addOrderItem(OrderItem orderItem, Order order, int number);

    j<Object> closeOrder(Order order);

    j<Object> updateCourse(UpdateCourseInItemsRequest updateCourseInItemsRequest, String value);

    j<Object> cancelOrder(String value);

    j<Object> removeOrderItem(OrderItem orderItem, Order order, int number);

    j<Object> removeOrderItems(String value, List<String> values);

    j<List<Order>> searchOrders(OrdersFilter ordersFilter);

    j<Object> addDiscount(AddDiscountRequest addDiscountRequest);

    j<List<OrderStatusChange>> getOrderStatusHistory(String value);

    j<List<RestaurantOrderReceipt>> getReceipts(String first, String second);

    j<Object> setOrderCourse(String value, int number);

    /**
     * The three String parameters are positional and share a type. Passing them in the wrong order
     * still compiles.
     */
    j<Object> splitOrder(String first, List<String> values, String second, String third);

    /**
     * Many parameters share types: several booleans, two Strings besides the ids, and BigDecimals
     * for the base, paid and discount amounts. Arguments are matched only by position, so a
     * swapped pair compiles without any error.
     */
    j<List<TenderFee>> calculateTenderFees(BigDecimal baseAmount, String taxRateId, String orderId, boolean isParted, boolean isEntireOrderPaid, List<RequestTransaction.TenderParams> tenderParamsFLOWs, boolean doRound, String TAG, boolean useExistingTransactions, BigDecimal paidAmount, BigDecimal paidDiscount);

    void init();

    j<Object> reset();

    j<Object> changeWantPayBy(ChangeWantPayByRequest changeWantPayByRequest, String value);

    j<Object> changeOrderStatus(String value, Order order, OrderStatus orderStatus);

    /**
     * SaleMode picks the mode the new order is created in. It is the only method here that takes
     * it.
     */
    j<Order> createOrder(String value, OrderType orderType, Store store, SaleMode saleMode);

    j<Object> getOrderForStore(String value, Store store);

    j<Object> linkOrder(String first, String second);

    j<Object> setOrderFlag(String first, String second, boolean flag);

    j<OrderItem> updateOrderItem(OrderItem orderItem, Order order, boolean flag);

    j<Object> voidOrderItems(String value, List<String> values, boolean flag);

    j<List<Order>> getOrders(OrdersFilter ordersFilter);

    j<OrderInfo> getOrderInfo(Order order);

    j<List<OrderItem>> getOrderItems(String value);

    void release();

    j<ClearLocalOrdersResult> clearLocalOrders();

    j<Object> voidOrder(Order order);

    j<Object> unlockOrder(String value);

    void evictOrder(String value);

    j<Object> finishOrder(String value);

    j<Object> sendToKitchen(String value);

    j<Boolean> isOrderPaid(String value);

    /**
     * Only createOrder takes this value. It has three constants, with NORMAL first.
     */
    public enum SaleMode {
        NORMAL, ONLY_ONLINE, BASIC_SALE
    }
}
