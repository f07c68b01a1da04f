/*
 * Wraps the order service for the POS. Some methods return unexecuted Retrofit Calls that the
 * caller must enqueue or execute, and others return RxJava Singles. Payments and refunds build a
 * RequestTransaction and run it through the session's payment module, in some cases followed by a
 * second submission step. loadOrderWithDetails chains the order fetch with floor-table matching
 * and a menu-image lookup, does that work on a computation thread and delivers the result on the
 * main thread.
 */
package com.ixtavex.ypos.terminal.core.inventory;

import com.ixtavex.ypos.terminal.auth.PosAccount;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.Ref;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.core.PosSession;
import com.ixtavex.ypos.terminal.core.errors.PosFail;
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable;
import com.ixtavex.ypos.terminal.core.fixers.OrderService;
import com.ixtavex.ypos.terminal.core.models.CopyOrMoveRequest;
import com.ixtavex.ypos.terminal.core.models.ExecutionContext;
import com.ixtavex.ypos.terminal.core.models.FloorTable;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.core.models.OrderInfo;
import com.ixtavex.ypos.terminal.core.models.OrderItem;
import com.ixtavex.ypos.terminal.core.models.OrderPresenterState;
import com.ixtavex.ypos.terminal.core.models.OrderType;
import com.ixtavex.ypos.terminal.core.models.PaidByStatus;
import com.ixtavex.ypos.terminal.core.models.RequestTransaction;
import com.ixtavex.ypos.terminal.core.models.RestaurantOrderReceipt;
import com.ixtavex.ypos.terminal.core.models.Seat;
import com.ixtavex.ypos.terminal.core.models.UpdateDineInTableRequest;
import com.ixtavex.ypos.terminal.core.models.UpdateOrderStoreRequest;
import com.ixtavex.ypos.terminal.core.models.menu.wcf.MenuCacheTree;
import com.ixtavex.ypos.terminal.core.responses.BaseResponse;
import com.ixtavex.ypos.terminal.hardware.AmountLine;
import retrofit2.Call;

