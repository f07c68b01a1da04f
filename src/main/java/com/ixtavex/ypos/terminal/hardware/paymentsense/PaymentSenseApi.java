/*
 * Declares the Retrofit endpoints for card terminals under /pac/terminals, each returning an
 * RxJava Single that emits the parsed reply. Terminals are addressed by the tpi path segment.
 * Transactions and reports are started with POST bodies that return a PSRequestResponse, and the
 * calls taking requestId read, sign or cancel a single transaction or report under that tpi.
 */
package com.ixtavex.ypos.terminal.hardware.paymentsense;

import com.ixtavex.ypos.terminal.hardware.paymentsense.models.PSPostReportRequest;
import com.ixtavex.ypos.terminal.hardware.paymentsense.models.PSPostTransactionRequest;
import com.ixtavex.ypos.terminal.hardware.paymentsense.models.PSReport;
import com.ixtavex.ypos.terminal.hardware.paymentsense.models.PSRequestResponse;
import com.ixtavex.ypos.terminal.hardware.paymentsense.models.PSSignatureRequest;
import com.ixtavex.ypos.terminal.hardware.paymentsense.models.PSTerminalsResponse;
import com.ixtavex.ypos.terminal.hardware.paymentsense.models.PSTransaction;

import java.util.Map;

import retrofit2.http.DELETE;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Path;

import rx.Single;

public interface PaymentSenseApi
{
    @GET("/pac/terminals")
    Single<PSTerminalsResponse> getTerminals();

    @GET("/pac/terminals/{tpi}")
    Single<PSTerminalsResponse.Terminal> getTerminal(@Path("tpi") String tpi);

    @POST("/pac/terminals/{tpi}/reports")
    Single<PSRequestResponse> postReport(@Path("tpi") String tpi, @Body PSPostReportRequest request);

    @POST("/pac/terminals/{tpi}/transactions")
    Single<PSRequestResponse> postTransaction(@Path("tpi") String tpi, @Body PSPostTransactionRequest request);

    @GET("/pac/terminals/{tpi}/transactions/{requestId}")
    Single<PSTransaction> getTransaction(@Path("tpi") String tpi, @Path("requestId") String requestId);

    /**
     * Sent as PUT although the method is named postSignature, and the reply body is read into a
     * raw Map rather than a model class.
     */
    @PUT("/pac/terminals/{tpi}/transactions/{requestId}/signature")
    Single<Map> postSignature(@Path("tpi") String tpi, @Path("requestId") String requestId, @Body PSSignatureRequest signature);

    @GET("/pac/terminals/{tpi}/reports/{requestId}")
    Single<PSReport> getReport(@Path("tpi") String tpi, @Path("requestId") String requestId);

    /**
     * Cancelling uses DELETE on the same transaction path that getTransaction reads, and the reply
     * is taken as a plain Object.
     */
    @DELETE("/pac/terminals/{tpi}/transactions/{requestId}")
    Single<Object> cancelTransaction(@Path("tpi") String tpi, @Path("requestId") String requestId);
}
