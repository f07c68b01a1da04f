/*
 * Exposes the kitchen service as RxJava Singles, each built by handing ApiCallback.observe a
 * method that creates a Retrofit Call. Several public methods are aliases that forward to the
 * primary ones. Item status updates are guarded per item by operationLock, so a second update for
 * the same item fails fast until the first subscription is released. An AppSettings flag says
 * whether the kitchen uses an assembling step, and it decides both the item status and which order
 * endpoint is called.
 */
package com.ixtavex.ypos.terminal.core.inventory;

import com.ixtavex.ypos.terminal.common.misc.OperationStage;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.common.util.Ref;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.core.PosSession;
import com.ixtavex.ypos.terminal.core.errors.PosFail;
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable;
import com.ixtavex.ypos.terminal.core.errors.PosFailType;
import com.ixtavex.ypos.terminal.core.models.ActiveOrdersRequest;
import com.ixtavex.ypos.terminal.core.models.ExecutionContext;
import com.ixtavex.ypos.terminal.core.models.KitchenMenuCategory;
import com.ixtavex.ypos.terminal.core.models.KitchenOrder;
import com.ixtavex.ypos.terminal.core.models.KitchenOrderItem;
import com.ixtavex.ypos.terminal.core.models.KitchenUpdateOrderItemRequest;
import com.ixtavex.ypos.terminal.core.models.OrderPreparedRequest;
import com.ixtavex.ypos.terminal.core.models.ReadyStatus;
import com.ixtavex.ypos.terminal.core.responses.BaseResponse;
import retrofit2.Call;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class KitchenApi extends ApiClient<com.ixtavex.ypos.terminal.core.api.KitchenApi> {

    /**
     * Holds the keys of operations in flight; every caller of this instance shares it.
     */
    OperationStage operationLock;

    public KitchenApi(PosSession component) {
        // The base URL comes from the session configuration's kitchenUrl, so each instance targets
        // the kitchen endpoint configured for its session.
        super(component, com.ixtavex.ypos.terminal.core.api.KitchenApi.class, component.getConfigRef().kitchenUrl);

        operationLock = new OperationStage();
    }

    private Call buildActiveOrdersCall() {
        return getService().getActiveOrders(new ActiveOrdersRequest());
    }

    private static rx.Observable storeAndFlatten(Ref ref, BaseResponse res) {
        ref.value = res;
        return Utilities.isEmptyCollection((Collection) res.value) ? rx.Observable.empty() : rx.Observable.from((Iterable) res.value);
    }

    private rx.Observable fetchKitchenOrder(KitchenOrder order) {
        return ApiCallback.observe(() -> buildFetchOrderCall(order))
                .map((rx.functions.Func1<BaseResponse, Object>) KitchenApi::extractKitchenOrder)
                .toObservable();
    }

    private Call buildFetchOrderCall(KitchenOrder order) {
        return getService().getOrder(order.orderId, ExecutionContext.orderId(order.orderId));
    }

    private static KitchenOrder extractKitchenOrder(BaseResponse res) {
        return (KitchenOrder) res.value;
    }

    private static BaseResponse replaceResponseValue(Ref ref, List orders) {
        BaseResponse res = (BaseResponse) ref.value;
        res.value = orders;
        return res;
    }

    private Call buildActiveOrdersRequest() {
        ActiveOrdersRequest request = new ActiveOrdersRequest();
        return getService().getActiveOrders(request);
    }

    /** The same as getActiveOrders. */
    public rx.Single<BaseResponse<List<KitchenOrder>>> getActiveKitchenOrders() {
        return getActiveOrders();
    }

    /** The same as updateOrderItemStatus. */
    public rx.Single<?> updateItemStatus(KitchenOrderItem orderItem, ReadyStatus status) {
        return updateOrderItemStatus(orderItem, status);
    }

    /** The same as getOrdersById. */
    public rx.Single<List<KitchenOrder>> getKitchenOrders(Set<String> orders) {
        return getOrdersById(orders);
    }

    /** The same as getMenuCategories. */
    public rx.Single<List<KitchenMenuCategory>> getKitchenMenuCategories() {
        return getMenuCategories();
    }

    /** The same as markOrderPrepared. */
    public rx.Single<?> completeOrder(KitchenOrder order) {
        return markOrderPrepared(order);
    }

    /** The Retrofit interface (the same as getService). */
    public com.ixtavex.ypos.terminal.core.api.KitchenApi getApi() {
        return getService();
    }

    public rx.Single<BaseResponse<List<KitchenOrder>>> getActiveOrders() {
        // Each call sends a fresh, empty ActiveOrdersRequest; observe receives a method reference
        // that builds the Call rather than a ready Call.
        return ApiCallback.observe(this::buildActiveOrdersRequest);
    }

    public rx.Single<?> updateOrderItemStatus(KitchenOrderItem orderItem, ReadyStatus status) {
        // The key joins the fixed prefix with the item id, so item id "7" gives
        // "updateOrderItemStatus27".
        String lockKey = "updateOrderItemStatus2" + orderItem.orderItemId;
        // A repeat call for an item that is still marked running gets an immediate error Single
        // with OPERATION_IN_PROGRESS; no request is queued.
        if (operationLock.isRunning(lockKey)) {
            return rx.Single.error(new PosFailThrowable(PosFail.fromType(PosFailType.OPERATION_IN_PROGRESS)));
        }
        // The key is marked when the Single is created, not when it is subscribed, and only the
        // doOnUnsubscribe hook below clears it.
        operationLock.markRunning(lockKey);
        return ApiCallback.observe(() -> buildUpdateItemCall(orderItem, status))
                .doOnUnsubscribe(() -> releaseOperation(lockKey));
    }

    private Call buildUpdateItemCall(KitchenOrderItem orderItem, ReadyStatus status) {
        // The assemble setting is read when the Call is built and goes into the request together
        // with the status converted by toWcfEnum.
        boolean withAssemble = AppSettings.isKitchenAssembleNeeded();
        KitchenUpdateOrderItemRequest request = new KitchenUpdateOrderItemRequest(
                orderItem.orderId,
                orderItem.orderItemId,
                status.toWcfEnum(),
                withAssemble);
        return getService().updateOrderItemStatus(request, ExecutionContext.orderId(orderItem.orderId));
    }

    private void releaseOperation(String operationId) {
        operationLock.markDone(operationId);
    }

    public rx.Single<List<KitchenOrder>> getOrdersById(Set<String> orders) {
        // Each id is fetched by its own request and merged by flatMap, so the list follows
        // completion order, not set order. One failed fetch fails the whole Single, and an empty
        // set yields an empty list.
        return rx.Observable.from(orders)
                .flatMap(this::fetchKitchenOrderById)
                .toList()
                .toSingle();
    }

    private rx.Observable fetchKitchenOrderById(String orderId) {
        return ApiCallback.observe(() -> buildFetchOrderByIdCall(orderId))
                .map((rx.functions.Func1<BaseResponse, Object>) KitchenApi::extractKitchenOrderById)
                .toObservable();
    }

    private Call buildFetchOrderByIdCall(String orderId) {
        return getService().getOrder(orderId, ExecutionContext.orderId(orderId));
    }

    private static KitchenOrder extractKitchenOrderById(BaseResponse res) {
        return (KitchenOrder) res.value;
    }

    private Call buildMenuCategoriesCall() {
        return getService().getMenuCategories();
    }

    public rx.Single<List<KitchenMenuCategory>> getMenuCategories() {
        return ApiCallback.observe(this::buildMenuCategoriesCall)
                .map((rx.functions.Func1<BaseResponse, Object>) KitchenApi::extractList);
    }

    private static List extractList(BaseResponse res) {
        List list = (List) res.value;
        // A null value from the server becomes an empty list, so subscribers of getMenuCategories
        // do not receive null.
        return list == null ? Collections.emptyList() : list;
    }

    public rx.Single<?> markOrderPrepared(KitchenOrder order) {
        // The setting is captured when markOrderPrepared is called, before the request is built,
        // and it chooses the assembling or the prepared endpoint.
        boolean isAssembling = AppSettings.isKitchenAssembleNeeded();
        return ApiCallback.observe(() -> buildMarkPreparedObservable(isAssembling, order));
    }

    private rx.Observable buildItemStatusObservable(boolean isAssembling, KitchenOrderItem item) {
        ReadyStatus readyStatus;
        if (isAssembling) {
            readyStatus = ReadyStatus.ASSEMBLING;
        } else {
            readyStatus = ReadyStatus.DONE;
        }
        return updateOrderItemStatus(item, readyStatus).toObservable();
    }

    private Call buildMarkPreparedObservable(boolean isAssembling, KitchenOrder order) {
        return buildOrderPreparedCall(isAssembling, new OrderPreparedRequest(order.orderId), ExecutionContext.orderId(order.orderId));
    }

    private Call<BaseResponse<Object>> buildOrderPreparedCall(boolean isAssembling, OrderPreparedRequest request, String active) {
        // With assembling enabled the order moves to assembling instead of going straight to
        // prepared; both endpoints take the same request and order-id context.
        if (isAssembling) {
            return getService().setOrderAssembling(request, active);
        }
        return getService().setOrderPrepared(request, active);
    }

}
