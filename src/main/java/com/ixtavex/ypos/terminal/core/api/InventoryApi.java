/*
 * Declares the inventory HTTP endpoints as a Retrofit interface, where each method builds a Call
 * against a path relative to the Retrofit base URL. Request objects go out as the
 * converter-serialized body and ids go out as query strings. Receiving, write-off and audit each
 * pair a create-or-update POST with a GET that reads one act by id, and all three use
 * InventoryActInfo in both directions. Transfers write an InventoryActTransfer but read back an
 * InventoryActTransferInfo. Every result is wrapped in BaseResponse, and a returned Call can run
 * only once, so a retry needs clone().
 */
package com.ixtavex.ypos.terminal.core.api;

import com.ixtavex.ypos.terminal.core.models.ApplyActInfo;
import com.ixtavex.ypos.terminal.core.models.CreateInventoryItemRequest;
import com.ixtavex.ypos.terminal.core.models.GetFilteredActsResponse;
import com.ixtavex.ypos.terminal.core.models.InventoryActCreationInfo;
import com.ixtavex.ypos.terminal.core.models.InventoryActInfo;
import com.ixtavex.ypos.terminal.core.models.InventoryActTransfer;
import com.ixtavex.ypos.terminal.core.models.InventoryActTransferInfo;
import com.ixtavex.ypos.terminal.core.models.InventoryCatalog;
import com.ixtavex.ypos.terminal.core.models.InventoryCatalogFilter;
import com.ixtavex.ypos.terminal.core.models.InventoryFilteredRequest;
import com.ixtavex.ypos.terminal.core.models.InventoryItemCreationInfo;
import com.ixtavex.ypos.terminal.core.models.InventoryItemParams;
import com.ixtavex.ypos.terminal.core.models.InventoryItemWriteOffParams;
import com.ixtavex.ypos.terminal.core.responses.BaseResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface InventoryApi {
    @GET("GetInventoryActCreationInfo")
    Call<BaseResponse<InventoryActCreationInfo>> fetchActCreationInfo();

    /**
     * Write endpoints here return BaseResponse<Object>, so no typed payload comes back. Retrofit
     * throws IllegalArgumentException at call time if the body argument is null.
     */
    @POST("ApplyAct")
    Call<BaseResponse<Object>> applyAct(@Body ApplyActInfo applyActInfo);

    @POST("CreateInventoryItem")
    Call<BaseResponse<Object>> createInventoryItem(@Body CreateInventoryItemRequest request);

    @POST("CreateOrUpdateInventoryReceiving")
    Call<BaseResponse<Object>> createOrUpdateReceiving(@Body InventoryActInfo receivingInfo);

    @POST("CreateOrUpdateInventoryTransfer")
    Call<BaseResponse<Object>> createOrUpdateTransfer(@Body InventoryActTransfer transferInfo);

    /**
     * Only this method carries the fixed NO-LOGGING header, which is added to every request it
     * makes. The catalog filter is posted as the body rather than sent as query parameters.
     */
    @POST("GetInventoryCatalog")
    @Headers("NO-LOGGING: true")
    Call<BaseResponse<InventoryCatalog>> getInventoryCatalog(@Body InventoryCatalogFilter filter);

    @POST("GetPagedActs")
    Call<BaseResponse<GetFilteredActsResponse>> getPagedActs(@Body InventoryFilteredRequest request);

    @POST("GetWriteOffItemPrice")
    Call<BaseResponse<InventoryItemParams>> getWriteOffItemPrice(@Body InventoryItemWriteOffParams writeOffParams);

    /**
     * Retrofit skips null query values, so a null id is left out and the request goes to
     * GetInventoryReceiving with no id at all; the write-off, audit and transfer getters behave
     * the same way.
     */
    @GET("GetInventoryReceiving")
    Call<BaseResponse<InventoryActInfo>> getInventoryReceiving(@Query("id") String id);

    @GET("GetInventoryItemCreationInfo")
    Call<BaseResponse<InventoryItemCreationInfo>> fetchItemCreationInfo();

    @POST("CreateOrUpdateInventoryWriteOff")
    Call<BaseResponse<Object>> createOrUpdateWriteOff(@Body InventoryActInfo writeOffInfo);

    @GET("GetInventoryWriteOff")
    Call<BaseResponse<InventoryActInfo>> getInventoryWriteOff(@Query("id") String id);

    @POST("CreateOrUpdateInventoryAudit")
    Call<BaseResponse<Object>> createOrUpdateAudit(@Body InventoryActInfo actInfo);

    @GET("GetInventoryAudit")
    Call<BaseResponse<InventoryActInfo>> getInventoryAudit(@Query("id") String id);

    @GET("GetInventoryTransfer")
    Call<BaseResponse<InventoryActTransferInfo>> getInventoryTransfer(@Query("id") String id);
}
