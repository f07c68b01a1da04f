/*
 * Declares the order-editing and payment endpoints of a Retrofit client, each mapping to one
 * server path and returning an unexecuted Call that wraps BaseResponse. The response is typed only
 * where data comes back (Order, OrderItem, lists, Boolean) and is Object otherwise. Every method
 * takes an ExecutionContext header value as its last parameter, and Retrofit omits that header
 * when the value is null. Request objects travel as the converter-serialized body and order ids
 * mostly as query strings. Retrofit goes by each parameter's annotation, not its position in the
 * signature. A Call runs once, so use clone() to repeat it.
 */
package com.ixtavex.ypos.terminal.core.api;

import com.ixtavex.ypos.terminal.core.models.AddDiscountRequest;
import com.ixtavex.ypos.terminal.core.models.AddOrderToDriverRequest;
import com.ixtavex.ypos.terminal.core.models.AddToDeliveryRequest;
import com.ixtavex.ypos.terminal.core.models.AddToTakeOutRequest;
import com.ixtavex.ypos.terminal.core.models.CalculateTendersFeesRequest;
import com.ixtavex.ypos.terminal.core.models.CancelPayment;
import com.ixtavex.ypos.terminal.core.models.ChangeWantPayByRequest;
import com.ixtavex.ypos.terminal.core.models.CopyOrMoveRequest;
import com.ixtavex.ypos.terminal.core.models.CreateOrUpdateRequest;
import com.ixtavex.ypos.terminal.core.models.Discount;
import com.ixtavex.ypos.terminal.core.models.GetDiscountsRequests;
import com.ixtavex.ypos.terminal.core.models.GiftCardOrderItem;
import com.ixtavex.ypos.terminal.core.models.IssuedOrderItem;
import com.ixtavex.ypos.terminal.core.models.MoveOrderItemsToAnotherOrderRequest;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.core.models.OrderInfo;
import com.ixtavex.ypos.terminal.core.models.OrderItem;
import com.ixtavex.ypos.terminal.core.models.OrderStatusChange;
import com.ixtavex.ypos.terminal.core.models.PriceOverrideRequest;
import com.ixtavex.ypos.terminal.core.models.PromoCodeRequest;
import com.ixtavex.ypos.terminal.core.models.RequestTransaction;
import com.ixtavex.ypos.terminal.core.models.RestaurantOrderReceipt;
import com.ixtavex.ypos.terminal.core.models.TenderFee;
import com.ixtavex.ypos.terminal.core.models.UpdateCourseInItemsRequest;
import com.ixtavex.ypos.terminal.core.models.UpdateDineInTableRequest;
import com.ixtavex.ypos.terminal.core.models.UpdateManyTaxExemptRequest;
import com.ixtavex.ypos.terminal.core.models.UpdateOrderNoteRequest;
import com.ixtavex.ypos.terminal.core.models.UpdateOrderStoreRequest;
import com.ixtavex.ypos.terminal.core.models.UpdatePartySizeRequest;
import com.ixtavex.ypos.terminal.core.models.UsePointsRequest;
import com.ixtavex.ypos.terminal.core.responses.BaseResponse;
import com.ixtavex.ypos.terminal.hardware.models.FiscalReceiptData;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface OrderApi {
    /**
     * AddDiscountRequest is also the body for addOpenDiscount, removeDiscounts and removeMarkups,
     * so a field added to it goes to all four endpoints.
     */
    @POST("AddDiscountOrMarkup")
    Call<BaseResponse<Object>> addDiscountOrMarkup(@Body AddDiscountRequest request, @Header("ExecutionContext") String executionContext);

    @POST("AddOrderToDriver")
    Call<BaseResponse<Object>> addOrderToDriver(@Body AddOrderToDriverRequest request, @Header("ExecutionContext") String executionContext);

    @POST("AddOrderToDelivery")
    Call<BaseResponse<Object>> addOrderToDelivery(@Body AddToDeliveryRequest request, @Header("ExecutionContext") String executionContext);

    @POST("AddOrderToTakeOut")
    Call<BaseResponse<Object>> addOrderToTakeOut(@Body AddToTakeOutRequest request, @Header("ExecutionContext") String executionContext);

    @POST("CalculateTendersFees")
    Call<BaseResponse<List<TenderFee>>> calculateTendersFees(@Body CalculateTendersFeesRequest request, @Header("ExecutionContext") String executionContext);

    @POST("CancelPaymentTransaction")
    Call<BaseResponse<Object>> cancelPaymentTransaction(@Body CancelPayment request, @Header("ExecutionContext") String executionContext);

    @POST("ChangeWantPayBy")
    Call<BaseResponse<Object>> changeWantPayBy(@Body ChangeWantPayByRequest request, @Header("ExecutionContext") String executionContext);

    @POST("CopyOrMoveOrderItemToSeat")
    Call<BaseResponse<Object>> copyOrMoveOrderItemToSeat(@Body CopyOrMoveRequest request, @Header("ExecutionContext") String executionContext);

    /**
     * Unlike most writes here, this returns the resulting Order, so callers can take the saved
     * state from the response instead of fetching it again with getOrderById.
     */
    @POST("CreateOrUpdateOrder")
    Call<BaseResponse<Order>> createOrUpdateOrder(@Body CreateOrUpdateRequest request, @Header("ExecutionContext") String executionContext);

    @POST("GetAvailableDiscountsAndMarkupsByOrderItemId")
    Call<BaseResponse<List<Discount>>> getAvailableDiscounts(@Body GetDiscountsRequests request, @Header("ExecutionContext") String executionContext);

    @POST("AddGiftCardToOrder")
    Call<BaseResponse<OrderItem>> addGiftCardToOrder(@Body GiftCardOrderItem orderItem, @Header("ExecutionContext") String executionContext);

    /**
     * The amount goes into the query string via toString() unless a string converter is
     * registered, so BigDecimal scale is kept. For example, 12.50 is sent as amount=12.50, while a
     * value built as 1E+2 is sent as amount=1E+2.
     */
    @POST("RefillGiftCard")
    Call<BaseResponse<OrderItem>> refillGiftCard(@Body GiftCardOrderItem giftCard, @Query("amount") BigDecimal amount, @Header("ExecutionContext") String executionContext);

    @POST("MoveOrderItemsToAnotherOrder")
    Call<BaseResponse<Object>> moveOrderItemsToAnotherOrder(@Body MoveOrderItemsToAnotherOrderRequest request, @Header("ExecutionContext") String executionContext);

    @POST("AddOrderItem")
    Call<BaseResponse<OrderItem>> addOrderItem(@Body OrderItem orderItem, @Header("ExecutionContext") String executionContext);

    @POST("OverridePrice")
    Call<BaseResponse<Object>> overridePrice(@Body PriceOverrideRequest request, @Header("ExecutionContext") String executionContext);

    @POST("AddPromoCode")
    Call<BaseResponse<Object>> addPromoCode(@Body PromoCodeRequest request, @Header("ExecutionContext") String executionContext);

    /**
     * Takes the same TransactionPaymentInfo type that tryProcessPaymentTransaction returns, so
     * that result can be passed here as the body.
     */
    @POST("SavePaymentTransaction")
    Call<BaseResponse<Object>> savePaymentTransaction(@Body RequestTransaction.TransactionPaymentInfo transaction, @Header("ExecutionContext") String executionContext);

    @POST("TryProcessPaymentTransaction")
    Call<BaseResponse<RequestTransaction.TransactionPaymentInfo>> tryProcessPaymentTransaction(@Body RequestTransaction request, @Header("ExecutionContext") String executionContext);

    @POST("UpdateCourseInItems")
    Call<BaseResponse<Object>> updateCourseInItems(@Body UpdateCourseInItemsRequest request, @Header("ExecutionContext") String executionContext);

    @POST("UpdateDineInTable")
    Call<BaseResponse<Object>> updateDineInTable(@Body UpdateDineInTableRequest request, @Header("ExecutionContext") String executionContext);

    @POST("SetTaxExempt")
    Call<BaseResponse<Object>> setTaxExempt(@Body UpdateManyTaxExemptRequest request, @Header("ExecutionContext") String executionContext);

    @POST("UpdateOrderHiddenNote")
    Call<BaseResponse<Object>> updateOrderHiddenNote(@Body UpdateOrderNoteRequest request, @Header("ExecutionContext") String executionContext);

    @POST("MoveOrderToStore")
    Call<BaseResponse<Object>> moveOrderToStore(@Body UpdateOrderStoreRequest request, @Header("ExecutionContext") String executionContext);

    @POST("UpdatePartySize")
    Call<BaseResponse<Object>> updatePartySize(@Body UpdatePartySizeRequest request, @Header("ExecutionContext") String executionContext);

    @POST("UsePoints")
    Call<BaseResponse<Object>> usePoints(@Body UsePointsRequest request, @Header("ExecutionContext") String executionContext);

    /**
     * The fiscal receipt is the body, and the order is named only by the orderId query parameter.
     */
    @POST("SaveFiscalData")
    Call<BaseResponse<Object>> saveFiscalData(@Body FiscalReceiptData receiptData, @Query("orderId") String orderId, @Header("ExecutionContext") String executionContext);

    @POST("RemoveAllOrderItems")
    Call<BaseResponse<Object>> removeAllOrderItems(@Body Object emptyBody, @Header("ExecutionContext") String executionContext);

    /**
     * Two ids travel as query parameters, previousOrderId then newOrderId. Both are Strings, so
     * swapping the arguments swaps them on the wire with no compile error.
     */
    @POST("RepeatOrder")
    Call<BaseResponse<Object>> repeatOrder(@Body Object emptyBody, @Query("previousOrderId") String previousOrderId, @Query("newOrderId") String newOrderId, @Header("ExecutionContext") String executionContext);

    @GET("GetIssuedItems")
    Call<BaseResponse<List<OrderItem>>> getIssuedItems(@Query("orderId") String orderId, @Header("ExecutionContext") String executionContext);

    /**
     * The body parameter sits between the query and header parameters, which Retrofit allows
     * because it matches by annotation. A null customerId drops that query parameter instead of
     * sending it empty.
     */
    @POST("UpdateOrderCustomer")
    Call<BaseResponse<Object>> updateOrderCustomer(@Query("orderId") String orderId, @Query("customerId") String customerId, @Body Object emptyBody, @Header("ExecutionContext") String executionContext);

    /**
     * Unlike updateOrderHiddenNote, which posts an UpdateOrderNoteRequest, this sends the notes
     * String itself as the body. How the String is encoded therefore depends on the configured
     * converter.
     */
    @POST("UpdateOrderNotes")
    Call<BaseResponse<Object>> updateOrderNotes(@Query("orderId") String orderId, @Body String notes, @Header("ExecutionContext") String executionContext);

    /**
     * Here emptyBody is declared as String rather than Object, so only a String can be passed as
     * the body. The status change itself is carried in the orderId and statusId query parameters.
     */
    @POST("UpdateOrderStatusByOrderId")
    Call<BaseResponse<Object>> updateOrderStatusByOrderId(@Body String emptyBody, @Query("orderId") String orderId, @Query("statusId") String statusId, @Header("ExecutionContext") String executionContext);

    /**
     * getIssuedItems returns OrderItem, but this write takes IssuedOrderItem. The parameter is
     * declared as ArrayList, so a List of another kind must be copied into one first.
     */
    @POST("UpdateIssuedItems")
    Call<BaseResponse<Object>> updateIssuedItems(@Query("orderId") String orderId, @Body ArrayList<IssuedOrderItem> itemsList, @Header("ExecutionContext") String executionContext);

    /**
     * The ids of the printed items go as the body list, and the order is named in the query.
     */
    @POST("SetPrintedOnKitchenPrinterStatus")
    Call<BaseResponse<Object>> setPrintedOnKitchenPrinterStatus(@Query("orderId") String orderId, @Body List<String> orderItemsIds, @Header("ExecutionContext") String executionContext);

    /**
     * The whole list goes in one request, and the resulting items come back as a list.
     */
    @POST("AddFreeOrderItems")
    Call<BaseResponse<List<OrderItem>>> addFreeOrderItems(@Body List<OrderItem> orderItems, @Header("ExecutionContext") String executionContext);

    @POST("AddOpenDiscount")
    Call<BaseResponse<Object>> addOpenDiscount(@Body AddDiscountRequest request, @Header("ExecutionContext") String executionContext);

    @POST("UpdateOrderItem")
    Call<BaseResponse<Object>> updateOrderItem(@Body OrderItem orderItem, @Header("ExecutionContext") String executionContext);

    @POST("RemovePromoCode")
    Call<BaseResponse<Object>> removePromoCode(@Body PromoCodeRequest request, @Header("ExecutionContext") String executionContext);

    /**
     * Like removeAllOrderItems, cancelOrder and unlockOrder, this sends no order id in the query,
     * only the untyped body and the ExecutionContext header.
     */
    @POST("SplitBySeat")
    Call<BaseResponse<Object>> splitBySeat(@Body Object emptyBody, @Header("ExecutionContext") String executionContext);

    @POST("SendReceipt")
    Call<BaseResponse<Object>> sendReceipt(@Body Object emptyBody, @Query("orderId") String orderId, @Query("email") String email, @Header("ExecutionContext") String executionContext);

    @GET("GetOrderById")
    Call<BaseResponse<Order>> getOrderById(@Query("orderId") String orderId, @Header("ExecutionContext") String executionContext);

    /**
     * Creates an order from the orderId and orderType query values, with the delivery instructions
     * String as the body, and returns the new Order. A null deliveryInstructions makes Retrofit
     * throw IllegalArgumentException, since a body may not be null.
     */
    @POST("AddOrder")
    Call<BaseResponse<Order>> addOrder(@Query("orderId") String orderId, @Query("orderType") String orderType, @Body String deliveryInstructions, @Header("ExecutionContext") String executionContext);

    @POST("RemoveDiscounts")
    Call<BaseResponse<Object>> removeDiscounts(@Body AddDiscountRequest request, @Header("ExecutionContext") String executionContext);

    @POST("RemoveProductFromOrder")
    Call<BaseResponse<Object>> removeProductFromOrder(@Body OrderItem orderItem, @Header("ExecutionContext") String executionContext);

    @GET("GetOrderReceiptsByOrderId")
    Call<BaseResponse<List<RestaurantOrderReceipt>>> getOrderReceipts(@Query("orderId") String orderId, @Header("ExecutionContext") String executionContext);

    @POST("RemoveMarkups")
    Call<BaseResponse<Object>> removeMarkups(@Body AddDiscountRequest request, @Header("ExecutionContext") String executionContext);

    /**
     * Posts the same OrderItem body as updateOrderItem and removeProductFromOrder, so only the
     * path decides the action.
     */
    @POST("UpdateOrderItemQuantity")
    Call<BaseResponse<Object>> updateOrderItemQuantity(@Body OrderItem orderItem, @Header("ExecutionContext") String executionContext);

    @POST("MobilePayment")
    Call<BaseResponse<Object>> mobilePayment(@Query("orderId") String orderId, @Header("ExecutionContext") String executionContext);

    @GET("GetOrderInfo")
    Call<BaseResponse<OrderInfo>> getOrderInfo(@Query("orderId") String orderId, @Header("ExecutionContext") String executionContext);

    @GET("GetOrderStatusHistory")
    Call<BaseResponse<List<OrderStatusChange>>> getOrderStatusHistory(@Query("orderId") String orderId, @Header("ExecutionContext") String executionContext);

    /**
     * The payload is a boxed Boolean, so unboxing it without a null check throws
     * NullPointerException when it is absent.
     */
    @GET("IsOrderPaid")
    Call<BaseResponse<Boolean>> isOrderPaid(@Query("orderId") String orderId, @Header("ExecutionContext") String executionContext);

    @POST("SetPreorderPrinted")
    Call<BaseResponse<Object>> setPreorderPrinted(@Query("orderId") String orderId, @Header("ExecutionContext") String executionContext);

    @POST("CancelOrder")
    Call<BaseResponse<Object>> cancelOrder(@Body Object emptyBody, @Header("ExecutionContext") String executionContext);

    @POST("UnlockOrder")
    Call<BaseResponse<Object>> unlockOrder(@Body Object emptyBody, @Header("ExecutionContext") String executionContext);

    /**
     * Removes several items in one call by a list of ids, unlike removeProductFromOrder, which
     * posts a single OrderItem.
     */
    @POST("RemoveOrderItems")
    Call<BaseResponse<Object>> removeOrderItems(@Query("orderId") String orderId, @Body List<String> orderItemIds, @Header("ExecutionContext") String executionContext);
}
