/*
 * Declares the kitchen terminal's Retrofit endpoints, each returning an unexecuted Call that wraps
 * BaseResponse. They cover store and terminal lookup and registration, the active-order list and
 * its change digest, menu categories, the current employee, and order and item status updates.
 * Calls that act on one order also take an ExecutionContext header value, while the store,
 * terminal, menu and employee calls send none.
 */
package com.ixtavex.ypos.terminal.core.api;

import com.ixtavex.ypos.terminal.core.models.ActiveOrdersRequest;
import com.ixtavex.ypos.terminal.core.models.Employee;
import com.ixtavex.ypos.terminal.core.models.KitchenActiveOrdersDigest;
import com.ixtavex.ypos.terminal.core.models.KitchenMenuCategory;
import com.ixtavex.ypos.terminal.core.models.KitchenOrder;
import com.ixtavex.ypos.terminal.core.models.KitchenTerminal;
import com.ixtavex.ypos.terminal.core.models.KitchenUpdateOrderItemRequest;
import com.ixtavex.ypos.terminal.core.models.OrderPreparedRequest;
import com.ixtavex.ypos.terminal.core.models.Store;
import com.ixtavex.ypos.terminal.core.responses.BaseResponse;

import java.util.List;

import org.joda.time.DateTime;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface KitchenApi {
    @GET("GetAllStores")
    Call<BaseResponse<List<Store>>> getAllStores();

    @POST("GetActiveOrders")
    Call<BaseResponse<List<KitchenOrder>>> getActiveOrders(@Body ActiveOrdersRequest request);

    @POST("AddTerminalToStore")
    Call<BaseResponse<String>> addTerminalToStore(@Body KitchenTerminal kitchenTerminal);

    /**
     * The path is UpdateOrderItemStatus2, which differs from the method name. A null
     * executionContext makes Retrofit omit the header instead of sending an empty one.
     */
    @POST("UpdateOrderItemStatus2")
    Call<BaseResponse<Object>> updateOrderItemStatus(@Body KitchenUpdateOrderItemRequest request, @Header("ExecutionContext") String executionContext);

    @POST("SetOrderPrepared")
    Call<BaseResponse<Object>> setOrderPrepared(@Body OrderPreparedRequest request, @Header("ExecutionContext") String executionContext);

    @GET("GetTerminalsByStoreId")
    Call<BaseResponse<List<KitchenTerminal>>> getTerminalsByStoreId(@Query("storeId") String storeId);

    @GET("GetOrder")
    Call<BaseResponse<KitchenOrder>> getOrder(@Query("orderId") String orderId, @Header("ExecutionContext") String executionContext);

    /**
     * Retrofit writes lastSyncDate into the query string with toString() unless a string converter
     * is registered, so a Joda DateTime goes out in its ISO-8601 form. Only this call carries the
     * NO-LOGGING header.
     */
    @GET("GetActiveOrdersChangeDigest")
    @Headers("NO-LOGGING: true")
    Call<BaseResponse<KitchenActiveOrdersDigest>> getActiveOrdersChangeDigest(@Query("lastSyncDate") DateTime lastSyncDate);

    @GET("GetMenuCategories")
    Call<BaseResponse<List<KitchenMenuCategory>>> getMenuCategories();

    /**
     * Shares OrderPreparedRequest with setOrderPrepared; only the path differs.
     */
    @POST("SetOrderAssembling")
    Call<BaseResponse<Object>> setOrderAssembling(@Body OrderPreparedRequest request, @Header("ExecutionContext") String executionContext);

    /**
     * The Java parameter terminalId is sent under the query name kitchenTerminalId.
     */
    @GET("GetTerminal")
    Call<BaseResponse<KitchenTerminal>> getTerminal(@Query("kitchenTerminalId") String terminalId);

    @GET("GetCurrentEmployee")
    Call<BaseResponse<Employee>> getCurrentEmployee();
}