import java.util.ArrayList;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class OrderApi extends ApiClient<com.ixtavex.ypos.terminal.core.api.OrderApi> {

    public OrderApi(PosSession module) {
        super(module, com.ixtavex.ypos.terminal.core.api.OrderApi.class, module.getConfigRef().orderUrl);
    }

    /** The Retrofit interface (the same as getService). */
    public com.ixtavex.ypos.terminal.core.api.OrderApi getApi() {
        return getService();
    }

    /**
     * The request is picked in priority order: a refund with a selected partial tender refunds
     * only that tender, any other refund refunds the whole order, and everything else is a cash or
     * card payment built from the UI state, the paid-by view and the available tenders.
     */
    public rx.Single<BaseResponse<RequestTransaction.TransactionPaymentInfo>> payOrder(Order order,
                                                               OrderPresenterState orderUiState,
                                                               PaidByStatus paidByViewType,
                                                               Ref<RequestTransaction.TransactionPaymentInfo> requestPaidTenderRef,
                                                               Ref<List<RestaurantOrderReceipt.ReceiptTender>> availableTendersRef,
                                                               boolean isRefund, String refundReason,
                                                               boolean isRestaurant) {
        RequestTransaction request;

        if (orderUiState.partialRefundTender != null && isRefund) {
            request = RequestTransaction.refundSelectedTender(order, orderUiState.partialRefundTender, refundReason);
        } else if (isRefund) {
            request = RequestTransaction.refund(order, refundReason);
        } else {
            request = RequestTransaction.cashOrCardPayment(order, orderUiState, paidByViewType, availableTendersRef, isRestaurant);
        }
        // Out-parameter: the caller has the payment info as soon as this method returns, before
        // the returned Single is subscribed or succeeds.
        requestPaidTenderRef.value = request.paymentInfo;

        OrderService paymentModule = component.getPaymentModule();
        // Only creates the transaction; unlike payByTender, no second save step follows.
        return paymentModule.createTransaction(request, order.orderId);
    }

    @Deprecated
    public rx.Single<BaseResponse<Object>> payByTender(Order order, RestaurantOrderReceipt receipt, OrderPresenterState orderUiState,
                                                  AmountLine tender) {
        RequestTransaction request = RequestTransaction.paymentByTender(order, receipt, orderUiState, tender.position, tender.label);
        OrderService paymentModule = component.getPaymentModule();
        // Two steps run in sequence: create the transaction, then save the same request's
        // paymentInfo through savePaymentTransaction. The creation response only triggers the
        // second call, and its content is not used.
        return paymentModule.createTransaction(request, order.orderId)
                .flatMap((rx.functions.Func1<BaseResponse<RequestTransaction.TransactionPaymentInfo>, rx.Single<? extends BaseResponse<Object>>>)
                        response -> continueWithPayment(request, order, response));
    }

    private Call buildPaymentCall(RequestTransaction request, Order order) {
        return getService().savePaymentTransaction(request.paymentInfo, ExecutionContext.orderId(order.orderId));
    }

    private rx.Single continueWithPayment(RequestTransaction request, Order order, BaseResponse response) {
        return ApiCallback.observe(() -> buildPaymentCall(request, order));
    }

    @Deprecated
    public rx.Single<BaseResponse<Object>> refundByTender(Order order, RestaurantOrderReceipt receipt, OrderPresenterState orderUiState,
                                                     AmountLine tender) {
        RequestTransaction request = RequestTransaction.refundByTender(order, receipt, orderUiState, tender.position, tender.value, tender.label);
        OrderService paymentModule = component.getPaymentModule();
        // Follows the same pattern as payByTender, but the second step submits the payment info
        // through the payment module instead of this service.
        return paymentModule.createTransaction(request, order.orderId)
                .flatMap((rx.functions.Func1<BaseResponse<RequestTransaction.TransactionPaymentInfo>, rx.Single<? extends BaseResponse<Object>>>)
                        response -> sendRefundTransaction(paymentModule, request, order, response));
    }

    private static rx.Single sendRefundTransaction(OrderService paymentModule, RequestTransaction request, Order order, BaseResponse response) {
        return paymentModule.submitPayment(request.paymentInfo, ExecutionContext.orderId(order.orderId));
    }

    @Deprecated
    public rx.Single<BaseResponse<RequestTransaction.TransactionPaymentInfo>> refundByTenderType(Order order, RestaurantOrderReceipt receipt, OrderPresenterState orderUiState,
                                                                     int tenderType, String tenderId, String refundValue) {
        // The argument order differs from refundByTender: tenderType takes the place of the tender
        // position, then comes the refund value, then tenderId in the place of the label. Only the
        // transaction is created.
        RequestTransaction request = RequestTransaction.refundByTender(order, receipt, orderUiState, tenderType, refundValue, tenderId);
        return component.getPaymentModule().createTransaction(request, order.orderId);
    }

    /**
     * Returns the Call unexecuted; the caller decides when and how to run it, as with the other
     * Call-returning methods here.
     */
    public Call<BaseResponse<Object>> finishOrder(Order order) {
        return getService().mobilePayment(order.orderId, ExecutionContext.orderId(order.orderId));
    }

    public Call<BaseResponse<Object>> usePoints(Order order, int points) {
        return getService().usePoints(new com.ixtavex.ypos.terminal.core.models.UsePointsRequest(points), ExecutionContext.orderId(order.orderId));
    }

    public Call<BaseResponse<OrderItem>> updateOrderItem(OrderItem item) {
        return getService().addOrderItem(item, ExecutionContext.orderId(item.orderId));
    }

    /**
     * The single item is wrapped in a one-element list because addFreeOrderItems takes a list.
     */
    public Call<BaseResponse<List<OrderItem>>> updateOrderItems(OrderItem item) {
        List<OrderItem> items = new ArrayList<>();
        items.add(item);
        return getService().addFreeOrderItems(items, ExecutionContext.orderId(item.orderId));
    }

    private Call buildReloadOrderCall(Order order) {
        return getService().getOrderInfo(order.orderId, ExecutionContext.orderId(order.orderId));
    }

    public rx.Single<BaseResponse<OrderInfo>> loadOrderInfo(Order order) {
        // convertWcf changes the fetched OrderInfo in place on a computation thread, and the
        // result is then delivered on the Android main thread, so subscribers see the converted
        // object.
        return ApiCallback.observe(() -> buildReloadOrderCall(order))
                .observeOn(Schedulers.computation())
                .doOnSuccess((rx.functions.Action1<BaseResponse>) OrderApi::convertOrderInfo)
                .observeOn(AndroidSchedulers.mainThread());
    }

    private static void convertOrderInfo(BaseResponse res) {
        ((OrderInfo) res.value).convertWcf();
    }

    public Call<BaseResponse<Object>> updateDineInTable(String orderId, String tableId) {
        UpdateDineInTableRequest request = new UpdateDineInTableRequest(orderId, tableId);
        return getService().updateDineInTable(request, ExecutionContext.orderId(orderId));
    }

    public rx.Single<Order> loadOrderWithDetails(Order order) {
        // Fetches the order and unwraps it, then swaps in the floor-plan table where that applies.
        // Menu images are attached on a computation thread, and the result switches back to the
        // main thread. Any failing step fails the Single.
        return ApiCallback.observeForTerminal(session -> buildLoadOrderCall(order, session))
                .map((rx.functions.Func1<BaseResponse, Object>) OrderApi::extractOrder)
                .flatMap((rx.functions.Func1) ((rx.functions.Func1<Order, rx.Single>) OrderApi::attachFloorTable))
                .observeOn(Schedulers.computation())
                .flatMap((rx.functions.Func1) ((rx.functions.Func1<Order, rx.Single>) this::attachMenuImages))
                .observeOn(AndroidSchedulers.mainThread());
    }

    private Call buildLoadOrderCall(Order orderToLoad, PosSession component) {
        return getService().getOrderById(orderToLoad.orderId, ExecutionContext.orderId(orderToLoad.orderId));
    }

    private static Order extractOrder(BaseResponse res) {
        return (Order) res.value;
    }

    private static rx.Single attachFloorTable(Order order) {
        // Only dine-in orders with a table id need the floor-table list; all other orders pass
        // through unchanged.
        if (order.type == OrderType.DINE_IN && order.table != null && order.table.tableId != null) {
            return PosAccount.getSession()
                    .getKitchenModule()
                    .floorTables()
                    .map(floorTables -> matchFloorTable(order, floorTables));
        } else {
            return rx.Single.just(order);
        }
    }

    /**
     * Searches the list in order for the first floor table with an equal id; on a match, the
     * order's table object is replaced. With no match the problem is logged, but the order is
     * still returned with its original table, so the pipeline continues.
     */
    private static Order matchFloorTable(Order order, List floorTables) {
        boolean found = false;
        for (int i = 0; i < floorTables.size(); i++) {
            FloorTable table = (FloorTable) floorTables.get(i);
            if (table.tableId.equals(order.table.tableId)) {
                order.table = table;
                found = true;
                break;
            }
        }

        if (!found) {
            PosFail fail = PosFail.fromString("Table with floorplan is not found for " + order.table.tableId);
            PosFailThrowable throwable = new PosFailThrowable(fail);
            AppLogger.logException(throwable);
        }

        return order;
    }

    /**
     * Loads the store's cached menu tree only when the order has items; a null or empty item list
     * skips the lookup.
     */
    private rx.Single attachMenuImages(Order order) {
        List orderItems = order.orderItems;
        if (!Utilities.isEmptyCollection(orderItems)) {
            return component.getCacheModule()
                    .getMenuTree(order.storeId)
                    .observeOn(Schedulers.computation())
                    .map(menu -> applyMenuImages(orderItems, order, menu));
        } else {
            return rx.Single.just(order);
        }
    }

    private static Order applyMenuImages(List orderItems, Order order, MenuCacheTree tree) {
        for (OrderItem item : (List<OrderItem>) orderItems) {
            // Each item's image is replaced with the cached image for its menuItemId, so the items
            // are changed in place.
            item.image = tree.menuCache.getImageDto(item.menuItemId);
        }
        return order;
    }

    public Call<BaseResponse<Object>> deleteOrderItem(OrderItem mainItem) {
        return getService().updateOrderItem(mainItem, ExecutionContext.orderId(mainItem.orderId));
    }

    public Call<BaseResponse<Object>> updateOrderStore(String orderId, String seatId) {
        UpdateOrderStoreRequest request = new UpdateOrderStoreRequest(orderId, seatId);
        return getService().moveOrderToStore(request, ExecutionContext.orderId(orderId));
    }

    public Call<BaseResponse<Object>> copyOrMoveItem(OrderItem orderItem, boolean isCopy, Seat seatToCopy) {
        // The request bundles the item, whether to copy it rather than move it, and the target
        // seat.
        CopyOrMoveRequest request = new CopyOrMoveRequest(orderItem, isCopy, seatToCopy);
        return getService().copyOrMoveOrderItemToSeat(request, ExecutionContext.orderId(orderItem.orderId));
    }

    public rx.Single<BaseResponse<Object>> sendRefundInfo(RequestTransaction.TransactionPaymentInfo info, Order order) {
        OrderService paymentModule = component.getPaymentModule();
        // Submits the given payment info directly with the order id; unlike refundByTender, no
        // transaction is created first.
        return paymentModule.submitPayment(info, order.orderId);
    }
}
