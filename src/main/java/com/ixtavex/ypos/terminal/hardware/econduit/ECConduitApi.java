/*
 * Retrofit declarations for eConduit terminal calls. Each method posts its map entries as form
 * fields to the relative path in its @POST, resolved against the Retrofit base URL, and returns an
 * rx Single that is subscribed to send the request and emits one parsed response or an error.
 * Pairing and unpairing share ECPairTerminalResponse, while running a transaction and checking
 * status share ECTransactionResponse.
 */
package com.ixtavex.ypos.terminal.hardware.econduit;

import com.ixtavex.ypos.terminal.hardware.econduit.models.ECCloseBatchResponse;
import com.ixtavex.ypos.terminal.hardware.econduit.models.ECPairTerminalResponse;
import com.ixtavex.ypos.terminal.hardware.econduit.models.ECTransactionResponse;

import java.util.Map;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import rx.Single;

/**
 * Form-encoded eConduit terminal API: pairing, unpairing, running transactions and checking their status.
 */
public interface ECConduitApi {
    /**
     * Only this call restricts field values to String; the other calls take Object values, which
     * Retrofit turns into form text by converting them to strings.
     */
    @FormUrlEncoded
    @POST("pairTerminal")
    Single<ECPairTerminalResponse> pairTerminal(
            @FieldMap Map<String, String> params
    );

    /**
     * The request path is the literal "unPairTerminal", with a capital P, whatever the Java method
     * is called.
     */
    @FormUrlEncoded
    @POST("unPairTerminal")
    Single<ECPairTerminalResponse> unpairTerminal(
            @FieldMap Map<String, Object> params
    );

    @FormUrlEncoded
    @POST("runTransaction")
    Single<ECTransactionResponse> runTransaction(
            @FieldMap Map<String, Object> params
    );

    @FormUrlEncoded
    @POST("checkStatus")
    Single<ECTransactionResponse> checkStatus(
            @FieldMap Map<String, Object> params
    );

    /** Settles the terminal's open batch (the end of the shift). */
    @FormUrlEncoded
    @POST("closeBatch")
    Single<ECCloseBatchResponse> closeBatch(
            @FieldMap Map<String, Object> params
    );
}
